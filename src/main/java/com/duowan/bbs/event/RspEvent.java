/*
 * General-purpose result holding a response with the base Rsp.Variables payload, or a VolleyError;
 * no request is attached.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;

public class RspEvent {
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public RspEvent(Rsp<Rsp.Variables> response) {
        this.response = response;
        this.error = null;
    }

    public RspEvent(VolleyError error) {
        this.response = null;
        this.error = error;
    }

    /**
     * Requires no error and a response that reports success.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
