/*
 * Outcome of fetching a user's replies: the request, plus either the GetUserRepliesVar response or
 * the VolleyError, the other left null by the constructor.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetUserRepliesReq;
import com.duowan.bbs.comm.GetUserRepliesVar;
import com.duowan.bbs.comm.Rsp;

public class UserRepliesEvent {
    public final GetUserRepliesReq req;
    public final Rsp<GetUserRepliesVar> response;
    public final VolleyError error;

    public UserRepliesEvent(GetUserRepliesReq req, Rsp<GetUserRepliesVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public UserRepliesEvent(GetUserRepliesReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * False for a network error, a null response, or a response that reports failure.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
