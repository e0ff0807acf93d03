/*
 * Immutable parameters for one page of a user's replies: uid and pageIndex.
 */
package com.duowan.bbs.comm;

public class GetUserRepliesReq {
    public final int uid;
    public final int pageIndex;

    public GetUserRepliesReq(int uid, int pageIndex) {
        this.uid = uid;
        this.pageIndex = pageIndex;
    }
}
