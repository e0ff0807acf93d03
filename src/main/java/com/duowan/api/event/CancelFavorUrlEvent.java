/*
 * Reports how a cancel-favourite request ended: it keeps the request together with either the
 * server reply or the exception that stopped it.
 */
package com.duowan.api.event;

import com.duowan.api.comm.CancelFavorUrlReq;
import com.duowan.api.comm.Rsp;

public class CancelFavorUrlEvent {
    private static final String CANCEL_FAVOR_SUCCEED = "cancel_favorite_do_success";
    public final CancelFavorUrlReq req;
    public final Rsp rsp;
    public final Exception e;

    public CancelFavorUrlEvent(CancelFavorUrlReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public CancelFavorUrlEvent(CancelFavorUrlReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False whenever the exception constructor was used, since rsp is then null; otherwise
     * Rsp.isSuccess decides.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }
}
