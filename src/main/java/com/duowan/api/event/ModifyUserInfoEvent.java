/*
 * Reports a single profile-field change: a request holding one key and value, paired with either
 * the reply or an exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class ModifyUserInfoEvent {
    public final ModifyUserInfoReq req;
    public final Rsp rsp;
    public final Exception e;

    public ModifyUserInfoEvent(ModifyUserInfoReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public ModifyUserInfoEvent(ModifyUserInfoReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False when the exception constructor was used; otherwise the code must be 0 or 200.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class ModifyUserInfoReq {
        public String key;
        public String val;

        /**
         * Each request holds one key and val pair, so changing several fields takes several
         * requests.
         */
        public ModifyUserInfoReq(String key, String val) {
            this.key = key;
            this.val = val;
        }
    }
}
