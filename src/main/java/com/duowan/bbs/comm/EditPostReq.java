/*
 * Immutable request carrying a post's tid, pid, subject, message and typeid together with an
 * attachlist of strings. The fields are final, but the attachlist ArrayList is stored by reference
 * and its contents can still change.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class EditPostReq {
    public final int tid;
    public final int pid;
    public final String subject;
    public final String message;
    public final int typeid;
    public final ArrayList<String> attachlist;

    public EditPostReq(int tid, int pid, String subject, String message, int typeid, ArrayList<String> attachlist) {
        this.tid = tid;
        this.pid = pid;
        this.subject = subject;
        this.message = message;
        this.typeid = typeid;
        this.attachlist = attachlist;
    }
}
