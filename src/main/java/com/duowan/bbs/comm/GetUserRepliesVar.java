/*
 * Replies page payload. Each UserReplyItem names a thread by tid and pid with its subject and
 * forumname, and groups that author's reply texts in messagelist as ReplyItem rows with a string
 * time.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetUserRepliesVar extends Rsp.Variables {
    public ArrayList<UserReplyItem> list;
    public int perpage;

    public static class UserReplyItem {
        public int tid;
        public int pid;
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
