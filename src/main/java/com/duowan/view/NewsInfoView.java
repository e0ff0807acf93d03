/*
 * Fills the header of a news detail page from a GetNewsDetailEvent.AppcodeInfo: title, author name
 * and avatar, digest, BBCode content and a relative publish time. Image taps in the content go
 * first to UrlRouter along with all of the content's image URLs, and open in WebActivity only if
 * UrlRouter does not handle them. A null info hides the view; a null article leaves it visible
 * with whatever it showed before.
 */
package com.duowan.view;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.api.event.GetNewsDetailEvent;
import com.duowan.bbs.util.bbcode.BBCodeAttachments;
import com.duowan.bbs.util.bbcode.BBCodeView;
import com.duowan.bbs.activity.WebActivity;
import com.duowan.bbs.util.RelativeTimeFormatter;
import com.duowan.dwegame.R;
import com.duowan.bbs.util.UrlRouter;
import com.facebook.drawee.view.SimpleDraweeView;

public class NewsInfoView extends LinearLayout{

    private TextView             mDetailTitle;
    private SimpleDraweeView     mNewsAvatar;
    private TextView             mDetailNickname;
    private TextView             mDetailTime;
    private TextView             mDetailDigest;
    private BBCodeView           mDetailContent;
    private FlowLayout mFlowLayout;

    public NewsInfoView(Context context) {
        this(context, null);
    }

    public NewsInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.color.list_item_color);
        LayoutInflater.from(getContext()).inflate(R.layout.item_news_info, this, true);
        initView();
    }

    private void initView() {
        mDetailTitle = (TextView) findViewById(R.id.news_detail_title);
        mNewsAvatar = (SimpleDraweeView) findViewById(R.id.news_author_avatar);
        mDetailNickname = (TextView)findViewById(R.id.news_detail_nickname);
        mDetailTime = (TextView) findViewById(R.id.news_detail_time);
        mDetailDigest = (TextView) findViewById(R.id.news_detail_digest);
        mDetailContent = (BBCodeView) findViewById(R.id.news_detail_content);
        mFlowLayout = (FlowLayout) findViewById(R.id.news_tag_links);
    }

    public void setData(GetNewsDetailEvent.AppcodeInfo info) {
        if (info == null) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            final GetNewsDetailEvent.DetailInfo detailInfo = info.article;
            if (detailInfo != null) {
                mDetailTitle.setText(detailInfo.title);
                // An empty or null author falls back to a default string resource.
                if (TextUtils.isEmpty(detailInfo.author)) {
                    mDetailNickname.setText(R.string.default_news_author);
                } else {
                    mDetailNickname.setText(detailInfo.author);
                }
                if (detailInfo.author_avatar != null) {
                    // The avatar is left unchanged when author_avatar is null, but a null
                    // small_avatar clears it.
                    mNewsAvatar.setImageURI(detailInfo.author_avatar.small_avatar == null ? null : Uri.parse(detailInfo.author_avatar.small_avatar));
                }

                // 新闻速览
                mDetailDigest.setText(detailInfo.digest);

                mDetailContent.setUrlClickListener(new BBCodeAttachments.ImageClickListener() {
                    @Override
                    public void onImageClick(String url, String thumbnailUrl) {
                        // Empty URLs are ignored. UrlRouter.handleUrl returning false means it did
                        // not handle the URL, and only then is a web page opened.
                        if (!TextUtils.isEmpty(url)
                                && !UrlRouter.handleUrl(getContext(), mDetailContent.getImageUrls(), url)) {
                            // 打开网页
                            WebActivity.start(getContext(), url, null);
                        }
                    }
                });
                mDetailContent.setTextSize(15);
                mDetailContent.setTextColor(getResources().getColor(R.color.news_detail_title));
                // Empty content leaves the previous text in place. The publish time set after this
                // block is in seconds, and the 1000L makes the product a long; for example,
                // 1,500,000,000 seconds times 1000 would exceed the int range.
                if (!TextUtils.isEmpty(detailInfo.content)) {
                    mDetailContent.setText(detailInfo.content);
                }

                //发布时间(时间戳)
                mDetailTime.setText(RelativeTimeFormatter.formatTime(detailInfo.publishTime * 1000L));

            }
        }
    }
}
