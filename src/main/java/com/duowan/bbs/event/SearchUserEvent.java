/*
 * Outcome of a user search: the SearchReq plus either rsp carrying SearchUserListVar or the error;
 * the other one stays null.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.SearchReq;
import com.duowan.bbs.comm.SearchUserListVar;

public class SearchUserEvent {
    public final SearchReq req;
    public final Rsp<SearchUserListVar> rsp;
    public final VolleyError error;

    public SearchUserEvent(SearchReq req, Rsp<SearchUserListVar> rsp) {
        this.req = req;
        this.rsp = rsp;
        this.error = null;
    }

    public SearchUserEvent(SearchReq req, VolleyError error) {
        this.req = req;
        this.rsp = null;
        this.error = error;
    }

    /**
     * A refused search still leaves rsp set, so rsp can be non-null while this is false.
     */
    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
