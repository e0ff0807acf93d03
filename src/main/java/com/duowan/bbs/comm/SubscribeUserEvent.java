/*
 * Result of a subscribe request, built from either a parsed rsp or a Volley error. isSuccess is
 * true only when there is no error, rsp is non-null and rsp.isSuccess() holds.
 */
package com.duowan.bbs.comm;

import com.android.volley.VolleyError;

public class SubscribeUserEvent {
    public final SubscribeUserReq req;
    public final Rsp<Rsp.Variables> rsp;
    public final VolleyError error;

    public SubscribeUserEvent(SubscribeUserReq req, Rsp<Rsp.Variables> rsp) {
        this.req = req;
        this.rsp = rsp;
        this.error = null;
    }

    public SubscribeUserEvent(SubscribeUserReq req, VolleyError error) {
        this.req = req;
        this.rsp = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
