/*
 * Pairs a comment-page request with either its response or the exception that ended it, and each
 * constructor leaves the other one null. A successful response carries the info block, the hot
 * comments and the page's comments, each as parsed from the server.
 */
package com.duowan.api.event;

import com.duowan.api.comm.Comment;
import com.duowan.api.comm.Rsp;

import java.util.ArrayList;

public class GetCommentEvent {
    public final GetCommentReq req;
    public final GetCommentRsp rsp;
    public final Exception e;

    public GetCommentEvent(GetCommentReq req, GetCommentRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public GetCommentEvent(GetCommentReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    /**
     * False for a failed request, which has no rsp, and also for a response that Rsp itself does
     * not count as a success.
     */
    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class GetCommentReq {
        public String mArticleUrl;
        public String mPreviousCommentId;
        public int pageIndex;

        public GetCommentReq(String articleUrl, String previousCommentId, int pageIndex) {
            this.mArticleUrl = articleUrl;
            this.mPreviousCommentId = previousCommentId;
            this.pageIndex = pageIndex;
        }
    }

    public static class GetCommentRsp extends Rsp {
        public CommentData data;
    }

    public static class CommentData {
        public CommentInfo info;
        public ArrayList<Comment> hot;
        public ArrayList<Comment> comment;
    }

    public static class CommentInfo {
        public String content_key;
        public String PHPSESSIONID;
        public int total_num;
        public int com_num;
    }
}
