/*
 * Carries the URL whose favourite mark is to be removed; the URL is fixed at construction.
 */
package com.duowan.api.comm;

public class CancelFavorUrlReq {
    public final String url;

    public CancelFavorUrlReq(String url) {
        this.url = url;
    }
}
