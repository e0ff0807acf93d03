/*
 * Immutable parameter for a sign request, holding only fid.
 */
package com.duowan.bbs.comm;

public class SignReq {
    public final int fid;

    public SignReq(int fid) {
        this.fid = fid;
    }
}
