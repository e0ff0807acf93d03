/*
 * Outcome of a reply submission, keeping the SendReplyReq and either rsp or error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.SendReplyReq;

public class PostReplyEvent {
    public final SendReplyReq req;
    public final Rsp<Rsp.Variables> rsp;
    public final VolleyError error;

    public PostReplyEvent(SendReplyReq req, Rsp<Rsp.Variables> rsp) {
        this.req = req;
        this.rsp = rsp;
        this.error = null;
    }

    public PostReplyEvent(SendReplyReq req, VolleyError error) {
        this.req = req;
        this.rsp = null;
        this.error = error;
    }

    /**
     * False when error is set, rsp is null, or rsp reports failure; only the last case leaves a
     * server response to inspect.
     */
    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
