/*
 * Result of a message-list fetch; unlike most events here it keeps no request object, only the
 * response or the network error.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetMessageListVar;
import com.duowan.bbs.comm.Rsp;

public class MessageListEvent {
    public final Rsp<GetMessageListVar> response;
    public final VolleyError error;

    public MessageListEvent(Rsp<GetMessageListVar> response) {
        this.response = response;
        this.error = null;
    }

    public MessageListEvent(VolleyError error) {
        this.response = null;
        this.error = error;
    }

    /**
     * Both a network error and a failing response give false.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
