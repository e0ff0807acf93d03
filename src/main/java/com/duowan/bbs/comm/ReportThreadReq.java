/*
 * Immutable parameter naming the thread to report, by tid.
 */
package com.duowan.bbs.comm;

public class ReportThreadReq {
    public final int tid;

    public ReportThreadReq(int tid) {
        this.tid = tid;
    }
}
