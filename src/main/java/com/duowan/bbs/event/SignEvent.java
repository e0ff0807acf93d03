/*
 * Outcome of a sign request: the SignReq plus either the SignVar response or the VolleyError.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.SignReq;
import com.duowan.bbs.comm.SignVar;

public class SignEvent {
    public final SignReq req;
    public final Rsp<SignVar> response;
    public final VolleyError error;

    public SignEvent(SignReq req, Rsp<SignVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public SignEvent(SignReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * A null response or one reporting failure gives false just as a network error does.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
