/*
 * Outcome of loading a post: the GetPostReq paired with either the response carrying GetPostVar or
 * the VolleyError, the other left null.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetPostReq;
import com.duowan.bbs.comm.GetPostVar;
import com.duowan.bbs.comm.Rsp;

public class PostEvent {
    public final GetPostReq request;
    public final Rsp<GetPostVar> response;
    public final VolleyError error;

    public PostEvent(GetPostReq request, Rsp<GetPostVar> response) {
        this.request = request;
        this.response = response;
        this.error = null;
    }

    public PostEvent(GetPostReq request, VolleyError error) {
        this.request = request;
        this.response = null;
        this.error = error;
    }

    /**
     * When this is false, response may be null, as it always is on a network error.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
