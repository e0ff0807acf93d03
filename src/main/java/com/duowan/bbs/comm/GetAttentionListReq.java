/*
 * Immutable request carrying a single uid, set once in the constructor.
 */
package com.duowan.bbs.comm;

public class GetAttentionListReq {
    public final int uid;

    public GetAttentionListReq(int uid) {
        this.uid = uid;
    }
}
