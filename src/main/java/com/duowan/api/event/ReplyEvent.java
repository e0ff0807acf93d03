/*
 * Pairs a posted comment or reply with either the server's answer or the exception that ended it.
 * The request carries the article url, the replied and parent comment ids, the session id, the
 * content key and the text. Each constructor leaves the other outcome null.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Rsp;

public class ReplyEvent {
    public final ReplyReq req;
    public final ReplyRsp rsp;
    public final Exception e;

    public ReplyEvent(ReplyReq req, ReplyRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public ReplyEvent(ReplyReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False when the post failed before any response came back.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class ReplyReq {
        public String mArticleUrl;
        // the replied comment; empty for a top-level comment
        public String mCommentId;
        public String mParentCommentId;
        public String mSessionId;
        public String mContentKey;
        public String mText;

        public ReplyReq(String articleUrl, String commentId, String parentCommentId, String sessionId,
                String contentKey, String text) {
            this.mArticleUrl = articleUrl;
            this.mCommentId = commentId;
            this.mParentCommentId = parentCommentId;
            this.mSessionId = sessionId;
            this.mContentKey = contentKey;
            this.mText = text;
        }
    }

    /**
     * On success the data returns the new comment's cid together with the content and username the
     * server recorded.
     */
    public static class ReplyRsp extends Rsp {
        public ReplyInfo data;
    }

    public static class ReplyInfo {
        public String cid;
        public String content;
        public String username;
    }
}
