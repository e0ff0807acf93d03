/*
 * Immutable parameters for a new thread: subject, message, fid, typeid and attachlist. The list
 * reference is stored exactly as given, so later changes the caller makes to that list show
 * through here; final fixes only the reference.
 */
package com.duowan.bbs.comm;

import java.util.ArrayList;

public class PublishThreadReq {
    public final String subject;
    public final String message;
    public final int fid;
    public final int typeid;
    public final ArrayList<String> attachlist;

    public PublishThreadReq(String subject, String message, int fid, int typeid, ArrayList<String> attachlist) {
        this.subject = subject;
        this.message = message;
        this.fid = fid;
        this.typeid = typeid;
        this.attachlist = attachlist;
    }
}
