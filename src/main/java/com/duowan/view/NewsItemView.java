/*
 * A vertical list row that binds one NewsModel into an inflated layout: title, author name and
 * avatar, comment count, an optional tag, and one of several cover arrangements chosen by
 * showType. The constructor inflates the layout, works out cover heights from the screen width and
 * caches the child views, and setData then fills them. setData can be called again on the same
 * view: every showType branch sets the visibility of the single cover, big cover, digest and cover
 * row, so nothing from the previous item stays visible. A click opens the item through its
 * UrlModel when one is present, or through NewsDetailActivity otherwise.
 */
package com.duowan.view;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.NewsDetailActivity;
import com.duowan.api.comm.NewsModel;
import com.duowan.api.comm.UrlModel;
import com.duowan.bbs.R;
import com.duowan.bbs.util.DisplayUtil;
import com.facebook.drawee.view.SimpleDraweeView;

public class NewsItemView extends LinearLayout {
    private TextView mTitleView;
    /**
     * Row whose right padding changeLayout switches on or off.
     */
    private View mPropsView;
    private SimpleDraweeView mAvatarView;
    private TextView mNicknameView;
    private TextView mCommentCountView;
    private TextView mLabelView;
    private SimpleDraweeView mCoverView;
    private SimpleDraweeView mBigCoverView;
    private TextView mDigestView;
    /**
     * Container for the three atlas covers; while it is GONE none of the three shows, whatever
     * their own visibility.
     */
    private View mCoversView;
    private SimpleDraweeView mCoverView1;
    private SimpleDraweeView mCoverView2;
    private SimpleDraweeView mCoverView3;
    private View mDividerView;

    /**
     * Pixel heights worked out once in the constructor from the screen width, so they do not
     * follow a later width change unless the view is created again.
     */
    private int mBigCoverHeight;
    private int mCoverHeight;


    public NewsItemView(Context context) {
        this(context, null);
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        // Default params for when the view is built in code; a parent that adds this view with its
        // own params replaces them.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.item_selector);
        // attachToRoot is true, so the layout's children become children of this LinearLayout;
        // this must run before initView, whose findViewById calls look for them.
        LayoutInflater.from(getContext()).inflate(com.duowan.dwegame.R.layout.item_view_news, this, true);

        // Big cover height keeps a 660:372 width-to-height ratio over the width less 30 dp, e.g. a
        // 1080 px screen where dpToPx(30) gives 90: (1080 - 90) * 372 / 660 = 558 px.
        mBigCoverHeight = (getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(getContext(), 30f)) * 372 / 660;
        // Integer math runs left to right, so the third is truncated before scaling by 112/200,
        // e.g. a 1080 px screen where dpToPx(60) gives 180: (900 / 3) * 112 / 200 = 168 px.
        mCoverHeight = (getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(getContext(), 60f)) / 3 * 112 / 200;
        initView();
    }

    private void initView() {
        mTitleView = (TextView) findViewById(com.duowan.dwegame.R.id.news_info_title);
        mPropsView = findViewById(com.duowan.dwegame.R.id.rl_news_props);
        mAvatarView = (SimpleDraweeView) findViewById(com.duowan.dwegame.R.id.news_author_avatar);
        mNicknameView = (TextView) findViewById(com.duowan.dwegame.R.id.news_info_nickname);
        mLabelView = (TextView) findViewById(com.duowan.dwegame.R.id.news_info_label);
        mCommentCountView = (TextView) findViewById(com.duowan.dwegame.R.id.news_info_comment_count);
        mCoverView = (SimpleDraweeView) findViewById(com.duowan.dwegame.R.id.news_info_cover);
        mBigCoverView = (SimpleDraweeView) findViewById(com.duowan.dwegame.R.id.news_info_big_cover);
        mDigestView = (TextView) findViewById(com.duowan.dwegame.R.id.news_info_digest);
        mCoversView = findViewById(com.duowan.dwegame.R.id.ll_covers);
        mCoverView1 = (SimpleDraweeView) findViewById(com.duowan.dwegame.R.id.news_info_cover1);
        mCoverView2 = (SimpleDraweeView) findViewById(com.duowan.dwegame.R.id.news_info_cover2);
        mCoverView3 = (SimpleDraweeView) findViewById(com.duowan.dwegame.R.id.news_info_cover3);
        mDividerView = findViewById(com.duowan.dwegame.R.id.divider_view);
    }

