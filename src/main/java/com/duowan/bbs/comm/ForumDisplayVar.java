/*
 * Response variables for a forum page: forum info, the thread type table shared with GetPostVar, a
 * thread list, a tophot list and a perpage count. The nested classes are plain public-field
 * holders with no logic.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class ForumDisplayVar extends Rsp.Variables {
    public ForumInfo forum;
    public GetPostVar.ThreadTypes threadtypes;
    public ArrayList<ForumThread> forum_threadlist;
    public ArrayList<ForumTopHotThreadItem> tophot;
    public int perpage;

    public static class ForumInfo {
        public String name;
        public String icon;
        public int is_attention;
        // 1 when the user has signed in today
        public int is_sign;
    }

    /**
     * Thread row with the attachment, imagelist, imagecount and threadicon fields that the thread
     * adapter reads for layout and badges; its time is held as the long dbdateline.
     */
    public static class ForumThread {
        public int tid;
        public String subject;
        public int threadicon;
        public int attachment;
        public ArrayList<String> imagelist;
        public int imagecount;
        public int authorid;
        public String author;
        public int groupid;
        public int vcat_id;
        public int recommend_add;
        public int replies;
        public long dbdateline;
        public String summary;
    }

    public static class ForumTopHotThreadItem {
        public int tid;
        public String subject;
    }
}
