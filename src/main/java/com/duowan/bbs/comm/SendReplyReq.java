/*
 * Immutable parameters for a reply: message, fid, tid and attachlist. The constructor keeps the
 * list reference as given rather than copying it, so changes the caller makes later still show
 * through.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class SendReplyReq {
    public final String message;
    public final int fid;
    public final int tid;
    public final ArrayList<String> attachlist;

    public SendReplyReq(String message, int fid, int tid, ArrayList<String> attachlist) {
        this.message = message;
        this.fid = fid;
        this.tid = tid;
        this.attachlist = attachlist;
    }
}
