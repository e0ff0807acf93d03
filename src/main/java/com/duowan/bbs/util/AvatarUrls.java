/*
 * Builds avatar image URLs by zero-padding a uid to nine digits and cutting it into directory
 * segments, and builds a cookie string from two login values.
 */
package com.duowan.bbs.util;

import android.text.TextUtils;

/**
 * Forum avatar URLs and the login cookie strings kept in an Account.
 */
public class AvatarUrls {

    // The avatar server; the setting dwegame.forum.host ("host:port") overrides it.
    private static final String AVATAR_HOST = System.getProperty("dwegame.forum.host", "avatar.bbs.example");

    /**
     * The zero-padded uid is split into path segments: uid 12345 with size "middle" gives
     * http://<avatar host>/000/01/23/45_avatar_middle.jpg. A blank or unknown size falls back to
     * "small".
     */
    public static String getAvatarUrl(int uid, String size) {
        // The size check ignores case, but the size goes into the URL as given, so "Middle" stays
        // "Middle".
        if (TextUtils.isEmpty(size) || !(size.equalsIgnoreCase("small") || size.equalsIgnoreCase("middle") || size.equalsIgnoreCase("big")))
            size = "small";

        // %09d gives exactly nine digits for uids up to 999999999, which the four substrings take
        // as 3, 2, 2 and 2 characters.
        String uidStr = String.format("%09d", uid);
        return "http://" + AVATAR_HOST + "/" + uidStr.substring(0, 3) + "/" + uidStr.substring(3, 5) + "/"
                + uidStr.substring(5, 7) + "/" + uidStr.substring(7, 9) + "_avatar_" + size + ".jpg";
    }

    /**
     * The forum's login cookies as one string, e.g. "auth=abc; saltkey=xyz".
     */
    public static String buildAuthKey(String auth, String saltkey) {
        // Values are joined as given, with no quoting or escaping.
        return "auth=" + auth + "; saltkey=" + saltkey;
    }
}
