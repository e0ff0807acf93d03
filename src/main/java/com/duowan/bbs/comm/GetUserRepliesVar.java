package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetUserRepliesVar extends Rsp.Variables {

    public static class UserReplyItem {
        public int authorid;
        public String author;
        public String subject;
        public String forumname;
        // at least one entry
        public ArrayList<ReplyItem> messagelist;
    }

    public static class ReplyItem {
        public String message;
        public String time;
    }
}
