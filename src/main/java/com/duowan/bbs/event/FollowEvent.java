/*
 * Reports the result of an attention request, pairing the AttentionReq with either a response
 * typed to AttentionVar or a Volley error. The error constructor always leaves response null.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.AttentionReq;
import com.duowan.bbs.comm.AttentionVar;
import com.duowan.bbs.comm.Rsp;

public class FollowEvent {
    public final AttentionReq req;
    public final Rsp<AttentionVar> response;
    public final VolleyError error;

    public FollowEvent(AttentionReq req, Rsp<AttentionVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public FollowEvent(AttentionReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * True only with no error, a non-null response and Rsp.isSuccess; receivers can then read
     * response.Variables as an AttentionVar.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
