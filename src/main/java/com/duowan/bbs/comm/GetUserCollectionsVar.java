/*
 * Collections page payload: one CollectionItem per entry, naming its tid, title, forumname and
 * author, plus the server's perpage value.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetUserCollectionsVar extends Rsp.Variables {
    public ArrayList<CollectionItem> list;
    public int perpage;

    public static class CollectionItem {
        public int tid;
        public String title;
        public String forumname;
        public String author;
    }
}
