/*
 * Outcome of a thread search: the SearchReq that was sent, with either rsp holding a
 * SearchThreadListVar or the VolleyError.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.SearchReq;
import com.duowan.bbs.comm.SearchThreadListVar;

public class SearchThreadEvent {
    public final SearchReq req;
    public final Rsp<SearchThreadListVar> rsp;
    public final VolleyError error;

    public SearchThreadEvent(SearchReq req, Rsp<SearchThreadListVar> rsp) {
        this.req = req;
        this.rsp = rsp;
        this.error = null;
    }

    public SearchThreadEvent(SearchReq req, VolleyError error) {
        this.req = req;
        this.rsp = null;
        this.error = error;
    }

    /**
     * SearchUserEvent carries the same SearchReq type, so the event class, not the request, tells
     * thread results from user results.
     */
    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
