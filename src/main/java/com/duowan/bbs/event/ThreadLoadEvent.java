/*
 * Outcome of loading a thread for viewing: the ViewThreadReq plus either rsp with ViewThreadVar or
 * error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.comm.ViewThreadReq;
import com.duowan.bbs.comm.ViewThreadVar;

public class ThreadLoadEvent {
    public final ViewThreadReq req;
    public final Rsp<ViewThreadVar> rsp;
    public final VolleyError error;

    public ThreadLoadEvent(ViewThreadReq req, Rsp<ViewThreadVar> rsp) {
        this.req = req;
        this.rsp = rsp;
        this.error = null;
    }

    public ThreadLoadEvent(ViewThreadReq req, VolleyError error) {
        this.req = req;
        this.rsp = null;
        this.error = error;
    }

    /**
     * rsp stays set when the server reports failure, so error == null alone does not mean success.
     */
    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
