/*
 * Immutable request holding a fids array, kept by reference as given.
 */
package com.duowan.bbs.comm;

public class CancelAttentionReq {
    public final int[] fids;

    public CancelAttentionReq(int[] fids) {
        this.fids = fids;
    }
}
