/*
 * Immutable request naming a tid and pid plus an aids string array, kept by reference.
 */
package com.duowan.bbs.comm;

public class DeleteAttachReq {
    public final int tid;
    public final int pid;
    public final String[] aids;

    public DeleteAttachReq(int tid, int pid, String[] aids) {
        this.tid = tid;
        this.pid = pid;
        this.aids = aids;
    }
}
