/*
 * Immutable request pairing an avatar string with a signature string, both set once.
 */
package com.duowan.bbs.comm;

public class EditProfileReq {
    public final String avatar;
    public final String signature;

    public EditProfileReq(String avatar, String signature) {
        this.avatar = avatar;
        this.signature = signature;
    }
}
