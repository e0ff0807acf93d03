/*
 * Immutable parameters for one page of a user's friend list: uid and pageIndex.
 */
package com.duowan.bbs.comm;

public class GetFriendReq {
    public final int uid;
    public final int pageIndex;

    public GetFriendReq(int uid, int pageIndex) {
        this.uid = uid;
        this.pageIndex = pageIndex;
    }
}
