/*
 * Outcome of a subscribe-list request for a user: the GetUserSubscribeListReq travels with either
 * the response or the error, so a receiver can tell which request the result answers.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetUserSubscribeListReq;
import com.duowan.bbs.comm.GetUserSubscribeListVar;
import com.duowan.bbs.comm.Rsp;

public class SubscribersEvent {
    public final GetUserSubscribeListReq req;
    public final Rsp<GetUserSubscribeListVar> response;
    public final VolleyError error;

    public SubscribersEvent(GetUserSubscribeListReq req, Rsp<GetUserSubscribeListVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public SubscribersEvent(GetUserSubscribeListReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * Short-circuits on error, so response.isSuccess runs only for a non-null response.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
