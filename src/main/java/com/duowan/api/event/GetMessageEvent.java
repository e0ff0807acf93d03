/*
 * Reports one page of the message list: the request paired with either the reply, which nests
 * msg_list of MessageModel, or an exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.MessageModel;
import com.duowan.api.comm.Rsp;

import java.util.ArrayList;

public class GetMessageEvent {
    public final GetMessageReq req;
    public final GetMessageRsp rsp;
    public final Exception e;

    public GetMessageEvent(GetMessageReq req, GetMessageRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public GetMessageEvent(GetMessageReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * True even when data or msg_list is null, so check both before reading messages.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class GetMessageReq {
        /**
         * Private, so outside GetMessageEvent and its nested classes nothing can read back which
         * page was asked for.
         */
        private int page;

        public GetMessageReq(int page) {
            this.page = page;
        }

    }

    public static class GetMessageRsp extends Rsp {
        public MessageList data;
    }

    public static class MessageList {
        public ArrayList<MessageModel> msg_list;
    }
}
