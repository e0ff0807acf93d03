/*
 * Reports the result of sending a chat message through ChatUserReq. It holds either a plain
 * Rsp.Variables response, which has no payload fields, or a Volley error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.ChatUserReq;
import com.duowan.bbs.comm.Rsp;

public class ChatSendEvent {
    public final ChatUserReq request;
    public final Rsp<Rsp.Variables> response;
    public final VolleyError error;

    public ChatSendEvent(ChatUserReq request, Rsp<Rsp.Variables> response) {
        this.request = request;
        this.response = response;
        this.error = null;
    }

    public ChatSendEvent(ChatUserReq request, VolleyError error) {
        this.request = request;
        this.response = null;
        this.error = error;
    }

    /**
     * False when a Volley error is present, when response is null, or when the server's messageval
     * ends in neither "_succeed" nor "_success".
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
