/*
 * Threads page payload in which each ThreadItem is one row with its counters, author and summary.
 * imagelist holds strings beside a separate imagecount, and dateline here is a String, unlike the
 * numeric times in other payloads.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetUserThreadsVar extends Rsp.Variables {
    public ArrayList<ThreadItem> list;
    public int perpage;

    public static class ThreadItem {
        public int tid;
        public String subject;
        public int threadicon;
        public int attachment;
        public ArrayList<String> imagelist;
        public int imagecount;
        public int authorid;
        public String author;
        public String dateline;
        public int groupid;
        public int vcat_id;
        public int recommend_add;
        public int replies;
        public String summary;
        public String forumname;
    }
}
