/*
 * Immutable request carrying a single start value, set once in the constructor.
 */
package com.duowan.bbs.comm;

public class GetChatListReq {
    public final int start;

    public GetChatListReq(int start) {
        this.start = start;
    }
}
