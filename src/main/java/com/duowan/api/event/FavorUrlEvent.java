/*
 * Reports a favourite request: the request paired with either the reply or the exception that
 * stopped it.
 */
package com.duowan.api.event;

import com.duowan.api.comm.FavorUrlReq;
import com.duowan.api.comm.Rsp;

public class FavorUrlEvent {
    private static final String FAVOR_SUCCEED = "favorite_do_success";
    public final FavorUrlReq req;
    public final Rsp rsp;
    public final Exception e;

    public FavorUrlEvent(FavorUrlReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public FavorUrlEvent(FavorUrlReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False whenever the exception constructor was used; otherwise the reply code must be 0 or
     * 200.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }
}
