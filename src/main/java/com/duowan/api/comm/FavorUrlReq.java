/*
 * Carries the URL to be marked as a favourite; the final field cannot change after construction.
 */
package com.duowan.api.comm;

public class FavorUrlReq {
    public final String url;

    public FavorUrlReq(String url) {
        this.url = url;
    }
}
