/*
 * Reports the result of an edit, pairing the EditPostReq with either a plain Rsp.Variables
 * response or a Volley error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.EditPostReq;
import com.duowan.bbs.comm.Rsp;

public class EditPostEvent {
    public final EditPostReq req;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public EditPostEvent(EditPostReq req, Rsp<Rsp.Variables> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public EditPostEvent(EditPostReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * Needs no error, a non-null response and an accepted message; a null Variables in the
     * response also gives false.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
