/*
 * Delivers one forum display load, pairing the ForumDisplayReq with either the parsed
 * ForumDisplayVar response or a Volley error, so a receiver can tell which forum and page it
 * answers.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.ForumDisplayReq;
import com.duowan.bbs.comm.ForumDisplayVar;
import com.duowan.bbs.comm.Rsp;

public class ForumDisplayEvent {
    public final ForumDisplayReq req;
    public final Rsp<ForumDisplayVar> response;
    public final VolleyError error;

    public ForumDisplayEvent(ForumDisplayReq req, Rsp<ForumDisplayVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public ForumDisplayEvent(ForumDisplayReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * False on a Volley error, a null response or a rejected messageval; on true, Variables is
     * known to be non-null but its contents are not checked.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
