/*
 * Immutable parameters for loading one conversation: userId, talkerUid and msgid. ChatEvent hands
 * them back beside the result.
 */
package com.duowan.bbs.comm;

public class GetChatReq {
    public final int userId;
    public final int talkerUid;
    public final int msgid;

    public GetChatReq(int userId, int talkerUid, int msgid) {
        this.userId = userId;
        this.talkerUid = talkerUid;
        this.msgid = msgid;
    }
}
