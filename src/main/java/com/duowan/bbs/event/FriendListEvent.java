/*
 * Outcome of a friend-list request, holding the GetFriendReq alongside either rsp or error; the
 * constructor used decides which one is set and nulls the other.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetFriendReq;
import com.duowan.bbs.comm.GetFriendVar;
import com.duowan.bbs.comm.Rsp;

public class FriendListEvent {
    public final GetFriendReq req;
    public final Rsp<GetFriendVar> rsp;
    public final VolleyError error;

    public FriendListEvent(GetFriendReq req, Rsp<GetFriendVar> rsp) {
        this.req = req;
        this.rsp = rsp;
        this.error = null;
    }

    public FriendListEvent(GetFriendReq req, VolleyError error) {
        this.req = req;
        this.rsp = null;
        this.error = error;
    }

    /**
     * A null rsp passed to the first constructor also counts as failure, even though error is
     * null.
     */
    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
