/*
 * Shows one news article, its recommended items and its comments in a single paged list built on
 * the base class's comment-list machinery. For page 1 it first requests the article detail. When
 * the detail arrives, the detail plus the recommendations become the leading rows, and only then
 * is the first comment page requested. headerCount records how many leading rows there are; it
 * sets the data offset and tells the adapter where the comment sections begin.
 */
package com.duowan;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.duowan.api.ApiRequests;
import com.duowan.api.comm.Comment;
import com.duowan.api.comm.NewsModel;
import com.duowan.api.event.GetCommentEvent;
import com.duowan.api.event.GetNewsDetailEvent;
import com.duowan.dwegame.R;
import com.duowan.share.ShareActivity;
import com.duowan.view.NewsInfoView;
import com.duowan.view.NewsItemView;

import java.util.ArrayList;

public class NewsDetailFragment extends CommentListFragment implements View.OnClickListener {

    private String gameId;
    /**
     * Number of non-comment rows at the start of the data: one detail row plus each recommended
     * item.
     */
    private int headerCount;
    private String shareTitle;
    private String shareDigest;

    public static NewsDetailFragment newInstance(Bundle args) {
        NewsDetailFragment newsDetailFragment = new NewsDetailFragment();
        newsDetailFragment.setArguments(args);
        return newsDetailFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires arguments, so the fragment has to be created through newInstance.
        gameId = getArguments().getString("game_id");
    }

    @Override
    public LoadMoreAdapter createAdapter() {
        return new NewsDetailAdapter();
    }

    @Override
    public int getDataOffset() {
        return headerCount;
    }

    @Override
    public void loadData(int page, boolean useCache) {
        // Page 1 or lower fetches the article detail instead of comments. The first comment page
        // is requested only after the detail event succeeds. Later pages go straight to the
        // comment loader.
        if (page <= 1) {
            ApiRequests.requestNewsDetail(gameId, articleId);
        } else {
            super.loadData(page, useCache);
        }
    }

    @Override
    public void initFooterView() {
        super.initFooterView();
        setFooterVisible(true);
    }

    @Override
    public void share() {
        // Nothing is shared until a detail carrying an article has supplied the title.
        if (!TextUtils.isEmpty(shareTitle)) {
            ShareActivity.startShare(getActivity(), shareTitle, shareDigest, articleUrl, null);
        }
    }

    public void onEventMainThread(GetNewsDetailEvent newsDetailEvent) {
        if (getActivity() == null) {
            return;
        }

        // Detail responses reach every subscriber, so a response for a different article is
        // ignored.
        if (newsDetailEvent.req.mArticleId.equals(articleId)) {
            if (newsDetailEvent.isSuccess()) {
                setFooterVisible(true);
                ArrayList datas = new ArrayList();
                // Reset before counting, so a reload does not add onto the old total. For example,
                // a detail with 3 recommendations gives headerCount 4, and the first comment sits
                // at data index 4.
                headerCount = 0;
                datas.add(newsDetailEvent.rsp.data);
                headerCount++;
                if (newsDetailEvent.rsp.data.article != null) {
                    shareTitle = newsDetailEvent.rsp.data.article.title;
                    shareDigest = newsDetailEvent.rsp.data.article.digest;
                    articleUrl = newsDetailEvent.rsp.data.article.url;
                }
                if (newsDetailEvent.rsp.data.recommend != null) {
                    headerCount += newsDetailEvent.rsp.data.recommend.size();
                    datas.addAll(newsDetailEvent.rsp.data.recommend);
                }
                // The header rows are handed to the base list as its first page.
                onDataLoaded(true, datas, true, 1, 1);

                // Comments are loaded only after the header rows are in place, and the cache is
                // allowed.
                super.loadData(1, true);
            } else {
                setFooterVisible(false);
                onDataLoaded(false, null, false, 1, 1);
            }
        }
    }

    @Override
    public int getPageIndex(GetCommentEvent commentsEvent) {
        // The list's page 1 is taken by the detail rows, so a comment request for page 0 or 1 is
        // reported one page higher. A request for page 1 maps to 2. Page 3 stays 3.
        int pageIndex = commentsEvent.req.pageIndex;
        if (pageIndex <= 1) {
            pageIndex += 1;
        }
        return pageIndex;
    }

    /**
     * One item layout holds three views. Each bind shows exactly one of them, chosen by the row's
     * type.
     */
    class NewsDetailAdapter extends LoadMoreAdapter<Object, InfoViewHolder> {

        public NewsDetailAdapter() {
            super(R.layout.item_view_news_detail, InfoViewHolder.class);
        }

        @Override
        public void bindItem(InfoViewHolder holder, Object item, int position) {
            if (item instanceof GetNewsDetailEvent.AppcodeInfo) {
                holder.newsInfoView.setVisibility(View.VISIBLE);
                holder.newsItemView.setVisibility(View.GONE);
                holder.commentView.setVisibility(View.GONE);
                holder.newsInfoView.setData((GetNewsDetailEvent.AppcodeInfo) item);
            } else if (item instanceof NewsModel) {
                holder.newsInfoView.setVisibility(View.GONE);
                holder.newsItemView.setVisibility(View.VISIBLE);
                holder.commentView.setVisibility(View.GONE);
                // getHeaderCount() counts the adapter's own header positions and headerCount
                // counts the detail rows. With no adapter headers and headerCount 4, the
                // recommendations fill positions 1 to 3, and position 3 is flagged as last.
                boolean isLast = position == getHeaderCount() + headerCount - 1;
                holder.newsItemView.setData(getActivity(), (NewsModel) item, isLast);
            } else if (item instanceof Comment) {
                holder.newsInfoView.setVisibility(View.GONE);
                holder.newsItemView.setVisibility(View.GONE);
                holder.commentView.setVisibility(View.VISIBLE);

                // A section label appears on the first comment and again on the first comment
                // after the hot ones. With headerCount 4 and hotCount 2, labels appear at
                // positions 4 and 6.
                boolean showSection = position == getHeaderCount() + headerCount
                        || position == getHeaderCount() + headerCount + hotCount;
                // The hot section's label gets a total of 0. The regular section gets
                // commentCount, and so does the first section when there are no hot comments.
                int commentTotal = (position == getHeaderCount() + headerCount && hotCount > 0) ? 0 : commentCount;
                holder.bind((Comment) item, articleUrl, sessionId, contentKey, showSection, commentTotal, replyListener);
            }
        }
    }

    /**
     * Extends the comment holder with the article-detail view and the recommended-item view.
     */
    public static class InfoViewHolder extends CommentViewHolder {
        NewsInfoView newsInfoView;
        NewsItemView newsItemView;

        public InfoViewHolder(View parent) {
            super(parent);
            newsInfoView = (NewsInfoView) parent.findViewById(R.id.news_info_view);
            newsItemView = (NewsItemView) parent.findViewById(R.id.news_item_view);
        }
    }

}
