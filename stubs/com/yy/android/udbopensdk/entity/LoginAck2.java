/*
 * Stand-in for the UDB open SDK's login answer (com.yy.android.udbopensdk.entity.LoginAck2), which
 * can't be had here. Filled from the sign-in service's JSON answer by OpenUdbSdk.
 */
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

import java.util.ArrayList;
import java.util.List;

public class LoginAck2 implements IUdbResult {
    /** 0 logged in, 1 or 10 image captcha needed (picId/picData), 2 second step (dynamicTokenReqs), else refused. */
    public int resCode;
    public String resCodeInfo;
    public long yyuid;
    public String picId;
    public byte[] picData;
    public List<DynamicTokenReq> dynamicTokenReqs = new ArrayList<DynamicTokenReq>();
    public LoginData loginData = new LoginData();

    public String getResCodeInfo() {
        return resCodeInfo;
    }

    public static class DynamicTokenReq {
        /** 2 mobile token, 4 hardware token, 8 SMS code. */
        public int tokenType;
    }

    public static class LoginData {
        /** The UDB cookies of a successful login, as JSON: {"cookie":{name:value,...}}. */
        public String cookie;
    }
}
