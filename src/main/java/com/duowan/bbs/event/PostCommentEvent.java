/*
 * Outcome of sending a comment: the SendCommentReq that went out plus either the server's generic
 * response or the VolleyError that ended the call.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.SendCommentReq;

public class PostCommentEvent {
    public final SendCommentReq request;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public PostCommentEvent(SendCommentReq request, Rsp<Rsp.Variables> response) {
        this.request = request;
        this.response = response;
        this.error = null;
    }

    public PostCommentEvent(SendCommentReq request, VolleyError error) {
        this.request = request;
        this.response = null;
        this.error = error;
    }

    /**
     * True only when the call came back and the response itself reports success; a null response
     * counts as failure.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
