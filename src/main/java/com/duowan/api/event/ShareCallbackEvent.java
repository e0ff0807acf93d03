/*
 * Reports a share callback: an empty request paired with either the reply or an exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class ShareCallbackEvent {

    public final ShareCallbackReq req;
    public final Rsp rsp;
    public final Exception e;

    public ShareCallbackEvent(ShareCallbackReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public ShareCallbackEvent(ShareCallbackReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * With ShareCallbackReq holding no fields, the outcome rests only on rsp being present with
     * code 0 or 200.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class ShareCallbackReq {
    }
}
