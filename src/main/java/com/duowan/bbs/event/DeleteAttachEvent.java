/*
 * Reports the result of deleting an attachment, pairing the DeleteAttachReq with either a plain
 * Rsp.Variables response or a Volley error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.DeleteAttachReq;
import com.duowan.bbs.comm.Rsp;

public class DeleteAttachEvent {
    public final DeleteAttachReq req;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public DeleteAttachEvent(DeleteAttachReq req, Rsp<Rsp.Variables> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public DeleteAttachEvent(DeleteAttachReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * Relies only on Rsp.isSuccess for the server verdict, so a "to_login" reply counts as failure
     * here and must be caught with needLogin.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
