/*
 * Immutable request pairing a uid with a message, both set once.
 */
package com.duowan.bbs.comm;

public class AddFriendReq {
    public final int uid;
    public final String message;

    public AddFriendReq(int uid, String message) {
        this.uid = uid;
        this.message = message;
    }
}
