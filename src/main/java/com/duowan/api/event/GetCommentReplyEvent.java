/*
 * Pairs a request for one comment's replies, identified by article url, parent id and a flag id,
 * with either its response or the exception that ended it. Exactly one of rsp and e is set. The
 * data returns the parent comment alongside its replies.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Comment;
import com.duowan.api.comm.Rsp;

import java.util.ArrayList;

public class GetCommentReplyEvent {
    public final GetCommentReplyReq req;
    public final GetCommentReplyRsp rsp;
    public final Exception e;

    public GetCommentReplyEvent(GetCommentReplyReq req, GetCommentReplyRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public GetCommentReplyEvent(GetCommentReplyReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False when the request failed and no response exists.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class GetCommentReplyReq {
        public String mArticleUrl;
        public String mParentId;
        public String mFlagId;

        public GetCommentReplyReq(String articleUrl, String parentId, String flagId) {
            this.mArticleUrl = articleUrl;
            this.mParentId = parentId;
            this.mFlagId = flagId;
        }
    }

    public static class GetCommentReplyRsp extends Rsp {
        public ReplyData data;
    }

    public static class ReplyData {
        public Comment parent;
        public ArrayList<Comment> reply;
    }
}
