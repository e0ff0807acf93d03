/*
 * Thread search payload: searchresult holds SearchThreadItem rows with tid, subject, message,
 * forumname and a string dateline.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class SearchThreadListVar extends Rsp.Variables {
    public ArrayList<SearchThreadItem> searchresult;

    public static class SearchThreadItem {
        public int tid;
        public String subject;
        public String message;
        public String forumname;
        public String dateline;
    }
}
