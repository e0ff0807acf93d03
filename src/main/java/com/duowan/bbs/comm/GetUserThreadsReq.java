/*
 * Immutable parameters for one page of a user's threads: uid and pageIndex.
 */
package com.duowan.bbs.comm;

public class GetUserThreadsReq {
    public final int uid;
    public final int pageIndex;

    public GetUserThreadsReq(int uid, int pageIndex) {
        this.uid = uid;
        this.pageIndex = pageIndex;
    }
}
