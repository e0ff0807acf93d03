/*
 * Delivers a chat list load, pairing the GetChatListReq with either the parsed response or a
 * Volley error. The error constructor always leaves response null.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetChatListReq;
import com.duowan.bbs.comm.GetChatListVar;
import com.duowan.bbs.comm.Rsp;

public class ChatListEvent {
    public final GetChatListReq req;
    public final Rsp<GetChatListVar> response;
    public final VolleyError error;

    public ChatListEvent(GetChatListReq req, Rsp<GetChatListVar> response) {
        this.req = req;
        this.response = response;
        this.error = null;
    }

    public ChatListEvent(GetChatListReq req, VolleyError error) {
        this.req = req;
        this.response = null;
        this.error = error;
    }

    /**
     * Being true guarantees only a non-null Variables, not a non-null list inside it; check list
     * before iterating.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
