/*
 * Response variables holding forumlist, where each AttentionForum keeps fid, name and icon as
 * strings and signed as an int.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetAttentionListVar extends Rsp.Variables {
    public ArrayList<AttentionForum> forumlist;

    public static class AttentionForum {
        public String fid;
        public String name;
        public String icon;
        // 1 when the user has signed in today
        public int signed;
    }
}
