/*
 * Immutable parameters for a subscribe request: uid, and isSubscribe held as a String rather than
 * a boolean.
 */
package com.duowan.bbs.comm;

public class SubscribeUserReq {
    public final int uid;
    public final String isSubscribe;

    public SubscribeUserReq(int uid, String isSubscribe) {
        this.uid = uid;
        this.isSubscribe = isSubscribe;
    }
}
