/*
 * Wraps one finished forum-videos request: the request that was sent plus either the parsed
 * response or the network error. Each constructor fills one of the two and leaves the other null.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.ForumDisplayVideosReq;
import com.duowan.bbs.comm.ForumDisplayVideosVar;
import com.duowan.bbs.comm.Rsp;

public class ForumVideosEvent {
    public final ForumDisplayVideosReq req;
    public final Rsp<ForumDisplayVideosVar> response;
    public final VolleyError error;

    public ForumVideosEvent(ForumDisplayVideosReq req, Rsp<ForumDisplayVideosVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public ForumVideosEvent(ForumDisplayVideosReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * False on a network error, on a missing response, or when the response reports failure
     * itself.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
