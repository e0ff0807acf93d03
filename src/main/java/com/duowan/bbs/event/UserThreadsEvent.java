/*
 * Outcome of fetching a user's threads: the GetUserThreadsReq paired with either the response or
 * the error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetUserThreadsReq;
import com.duowan.bbs.comm.GetUserThreadsVar;
import com.duowan.bbs.comm.Rsp;

public class UserThreadsEvent {
    public final GetUserThreadsReq req;
    public final Rsp<GetUserThreadsVar> response;
    public final VolleyError error;

    public UserThreadsEvent(GetUserThreadsReq req, Rsp<GetUserThreadsVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public UserThreadsEvent(GetUserThreadsReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * Checks in order the error, the presence of a response, then the response's own flag, so no
     * null is dereferenced.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
