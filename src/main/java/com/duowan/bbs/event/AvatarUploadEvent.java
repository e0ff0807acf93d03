/*
 * Pairs the EditProfileReq that was sent, held in data, with its outcome: the parsed rsp from the
 * first constructor or a Volley error from the second.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.EditProfileReq;
import com.duowan.bbs.comm.Rsp;

public class AvatarUploadEvent {
    public final EditProfileReq data;
    public final Rsp<Rsp.Variables> rsp;
    public final VolleyError error;

    public AvatarUploadEvent(EditProfileReq data, Rsp<Rsp.Variables> rsp) {
        this.data = data;
        this.rsp = rsp;
        this.error = null;
    }

    public AvatarUploadEvent(EditProfileReq data, VolleyError error) {
        this.data = data;
        this.rsp = null;
        this.error = error;
    }

    /**
     * Needs no error, a non-null rsp and an accepted server message all at once; any one missing
     * means failure.
     */
    public boolean isSuccess() {
        return error == null && rsp != null && rsp.isSuccess();
    }
}
