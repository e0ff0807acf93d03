/*
 * Immutable parameters for one page of a user's collections, uid and pageIndex;
 * CollectionListEvent returns them with the result.
 */
package com.duowan.bbs.comm;

public class GetUserCollectionsReq {
    public final int uid;
    public final int pageIndex;

    public GetUserCollectionsReq(int uid, int pageIndex) {
        this.uid = uid;
        this.pageIndex = pageIndex;
    }
}
