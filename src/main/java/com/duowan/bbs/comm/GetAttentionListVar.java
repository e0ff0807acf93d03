package com.duowan.bbs.comm;

import java.util.ArrayList;

public class GetAttentionListVar extends Rsp.Variables {
    public ArrayList<AttentionForum> forumlist;

    public static class AttentionForum {
        public String fid;
    }
}
