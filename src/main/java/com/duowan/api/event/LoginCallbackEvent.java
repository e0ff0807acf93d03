/*
 * Reports a login callback: a request naming the channel, paired with either the server reply or
 * an exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class LoginCallbackEvent {
    public final LoginCallbackReq req;
    public final Rsp rsp;
    public final Exception e;


    public LoginCallbackEvent(LoginCallbackReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public LoginCallbackEvent(LoginCallbackReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * Uses the two-constructor rule: rsp is null exactly when the exception constructor ran, which
     * makes this false.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    /**
     * channel is public and not final, so it can be changed after construction.
     */
    public static class LoginCallbackReq {
        public String channel;

        public LoginCallbackReq(String channel) {
            this.channel = channel;
        }
    }
}
