/*
 * Immutable request for one page of a forum listing: fid and typeId identify the forum and type,
 * digest, hot and newthread are independent boolean flags, and pageIndex picks the page.
 */
package com.duowan.bbs.comm;

public class ForumDisplayReq {
    public final int fid;
    public final int typeId;
    public final boolean digest;
    public final boolean hot;
    public final boolean newthread;
    public final int pageIndex;

    public ForumDisplayReq(int fid, int typeId, boolean digest, boolean hot, boolean newthread, int pageIndex) {
        this.fid = fid;
        this.typeId = typeId;
        this.digest = digest;
        this.hot = hot;
        this.newthread = newthread;
        this.pageIndex = pageIndex;
    }
}
