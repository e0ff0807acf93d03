/*
 * Binds one top-level Comment into a list item: an optional section header, the comment itself in
 * a CommentItemView, up to three of its replies as further CommentItemViews, and a link to the
 * rest. The article URL, session id, key, reply listener and the id of the last loaded reply pass
 * unchanged to every CommentItemView and to CommentActivity. A null comment hides the item. Each
 * call rebuilds the replies from scratch, so the view can be rebound.
 */
package com.duowan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.CommentActivity;
import com.duowan.api.comm.Comment;
import com.duowan.dwegame.R;

import java.util.ArrayList;

public class NewsDetailCommentItemView extends LinearLayout {

    private View           mSectionView;
    private TextView       mSectionTitleView;
    private TextView       mCommentCountView;
    private CommentItemView mCommentItemView;
    private LinearLayout   mRepliesView;
    private View           mAllReplyView;
    private TextView       mAllReplyTextView;

    public NewsDetailCommentItemView(Context context) {
        this(context, null);
    }

    public NewsDetailCommentItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsDetailCommentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(getContext()).inflate(R.layout.item_news_comment, this, true);
        initView();
    }

    private void initView() {
        mSectionView = findViewById(R.id.section_view);
        mSectionTitleView = (TextView) findViewById(R.id.news_comment_header);
        mCommentCountView = (TextView) findViewById(R.id.news_comment_sum);
        mCommentItemView = (CommentItemView) findViewById(R.id.comment_item_view);
        mRepliesView = (LinearLayout) findViewById(R.id.comment_replies);
        mAllReplyView = findViewById(R.id.news_all_reply);
        mAllReplyTextView = (TextView) findViewById(R.id.news_all_reply_text);
    }

    public void setData(final Comment comment, final String articleUrl,final String sessionId,final String key, boolean showSection, int commentTotal, CommentItemView.OnReplyListener onReplyListener) {
        if (comment == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            if (showSection) {
                mSectionView.setVisibility(VISIBLE);
                // A positive commentTotal titles the section as newest comments and shows the
                // count; zero or less titles it as hottest comments with no count.
                if (commentTotal > 0) {
                    mSectionTitleView.setText(R.string.newest_comment);
                    mCommentCountView.setVisibility(VISIBLE);
                    mCommentCountView.setText(String.valueOf(commentTotal));
                } else {
                    mSectionTitleView.setText(R.string.hottest_comment);
                    mCommentCountView.setVisibility(GONE);
                }
            } else {
                mSectionView.setVisibility(GONE);
            }

            // Cleared first so replies from an earlier bind never stay behind.
            mRepliesView.removeAllViews();
            final ArrayList<Comment> reply = comment.reply;
            // Holds the id of the last reply in the loaded list, or "0" when there are none; for
            // example, replies with ids 11, 12 and 15 give "15".
            String lastCommentId = "0";
            if (reply != null && reply.size() > 0) {
                lastCommentId = reply.get(reply.size() - 1).comment_id;
            }
            mCommentItemView.setData(comment, articleUrl,sessionId,key, lastCommentId, onReplyListener);

            if (reply != null && reply.size() > 0) {
                mRepliesView.setVisibility(VISIBLE);
                // At most three replies are shown inline.
                int size = reply.size() > 3 ? 3 : reply.size();
                for (int i = 0; i < size; i++) {
                    CommentItemView commentItemView = new CommentItemView(getContext());
                    commentItemView.setData(reply.get(i), articleUrl,sessionId,key, lastCommentId, onReplyListener);
                    mRepliesView.addView(commentItemView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // The remaining count comes from comment_reply_total rather than from the loaded
                // list, so a total of 10 shows 7 more. The click listener captures final copies of
                // the ids.
                if (comment.comment_reply_total > 3) {
                    mAllReplyView.setVisibility(VISIBLE);
                    mAllReplyTextView.setText(getResources().getString(R.string.news_comment_check_remain,comment.comment_reply_total - 3));
                    final String finalLastCommentId = lastCommentId;
                    mAllReplyView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommentActivity.start(getContext(), comment.comment_id, articleUrl,sessionId,key,finalLastCommentId);
                        }
                    });
                } else {
                    mAllReplyView.setVisibility(GONE);
                    // The listener is cleared so it no longer holds the comment from an earlier
                    // bind.
                    mAllReplyView.setOnClickListener(null);
                }
            } else {
                mAllReplyView.setVisibility(GONE);
                mRepliesView.setVisibility(GONE);
            }
        }
    }
}