    /**
     * A null news hides the whole row and returns without touching the children, the click
     * listener or the divider; otherwise text fields are filled first, then showType picks the
     * cover layout.
     */
    public void setData(final FragmentActivity activity, final NewsModel news, boolean needDivider) {

        if (news == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);

            mTitleView.setText(news.title);

            if (TextUtils.isEmpty(news.author)) {
                mNicknameView.setText(com.duowan.dwegame.R.string.default_news_author);
            } else {
                mNicknameView.setText(news.author);
            }
            // The avatar is cleared when either the avatar object or its small URL is null, so a
            // rebound row never keeps the previous item's picture.
            if (news.author_avatar != null) {
                mAvatarView.setImageURI(news.author_avatar.small_avatar == null ? null : Uri.parse(news.author_avatar.small_avatar));
            } else {
                mAvatarView.setImageURI((Uri) null);
            }

            mCommentCountView.setText(news.comment);
            // The label shows only for a non-empty tagType; null and "" both hide it.
            if (!TextUtils.isEmpty(news.tagType)) {
                mLabelView.setVisibility(View.VISIBLE);
                mLabelView.setText(news.tagType);
            } else {
                mLabelView.setVisibility(View.GONE);
            }

            // An empty or unrecognised showType gives a text-only row: all cover parts GONE and
            // the props row padded.
            String showType = news.showType;
            if (TextUtils.isEmpty(showType)) {
                changeLayout(false);
                mCoverView.setVisibility(GONE);
                mBigCoverView.setVisibility(GONE);
                mDigestView.setVisibility(GONE);
                mCoversView.setVisibility(GONE);
            } else {
                if (showType.equals("专题")) {
                    changeLayout(false);
                    mCoverView.setVisibility(GONE);
                    mCoversView.setVisibility(GONE);
                    // The cast needs the big cover's parent to be a LinearLayout, or it throws
                    // ClassCastException; only the height is forced here.
                    LayoutParams layoutParams = (LayoutParams) mBigCoverView.getLayoutParams();
                    layoutParams.height = mBigCoverHeight;
                    mBigCoverView.setLayoutParams(layoutParams);
                    if (!TextUtils.isEmpty(news.pictureUrl)) {
                        mBigCoverView.setVisibility(VISIBLE);
                        mBigCoverView.setImageURI(Uri.parse(news.pictureUrl));
                    } else {
                        mBigCoverView.setVisibility(GONE);
                    }
                    if (!TextUtils.isEmpty(news.digest)) {
                        mDigestView.setVisibility(VISIBLE);
                        mDigestView.setText(news.digest);
                    } else {
                        mDigestView.setVisibility(GONE);
                    }
                } else if (showType.equals("图集")) {
                    changeLayout(false);
                    mCoverView.setVisibility(GONE);
                    mBigCoverView.setVisibility(GONE);
                    mDigestView.setVisibility(GONE);
                    // One params object is shared by all three covers, so they always have the
                    // same height, and a change made through any one of them applies to all three.
                    LayoutParams layoutParams = (LayoutParams) mCoverView1.getLayoutParams();
                    layoutParams.height = mCoverHeight;
                    mCoverView1.setLayoutParams(layoutParams);
                    mCoverView2.setLayoutParams(layoutParams);
                    mCoverView3.setLayoutParams(layoutParams);
                    // The row shows only when every needed URL is non-empty: with one entry it
                    // needs entry 0, with two it needs both, and with three or more only the first
                    // three count. For example, a two-entry atlas whose second URL is "" hides the
                    // whole row.
                    if (news.atlas != null && news.atlas.size() > 0) {
                        if (news.atlas.size() == 1 && !TextUtils.isEmpty(news.atlas.get(0))) {
                            mCoversView.setVisibility(VISIBLE);
                            mCoverView1.setVisibility(VISIBLE);
                            // INVISIBLE rather than GONE keeps the empty slots' space, so the
                            // shown covers keep the same width and place as in a full row of
                            // three.
                            mCoverView2.setVisibility(INVISIBLE);
                            mCoverView3.setVisibility(INVISIBLE);
                            mCoverView1.setImageURI(Uri.parse(news.atlas.get(0)));
                        } else if (news.atlas.size() == 2 && !TextUtils.isEmpty(news.atlas.get(0)) && !TextUtils.isEmpty(news.atlas.get(1))) {
                            mCoversView.setVisibility(VISIBLE);
                            mCoverView1.setVisibility(VISIBLE);
                            mCoverView2.setVisibility(VISIBLE);
                            mCoverView3.setVisibility(INVISIBLE);
                            mCoverView1.setImageURI(Uri.parse(news.atlas.get(0)));
                            mCoverView2.setImageURI(Uri.parse(news.atlas.get(1)));
                        } else if (news.atlas.size() >= 3 && !TextUtils.isEmpty(news.atlas.get(0)) && !TextUtils.isEmpty(news.atlas.get(1)) && !TextUtils.isEmpty(news.atlas.get(2))) {
                            mCoversView.setVisibility(VISIBLE);
                            mCoverView1.setVisibility(VISIBLE);
                            mCoverView2.setVisibility(VISIBLE);
                            mCoverView3.setVisibility(VISIBLE);
                            mCoverView1.setImageURI(Uri.parse(news.atlas.get(0)));
                            mCoverView2.setImageURI(Uri.parse(news.atlas.get(1)));
                            mCoverView3.setImageURI(Uri.parse(news.atlas.get(2)));
                        } else {
                            mCoversView.setVisibility(GONE);
                        }
                    } else {
                        mCoversView.setVisibility(GONE);
                    }
                } else if (showType.equals("图文")) {
                    mBigCoverView.setVisibility(GONE);
                    mDigestView.setVisibility(GONE);
                    mCoversView.setVisibility(GONE);
                    // This is the only branch that calls changeLayout(true), and only when a
                    // picture URL is present; without one it falls back to the padded, coverless
                    // layout.
                    if (!TextUtils.isEmpty(news.pictureUrl)) {
                        changeLayout(true);
                        mCoverView.setVisibility(VISIBLE);
                        mCoverView.setImageURI(Uri.parse(news.pictureUrl));
                    } else {
                        changeLayout(false);
                        mCoverView.setVisibility(GONE);
                    }
                } else {
                    changeLayout(false);
                    mCoverView.setVisibility(GONE);
                    mBigCoverView.setVisibility(GONE);
                    mDigestView.setVisibility(GONE);
                    mCoversView.setVisibility(GONE);
                }
            }

                // The listener captures this call's activity and news and is replaced on each
                // non-null call, so a rebound row opens the item it now shows.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UrlModel urlModel = news.url;
                        // A non-null url model decides the navigation itself from the channel,
                        // article URL and title; without one, the detail screen opens by channel
                        // and id.
                        if (urlModel != null) {
                            urlModel.clickUrlMode(activity, news.channelId, news.articleUrl, news.title);
                        } else {
                            NewsDetailActivity.start(getContext(), news.channelId, news.id);
                        }
                    }
                });
                mDividerView.setVisibility(needDivider ? VISIBLE : GONE);
        }
    }

    /**
     * true drops the props row's right padding and false sets it to news_props_padding; each
     * showType branch calls this so a rebound row resets it.
     */
    public void changeLayout(boolean isLarge) {
        if (isLarge) {
            mPropsView.setPadding(0, 0, 0, 0);
        } else {
            mPropsView.setPadding(0, 0, getResources().getDimensionPixelSize(com.duowan.dwegame.R.dimen.news_props_padding), 0);
        }
    }
}
