/*
 * Reports marking a message read: a request naming msgId, paired with either the reply or the
 * exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class ReadMessageEvent {
    public final ReadMessageReq req;
    public final Rsp rsp;
    public final Exception e;

    public ReadMessageEvent(ReadMessageReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public ReadMessageEvent(ReadMessageReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False if the exception constructor ran; otherwise the code must be 0 or 200.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class ReadMessageReq {
        public int msgId;

        /**
         * msgId matches msg_id in MessageModel.
         */
        public ReadMessageReq(int msgId) {
            super();
            this.msgId = msgId;
        }
    }
}
