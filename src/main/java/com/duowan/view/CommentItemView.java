/*
 * Renders one comment row: avatar, nickname, text, relative time and a vote count that also works
 * as a vote button. The constructor inflates the row layout into itself and looks up the child
 * views once. setData then fills them from a Comment, wires the row click to OnReplyListener and
 * wires the vote count to ApiRequests.doZan. changeLayout switches the left indent between a reply
 * and a top-level comment.
 */
package com.duowan.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.api.ApiRequests;
import com.duowan.api.comm.Comment;
import com.duowan.bbs.util.RelativeTimeFormatter;
import com.duowan.dwegame.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class CommentItemView extends LinearLayout {

    private SimpleDraweeView mCommentAvatar;
    private TextView mCommentContent;
    private TextView mCommentNickname;
    private TextView mCommentZanNum;
    private TextView mCommentTime;
    private View mAllContentView;

    public CommentItemView(Context context) {
        this(context, null);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All three constructors end here. Padding is comment_padding1 on the left and top,
     * comment_padding2 on the right and 0 at the bottom. The layout is inflated with this view as
     * parent, so its children attach directly to the row.
     */
    public CommentItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setPadding(
                getResources().getDimensionPixelSize(R.dimen.comment_padding1),
                getResources().getDimensionPixelSize(R.dimen.comment_padding1),
                getResources().getDimensionPixelSize(R.dimen.comment_padding2),
                0
        );
        setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        //simulate listview selected effect
        setBackgroundResource(com.duowan.bbs.R.drawable.item_selector);
        LayoutInflater.from(getContext()).inflate(R.layout.item_view_comment, this, true);
        initView();
    }

    /**
     * Views are looked up once and kept in fields, so setData can be called repeatedly on the same
     * row.
     */
    private void initView() {
        mCommentAvatar = (SimpleDraweeView)findViewById(R.id.news_comment_avatar);
        mCommentNickname = (TextView)findViewById(R.id.news_comment_nickname);
        mCommentContent = (TextView)findViewById(R.id.news_comment_content);
        mCommentTime = (TextView)findViewById(R.id.news_comment_time);
        mCommentZanNum = (TextView)findViewById(R.id.news_comment_zan_num);
        mAllContentView = findViewById(R.id.news_comment_all_content);
        // consume clicks on the content so they don't reach the item's reply listener
        mAllContentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * A null comment hides the row instead of clearing it. When listener is null no click handler
     * is installed, so one set by an earlier setData call stays in place.
     */
    public void setData(final Comment comment, final String articleUrl, final String sessionId,
                        String contentKey, final String flagId, final OnReplyListener listener) {
        if(comment == null) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            if (listener != null) {
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onReply(comment);
                    }
                });
            }
            mCommentContent.setText(comment.contents);
            mCommentNickname.setText(comment.username);
            mCommentZanNum.setText(String.valueOf(comment.vote));

            // A null avatar URL is passed through as a null Uri rather than parsed.
            mCommentAvatar.setImageURI(comment.user_img_center == null ? null : Uri.parse(comment.user_img_center));
            // created is in seconds and the formatter takes milliseconds, so 1500000000 becomes
            // 1500000000000.
            mCommentTime.setText(RelativeTimeFormatter.formatTime(comment.created * 1000L));
            // An is_zan value of 1 marks the count as already voted through its selected state.
            mCommentZanNum.setSelected(comment.is_zan == 1);
            // Re-enabled on every bind, because a vote click below disables it.
            mCommentZanNum.setEnabled(true);
            mCommentZanNum.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comment_parent_id = comment.comment_parent_id;
                    // A top-level comment has an empty or "0" parent id and votes with its own id
                    // as the parent. For example, comment_id "42" with parent "0" sends "42",
                    // while parent "17" sends "17".
                    String parentId = TextUtils.isEmpty(comment_parent_id) || comment_parent_id.equals("0")
                            ? comment.comment_id : comment_parent_id;
                    // Disabling blocks repeat votes until the next setData; the count text and
                    // selected state are not changed here.
                    mCommentZanNum.setEnabled(false);
                    ApiRequests.doZan(articleUrl, sessionId, comment.comment_id, parentId, flagId);
                }
            });
        }
    }

    /**
     * A reply row differs only in left padding: comment_padding for a reply, comment_padding1 for
     * the comment replied to. The latter matches the constructor's padding.
     */
    public void changeLayout(boolean isReply) {
        if(isReply) {
            setPadding(
                    getResources().getDimensionPixelSize(R.dimen.comment_padding),
                    getResources().getDimensionPixelSize(R.dimen.comment_padding1),
                    getResources().getDimensionPixelSize(R.dimen.comment_padding2),
                    0
            );
        } else {
            setPadding(
                    getResources().getDimensionPixelSize(R.dimen.comment_padding1),
                    getResources().getDimensionPixelSize(R.dimen.comment_padding1),
                    getResources().getDimensionPixelSize(R.dimen.comment_padding2),
                    0
            );
        }
    }

    public interface OnReplyListener {
        public void onReply(Comment comment);
    }
}
