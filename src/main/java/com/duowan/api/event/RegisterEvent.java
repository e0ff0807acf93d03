/*
 * Reports a registration attempt. Unlike the other events, it keeps the submitted nickname, sex
 * and code directly instead of a request object, alongside the reply or the exception.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class RegisterEvent {
    public final String nickname;
    public final int sex;
    public final String code;

    public final Rsp rsp;
    public final Exception e;

    public RegisterEvent(String nickname, int sex, String code, Rsp rsp) {
        this.nickname = nickname;
        this.sex = sex;
        this.code = code;
        this.rsp = rsp;
        this.e = null;
    }

    public RegisterEvent(String nickname, int sex, String code, Exception e) {
        this.nickname = nickname;
        this.sex = sex;
        this.code = code;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False when the exception constructor was used; otherwise the code must be 0 or 200.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }
}
