/*
 * Immutable request pairing a thread tid with a boolean favor flag, both set once.
 */
package com.duowan.bbs.comm;

public class FavorThreadReq {
    public final int tid;
    public final boolean favor;

    public FavorThreadReq(int tid, boolean favor) {
        this.tid = tid;
        this.favor = favor;
    }
}
