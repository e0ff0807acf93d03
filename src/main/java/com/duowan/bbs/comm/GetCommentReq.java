/*
 * Immutable parameters for fetching one page of comments, keyed by tid and pid; CommentEvent
 * carries them back with the result.
 */
package com.duowan.bbs.comm;

public class GetCommentReq {
    public final int tid;
    public final int pid;
    public final int pageIndex;

    public GetCommentReq(int tid, int pid, int pageIndex) {
        this.tid = tid;
        this.pid = pid;
        this.pageIndex = pageIndex;
    }
}
