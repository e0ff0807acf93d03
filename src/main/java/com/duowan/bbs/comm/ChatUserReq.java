/*
 * Immutable wrapper around one GetChatVar.ChatItem, held by reference as passed.
 */
package com.duowan.bbs.comm;

public class ChatUserReq {
    public final GetChatVar.ChatItem chatItem;

    public ChatUserReq(GetChatVar.ChatItem chatItem) {
        this.chatItem = chatItem;
    }
}
