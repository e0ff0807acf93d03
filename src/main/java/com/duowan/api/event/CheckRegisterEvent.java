/*
 * Carries a registration check. The request holds yyuid and cookie, and the reply holds a
 * CheckInfo with dweg, dwbbs, uid and username. The event pairs the request with either that reply
 * or an exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class CheckRegisterEvent {
    public final CheckRegisterReq req;
    public final CheckRegisterRsp rsp;
    public final Exception e;

    public CheckRegisterEvent(CheckRegisterReq req, CheckRegisterRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public CheckRegisterEvent(CheckRegisterReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * Dispatches to the overriding CheckRegisterRsp.isSuccess, so a code of 0 with no data still
     * counts as failure.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class CheckInfo {
        public int dweg;
        public int dwbbs;
        public long uid;
        public String username;
    }

    public static class CheckRegisterRsp extends Rsp {
        public CheckInfo data;

        @Override
        public boolean isSuccess() {
            // Requires data as well as a success code, so once this is true, data's fields can be
            // read without a null check.
            return super.isSuccess() && data != null;
        }
    }

    public static class CheckRegisterReq {
        public long yyuid;
        public String cookie;

        public CheckRegisterReq(long yyuid, String cookie) {
            this.yyuid = yyuid;
            this.cookie = cookie;
        }
    }
}
