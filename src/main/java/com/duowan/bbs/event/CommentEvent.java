/*
 * Delivers one comments page, pairing the GetCommentReq with either the parsed response or a
 * Volley error. The request's tid, pid and pageIndex let a receiver match the page to the post it
 * shows.
 */
package com.duowan.bbs.event;

import com.android.volley.VolleyError;
import com.duowan.bbs.comm.GetCommentReq;
import com.duowan.bbs.comm.GetCommentVar;
import com.duowan.bbs.comm.Rsp;

public class CommentEvent {
    public final GetCommentReq request;
    public final Rsp<GetCommentVar> response;
    public final VolleyError error;

    public CommentEvent(GetCommentReq request, Rsp<GetCommentVar> response) {
        this.request = request;
        this.response = response;
        this.error = null;
    }

    public CommentEvent(GetCommentReq request, VolleyError error) {
        this.request = request;
        this.response = null;
        this.error = error;
    }

    /**
     * False on any error, on a null response, or on a rejected messageval; a true result still
     * allows a null list.
     */
    public boolean isSuccess() {
        return error == null && response != null && response.isSuccess();
    }
}
