/*
 * Delivers one forum news load, pairing the ForumDisplayNewsReq with either the parsed
 * ForumDisplayNewsVar response or a Volley error. The error constructor always leaves response
 * null.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.ForumDisplayNewsReq;
import com.duowan.bbs.comm.ForumDisplayNewsVar;
import com.duowan.bbs.comm.Rsp;

public class ForumNewsEvent {
    public final ForumDisplayNewsReq req;
    public final Rsp<ForumDisplayNewsVar> response;
    public final VolleyError error;

    public ForumNewsEvent(ForumDisplayNewsReq req, Rsp<ForumDisplayNewsVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public ForumNewsEvent(ForumDisplayNewsReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * All three checks must pass. A response whose messageval ends in neither "_succeed" nor
     * "_success" fails here even without a Volley error.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
