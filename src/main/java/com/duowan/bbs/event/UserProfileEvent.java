/*
 * Outcome of a user-profile request: the GetUserProfileReq kept with rsp on a completed call or
 * with error on a failed one.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetUserProfileReq;
import com.duowan.bbs.comm.GetUserProfileVar;
import com.duowan.bbs.comm.Rsp;

public class UserProfileEvent {
    public final GetUserProfileReq req;
    public final Rsp<GetUserProfileVar> rsp;
    public final VolleyError error;

    public UserProfileEvent(GetUserProfileReq req, Rsp<GetUserProfileVar> rsp) {
        this.req = req;
        this.rsp = rsp;
        this.error = null;
    }

    public UserProfileEvent(GetUserProfileReq req, VolleyError error) {
        this.req = req;
        this.rsp = null;
        this.error = error;
    }

    /**
     * A completed call with a failing rsp also returns false; rsp is then still there to read.
     */
    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
