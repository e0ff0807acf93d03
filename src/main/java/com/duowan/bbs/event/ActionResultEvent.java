/*
 * Carries the outcome of an add-friend request, pairing the AddFriendReq with either a parsed
 * response or a Volley error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.AddFriendReq;
import com.duowan.bbs.comm.Rsp;

public class ActionResultEvent {
    public final AddFriendReq req;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public ActionResultEvent(AddFriendReq req, Rsp<Rsp.Variables> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public ActionResultEvent(AddFriendReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * A null response from the first constructor also counts as failure, as does a server message
     * that Rsp.isSuccess rejects.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
