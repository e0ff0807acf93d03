/*
 * Outcome of publishing a thread: the PublishThreadReq with either the PublishThreadVar response
 * or the VolleyError, set by whichever constructor is used.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.PublishThreadReq;
import com.duowan.bbs.comm.PublishThreadVar;
import com.duowan.bbs.comm.Rsp;

public class PublishThreadEvent {
    public final PublishThreadReq req;
    public final Rsp<PublishThreadVar> response;
    public final VolleyError error;

    public PublishThreadEvent(PublishThreadReq req, Rsp<PublishThreadVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public PublishThreadEvent(PublishThreadReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * All three conditions must hold; an error event has a null response, so the short-circuit
     * stops before response.isSuccess is reached.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
