/*
 * Reports a favourite check: the request paired with either the reply or an exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.CheckFavorReq;
import com.duowan.api.comm.Rsp;

public class CheckFavorEvent {
    public final CheckFavorReq req;
    public final Rsp rsp;
    public final Exception e;

    public CheckFavorEvent(CheckFavorReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public CheckFavorEvent(CheckFavorReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * A reply code of Rsp.NOT_FAVOR (2) is not 0 or 200, so it reads as false here.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }
}
