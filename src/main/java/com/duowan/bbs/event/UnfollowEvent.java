/*
 * Outcome of a CancelAttentionReq: either the generic response or the VolleyError, one of them
 * null depending on the constructor.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.CancelAttentionReq;
import com.duowan.bbs.comm.Rsp;

public class UnfollowEvent {
    public final CancelAttentionReq req;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public UnfollowEvent(CancelAttentionReq req, Rsp<Rsp.Variables> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public UnfollowEvent(CancelAttentionReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * Success requires all three: no error, a response present, and the response's own success
     * flag.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
