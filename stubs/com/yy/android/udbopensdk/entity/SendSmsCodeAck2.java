/*
 * Stand-in for the UDB open SDK's SMS-code answer (com.yy.android.udbopensdk.entity.SendSmsCodeAck2),
 * which can't be had here.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

public class SendSmsCodeAck2 implements IUdbResult {
    /** 0 when the code was sent. */
    public int resCode;
    public String resCodeInfo;

    public String getResCodeInfo() {
        return resCodeInfo;
    }
}
