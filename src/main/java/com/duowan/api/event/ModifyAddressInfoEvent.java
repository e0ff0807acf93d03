/*
 * Reports a change to the consignee address: a request holding username, phone and address, paired
 * with either the reply or an exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class ModifyAddressInfoEvent {
    public final ModifyAddressInfoReq req;
    public final Rsp rsp;
    public final Exception e;

    public ModifyAddressInfoEvent(ModifyAddressInfoReq req, Rsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public ModifyAddressInfoEvent(ModifyAddressInfoReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False when the exception constructor was used; otherwise the reply code must be 0 or 200.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class ModifyAddressInfoReq {
        public String username;
        public String phone;
        public String address;

        /**
         * Fields are public and not final, so the request can be altered after it is built.
         */
        public ModifyAddressInfoReq(String username, String phone, String address) {
            this.username = username;
            this.phone = phone;
            this.address = address;
        }
    }
}
