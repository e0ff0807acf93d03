/*
 * Immutable parameters for one page of a user's subscribe list; type is a plain string that this
 * class passes on without checking.
 */
package com.duowan.bbs.comm;

public class GetUserSubscribeListReq {
    public final int uid;
    public final String type;
    public final int pageIndex;

    public GetUserSubscribeListReq(int uid, String type, int pageIndex) {
        this.uid = uid;
        this.type = type;
        this.pageIndex = pageIndex;
    }
}
