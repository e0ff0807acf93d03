/*
 * Moves a login Account into and out of Intent extras, and reshapes the cookie JSON returned by
 * login into a "key=value;" header string. That string can then be split into one cookie entry per
 * domain.
 */
package com.duowan.login.thirdparty;

import android.content.Intent;
import android.text.TextUtils;

import com.duowan.login.Account;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    /**
     * Writes five extras under fixed keys; fromIntent reads the same keys, so both methods must
     * change together.
     */
    public static Intent toIntent(Account account) {
        Intent intent = new Intent();

        intent.putExtra("com.duowan.bbs.login.USER_ID", account.getUid());
        intent.putExtra("com.duowan.bbs.login.USER_NAME", account.getNickname());
        intent.putExtra("com.duowan.bbs.login.USER_COOKIE", account.getCookie());
        intent.putExtra("com.duowan.bbs.login.YY_UID", account.getYyuid());
        intent.putExtra("com.duowan.bbs.login.UDB_COOKIE", account.getUdbCookie());

        return intent;
    }

    /**
     * Returns null unless the intent has the user id, name and cookie extras. yyuid and the UDB
     * cookie are optional and default to 0 and null.
     */
    public static Account fromIntent(Intent intent) {
        if (intent != null && intent.hasExtra("com.duowan.bbs.login.USER_ID")
                && intent.hasExtra("com.duowan.bbs.login.USER_NAME")
                && intent.hasExtra("com.duowan.bbs.login.USER_COOKIE")) {

            int userId = intent.getIntExtra("com.duowan.bbs.login.USER_ID", 0);
            String userName = intent.getStringExtra("com.duowan.bbs.login.USER_NAME");
            String userCookie = intent.getStringExtra("com.duowan.bbs.login.USER_COOKIE");
            long yyuid = intent.getLongExtra("com.duowan.bbs.login.YY_UID", 0);
            String udbCookie = intent.getStringExtra("com.duowan.bbs.login.UDB_COOKIE");

            return new Account(userId, userName, userCookie, yyuid, udbCookie);
        }

        return null;
    }

    /**
     * Reads the "cookie" object: {"cookie":{"a":"1","b":"2"}} gives "a=1;b=2;", with pairs in the
     * order the keys iterator yields them. Any JSON error gives "".
     */
    public static String cookieJsonToString(String cookieJson) {
        String cookieString = "";
        try {
            JSONObject object = new JSONObject(cookieJson);
            JSONObject cookieObject = object.getJSONObject("cookie");
            Iterator<String> keys = cookieObject.keys();

            StringBuilder sb = new StringBuilder();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = cookieObject.getString(key);

                sb.append(key).append("=").append(value).append(";");
            }

            cookieString = sb.toString();
        } catch (JSONException e) {
        }


        return cookieString;
    }

    /**
     * Splits on ";" and skips the empty piece left by a trailing ";". Every piece is paired with
     * every domain, so "a=1;b=2;" with two domains gives four strings such as "a=1; path=/;
     * domain=x".
     */
    public static List<String> expandCookies(String cookieString,
                                             List<String> domain) {

        String[] array = cookieString.split(";");
        List<String> cookies = new ArrayList<String>();
        for (String item : array) {
            if (TextUtils.isEmpty(item))
                continue;

            for (String dom : domain) {
                cookies.add(item + "; path=/; domain=" + dom);
            }
        }

        return cookies;
    }
}
