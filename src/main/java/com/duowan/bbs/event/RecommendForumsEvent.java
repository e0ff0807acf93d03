/*
 * Result of fetching the recommended forum list, with no request kept: just the response or the
 * error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetRecommendForumListVar;
import com.duowan.bbs.comm.Rsp;

public class RecommendForumsEvent {
    public final Rsp<GetRecommendForumListVar> response;
    public final VolleyError error;

    public RecommendForumsEvent(Rsp<GetRecommendForumListVar> response) {
        this.response = response;
        this.error = null;
    }

    public RecommendForumsEvent(VolleyError error) {
        this.response = null;
        this.error = error;
    }

    /**
     * Passing a null response to the first constructor also yields false here.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
