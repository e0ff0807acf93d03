/*
 * Result of a like (ZanReq) call: the request, and either a response with the generic
 * Rsp.Variables payload or a VolleyError.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.ZanReq;

public class LikeEvent {
    public final ZanReq req;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public LikeEvent(ZanReq req, Rsp<Rsp.Variables> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public LikeEvent(ZanReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }

    /**
     * True when the server refused the like because it was already given, so there is no failure
     * to show.
     */
    public boolean isHandled() {
        // Independent of isSuccess: a refused duplicate fails isSuccess yet passes here, and an
        // event built from an error always returns false because response is null. The message key
        // is compared exactly, case included.
        return response != null && response.Message != null
                && "recommend_duplicate".equals(response.Message.messageval);
    }
}
