/*
 * Immutable request holding a fids array, kept by reference as given.
 */
package com.duowan.bbs.comm;

public class AttentionReq {
    public final int[] fids;

    public AttentionReq(int[] fids) {
        this.fids = fids;
    }
}
