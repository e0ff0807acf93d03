/*
 * Holds one user's forum identity, YY uid and two cookies, fixed at construction. The only logic
 * is in getActivateFlag and isValid, and both depend on the uid being positive.
 */
package com.duowan.login;

import android.text.TextUtils;

/**
 * One logged-in user: the forum uid, name and login cookie ("auth=...; saltkey=..."), and the YY
 * uid with the sign-in service's cookie.
 */
public class Account {
    private int uid;
    private String nickname;
    private String cookie;
    private long yyuid;
    private String udbCookie;

    public Account(int uid, String userName, String userCookie, long yyuid, String udbCookie) {
        this.uid = uid;
        this.nickname = userName;
        this.cookie = userCookie;
        this.yyuid = yyuid;
        this.udbCookie = udbCookie;
    }

    public int getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCookie() {
        return cookie;
    }

    public long getYyuid() {
        return yyuid;
    }

    public String getUdbCookie() {
        return udbCookie;
    }

    /**
     * The forum uid when the account has a forum user, else 0.
     */
    public int getActivateFlag() {
        // Negative and zero uids both come out as 0.
        return uid > 0 ? uid : 0;
    }

    /**
     * A forum user with its login cookie; an account from the sign-in service alone is not valid.
     */
    public boolean isValid() {
        // Needs a positive uid and a cookie that is neither null nor empty.
        return uid > 0 && !TextUtils.isEmpty(cookie);
    }
}
