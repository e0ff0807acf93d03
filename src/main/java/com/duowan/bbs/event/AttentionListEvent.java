/*
 * Delivers one attention-list load, keeping the GetAttentionListReq so a receiver can match the
 * result to its request. Either the parsed response or a Volley error is set, and the error
 * constructor always nulls response.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetAttentionListReq;
import com.duowan.bbs.comm.GetAttentionListVar;
import com.duowan.bbs.comm.Rsp;

public class AttentionListEvent {
    public final GetAttentionListReq request;
    public final Rsp<GetAttentionListVar> response;
    public final VolleyError error;

    public AttentionListEvent(GetAttentionListReq request, Rsp<GetAttentionListVar> response) {
        this.request = request;
        this.response = response;
        this.error = null;
    }

    public AttentionListEvent(GetAttentionListReq request, VolleyError error) {
        this.request = request;
        this.response = null;
        this.error = error;
    }

    /**
     * Even when this is true, the list fields inside response.Variables may still be null, since
     * Rsp.isSuccess only checks that Variables itself exists.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
