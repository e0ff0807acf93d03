/*
 * Notice list payload in which noticelist holds one NoticeItem per notice, told apart by its type
 * string. Multiply dateline by 1000 before using it as a Java millisecond time.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetMessageListVar extends Rsp.Variables {
    public ArrayList<NoticeItem> noticelist;

    public static class NoticeItem {
        // e.g. "friend_request" (offers "add friend"), "friend", "follower", "post", "pcomment", "system"
        public String type;
        // 0 for a system notice
        public int authorid;
        public String author;
        public String note;
        // seconds
        public long dateline;
    }
}
