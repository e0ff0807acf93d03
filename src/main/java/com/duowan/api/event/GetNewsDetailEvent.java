/*
 * Pairs the request for one article, given by channel id and article id, with either its response
 * or the exception that ended it. Exactly one of rsp and e is set. The data holds the article as
 * DetailInfo and the recommended items as NewsModel objects, and DetailInfo reuses
 * NewsModel.AuthorAvatar for its author picture.
 */
package com.duowan.api.event;

import com.duowan.api.comm.NewsModel;
import com.duowan.api.comm.Rsp;

import java.util.ArrayList;

public class GetNewsDetailEvent {
    public final GetAppcodeReq req;
    public final GetAppcodeRsp rsp;
    public final Exception e;

    public GetNewsDetailEvent(GetAppcodeReq req, GetAppcodeRsp rsp) {
        this.req = req;
        this.rsp = rsp;
        this.e = null;
    }

    public GetNewsDetailEvent(GetAppcodeReq req, Exception e) {
        this.req = req;
        this.rsp = null;
        this.e = e;
    }

    public boolean isSuccess() {
        return rsp != null && rsp.isSuccess();
    }

    public static class GetAppcodeReq {
        public String mChannelId;
        public String mArticleId;

        public GetAppcodeReq(String channelId, String articleId) {
            this.mChannelId = channelId;
            this.mArticleId = articleId;
        }
    }

    public static class GetAppcodeRsp extends Rsp {
        public AppcodeInfo data;
    }

    public static class AppcodeInfo {
        public DetailInfo article;
        public ArrayList<NewsModel> recommend;
    }

    public static class DetailInfo {
        public String title;
        public String author;
        public NewsModel.AuthorAvatar author_avatar;
        public String digest;
        // BBCode
        public String content;
        // seconds
        public long publishTime;
        public String url;
    }
}
