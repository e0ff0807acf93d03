/*
 * Immutable request carrying a single fid, set once in the constructor.
 */
package com.duowan.bbs.comm;

public class ForumDisplayNewsReq {
    public final int fid;

    public ForumDisplayNewsReq(int fid) {
        this.fid = fid;
    }
}
