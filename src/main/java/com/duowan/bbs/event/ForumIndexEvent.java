/*
 * Delivers the forum index load. No request is kept, so a receiver cannot match this result to a
 * particular call.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.ForumIndexVar;
import com.duowan.bbs.comm.Rsp;

public class ForumIndexEvent {
    public final Rsp<ForumIndexVar> response;
    public final VolleyError error;

    public ForumIndexEvent(Rsp<ForumIndexVar> response) {
        this.response = response;
        this.error = null;
    }

    public ForumIndexEvent(VolleyError error) {
        this.response = null;
        this.error = error;
    }

    /**
     * Needs no error, a non-null response and Rsp.isSuccess; a missing Variables also means
     * failure.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
