/*
 * Immutable parameters for posting a comment: message, tid and pid, with reply_commentid passed
 * along beside them, all stored as given.
 */
package com.duowan.bbs.comm;

public class SendCommentReq {
    public final String message;
    public final int tid;
    public final int pid;
    public final int reply_commentid;

    public SendCommentReq(String message, int tid, int pid, int reply_commentid) {
        this.message = message;
        this.tid = tid;
        this.pid = pid;
        this.reply_commentid = reply_commentid;
    }
}
