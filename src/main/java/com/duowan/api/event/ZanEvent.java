/*
 * Pairs a vote on a comment with either the server's answer or the exception that ended it. The
 * request names the article, the comment, its parent and the session. Exactly one of rsp and e is
 * set, and isSuccess is false whenever rsp is missing.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class ZanEvent {
    public final DoZanReq req;
    public final DoZanRsp rsp;
    public final Exception e;

    public ZanEvent(DoZanReq req, DoZanRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public ZanEvent(DoZanReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class DoZanReq {
        public String mArticleUrl;
        public String mCommentId;
        public String mParentCommentId;
        public String mSessionId;

        public DoZanReq(String articleUrl, String commentId, String parentCommentId, String sessionId) {
            this.mArticleUrl = articleUrl;
            this.mCommentId = commentId;
            this.mParentCommentId = parentCommentId;
            this.mSessionId = sessionId;
        }
    }

    public static class DoZanRsp extends Rsp {
        // the vote change, also kept as the comment's is_zan (1 = voted)
        public int data;
    }
}
