/*
 * Payload for one page of a thread: fid, totalpage, the ForumThread header and the page's
 * ForumPost rows. Each post nests its attachments and a ForumComments block, whose count is kept
 * apart from list. GetCommentVar reuses ForumComment rows when further comments are loaded page by
 * page, and GetPostVar reuses ForumAttachment.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class ViewThreadVar extends Rsp.Variables {
    public int fid;
    public int totalpage;
    public int jump_quote_reply_current_page;
    public ForumThread thread;
    public ArrayList<ForumPost> postlist;

    public static class ForumThread {
        public int tid;
        public String subject;
        public String author;
        public int authorid;
        public int views;
        public int replies;
        public int threadicon;
        public int is_recommend;
        public int recommend_add;
        public int forum_fid;
        public int favour_status;
    }

    public static class ForumPost {
        public int pid;
        public int tid;
        public int first;
        public String author;
        public int authorid;
        public int groupid;
        public int vcat_id;
        /**
         * A long here, while payloads such as GetUserThreadsVar.ThreadItem carry their dateline as
         * a String.
         */
        public long dbdateline;
        public String number;
        public String message;
        /**
         * Holds Integer values, unlike the String imagelist in GetUserThreadsVar.ThreadItem, so
         * code handling both lists must treat them separately.
         */
        public ArrayList<Integer> imagelist;
        public ArrayList<ForumAttachment> attachments;
        public int is_recommend;
        public int support;
        public ForumComments comments;
    }

    public static class ForumAttachment {
        public String aid;
        public String url;
        public String attachment;
        public int width;
        public int height;
    }

    public static class ForumComments {
        public int count;
        public ArrayList<ForumComment> list;
    }

    public static class ForumComment {
        public int id;
        public int authorid;
        public String author;
        public int replied_uid;
        public String replied_username;
        public String comment;
    }
}
