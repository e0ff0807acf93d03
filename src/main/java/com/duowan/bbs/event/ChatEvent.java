/*
 * Delivers one conversation load with its GetChatReq. A receiver can check talkerUid and msgid
 * against what it asked for before using response or error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetChatReq;
import com.duowan.bbs.comm.GetChatVar;
import com.duowan.bbs.comm.Rsp;

public class ChatEvent {
    public final GetChatReq request;
    public final Rsp<GetChatVar> response;
    public final VolleyError error;

    public ChatEvent(GetChatReq request, Rsp<GetChatVar> response) {
        this.request = request;
        this.response = response;
        this.error = null;
    }

    public ChatEvent(GetChatReq request, VolleyError error) {
        this.request = request;
        this.response = null;
        this.error = error;
    }

    /**
     * True only with no error, a non-null response and Rsp.isSuccess; response.Variables.rs may
     * still be null when this holds.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
