/*
 * Carries the URL whose favourite state is to be checked; the URL cannot change once built.
 */
package com.duowan.api.comm;

public class CheckFavorReq {
    public final String url;

    public CheckFavorReq(String url) {
        this.url = url;
    }
}
