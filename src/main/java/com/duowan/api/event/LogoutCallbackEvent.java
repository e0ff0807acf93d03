package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

/**
 * Reports a logout callback: an empty request paired with either the reply or an exception.
 */
public class LogoutCallbackEvent {
    public final LogoutCallbackReq req;
    public final Rsp rsp;
    public final Exception e;

    public LogoutCallbackEvent(LogoutCallbackReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public LogoutCallbackEvent(LogoutCallbackReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * With no fields in LogoutCallbackReq, success depends only on rsp being set and its code
     * being 0 or 200.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class LogoutCallbackReq {
    }
}
