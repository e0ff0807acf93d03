/*
 * Reports the result of a favourite request, pairing the FavorThreadReq with either a plain
 * Rsp.Variables response or a Volley error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.FavorThreadReq;
import com.duowan.bbs.comm.Rsp;

public class FavorEvent {
    public final FavorThreadReq req;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public FavorEvent(FavorThreadReq req, Rsp<Rsp.Variables> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public FavorEvent(FavorThreadReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * A "to_login" messageval fails this check; call response.needLogin() to tell that case apart
     * from other failures.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
