/*
 * Response variables listing forums, each with fid, fup, type, name and icon, every one held as a
 * String.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class ForumIndexVar extends Rsp.Variables {
    public ArrayList<Forum> forums;

    public static class Forum {
        public String fid;
        public String fup;
        public String type;
        public String name;
        public String icon;
    }
}
