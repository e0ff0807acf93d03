/*
 * Shows one forum thread in a RecyclerView as a flat list: a top footer row at position 0, one row
 * per post at positions 1 to n, and a bottom footer row at position n+1. Each post row is one of
 * two layouts: the thread's opening post (flag `first` set) with title, views and replies, or a
 * reply. Every bound row reads the shared ThreadData and the current login state, and wires clicks
 * to profile, comment, edit, report, like and image screens. Callers change the data or the footer
 * state through the public setters, which notify only the row whose content changed.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;
import com.duowan.bbs.activity.ComposeThreadActivity;
import com.duowan.bbs.activity.MenuPopup;
import com.duowan.bbs.activity.ReportPopupMenu;
import com.duowan.bbs.activity.ThreadCommentActivity;
import com.duowan.bbs.activity.ThreadMoreMenu;
import com.duowan.bbs.activity.UserCenterActivity;
import com.duowan.bbs.activity.WebActivity;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.comm.ViewThreadVar;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.ClipboardUtil;
import com.duowan.bbs.util.DisplayUtil;
import com.duowan.bbs.util.RelativeTimeFormatter;
import com.duowan.bbs.util.UrlRouter;
import com.duowan.bbs.util.bbcode.BBCodeAttachments;
import com.duowan.bbs.util.bbcode.BBCodeView;
import com.duowan.bbs.widget.AuthorBadgeSpan;
import com.duowan.bbs.widget.ThreadCommentSummaryView;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class ThreadPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to resolve resources, start activities and build popups; the report menu also casts it
     * to FragmentActivity, so it must be one for reporting to work.
     */
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * The adapter keeps the caller's ThreadData object rather than its own copy, so the caller and
     * markRecommended both change what is shown. Any other change to posts needs a matching notify
     * call from the caller.
     */
    private final ThreadData threadData;
    /**
     * Pixel width for opening-post content: screen width minus 32dp of horizontal margin. For
     * example, on a 1080 px wide screen at 3 px per dp this gives 1080 - 96 = 984 px.
     */
    private final int threadContentWidth;
    /**
     * Reply content width is narrower by an extra 46dp indent (78dp in total). On the same 1080
     * px, 3 px per dp screen this gives 1080 - 234 = 846 px.
     */
    private final int replyContentWidth;
    private final int contentImageSize;
    /**
     * Top footer state is kept in fields so that a later rebind of row 0 shows the last values
     * passed to setTopFooter.
     */
    private boolean topFooterFullHeight;
    private boolean topFooterProgressVisible;
    private String topFooterText;
    private View.OnClickListener topFooterClickListener;
    /**
     * Starts true, so the bottom row shows a spinner until setBottomFooter is called for the first
     * time.
     */
    private boolean bottomFooterProgressVisible = true;
    private String bottomFooterText;
    private View.OnClickListener bottomFooterClickListener;

    /**
     * Computes the content widths and the image size once, from the display metrics at
     * construction time. They are not updated afterwards if the screen width changes.
     */
    public ThreadPostAdapter(Context context, ThreadData threadData) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.threadData = threadData;
        this.threadContentWidth = context.getResources().getDisplayMetrics().widthPixels
                - DisplayUtil.dpToPx(context, 16 + 16);
        this.replyContentWidth = context.getResources().getDisplayMetrics().widthPixels
                - DisplayUtil.dpToPx(context, 16 + 46 + 16);
        this.contentImageSize = context.getResources().getDimensionPixelSize(R.dimen.thread_content_image_scale_size);
    }

    // A pid of 0 or less marks the thread itself as recommended
    public void markRecommended(int pid) {
        // For a positive pid, looks for the first post with that pid, marks it recommended and
        // adds one to its support count. Nothing happens if no post matches.
        if (pid > 0) {
            for (int i = 0; i < threadData.posts.size(); ++i) {
                if (threadData.posts.get(i).pid == pid) {
                    threadData.posts.get(i).is_recommend = 1;
                    threadData.posts.get(i).support++;
                    // Adapter positions are one higher than list indexes because of the top
                    // footer, so list index i is redrawn at position i + 1.
                    notifyItemChanged(i + 1);
                    return;
                }
            }
        } else if (threadData.posts.size() > 0 && threadData.posts.get(0).first != 0) {
            // Applied only when list index 0 is the opening post. That post sits at adapter
            // position 1, which is why that row is redrawn.
            threadData.thread.is_recommend = 1;
            threadData.thread.recommend_add++;
            notifyItemChanged(1);
        }
    }

    /**
     * fullHeight false collapses row 0 to zero height without removing it, so every other position
     * stays the same. The listener is stored here and read at click time.
     */
    public void setTopFooter(boolean fullHeight, boolean progressVisible, String text,
                             View.OnClickListener clickListener) {
        this.topFooterFullHeight = fullHeight;
        this.topFooterProgressVisible = progressVisible;
        this.topFooterText = text;
        this.topFooterClickListener = clickListener;
        notifyItemChanged(0);
    }

    public void setBottomFooter(boolean progressVisible, String text, View.OnClickListener clickListener) {
        this.bottomFooterProgressVisible = progressVisible;
        this.bottomFooterText = text;
        this.bottomFooterClickListener = clickListener;
        // The bottom footer is always the last row; with 3 posts that is position 4.
        notifyItemChanged(1 + threadData.posts.size());
    }

    /**
     * Takes an adapter position, not a list index; position 1 maps to posts[0]. Only valid for
     * post rows, since footer positions fall outside the list.
     */
    public ViewThreadVar.ForumPost getPost(int pos) {
        return threadData.posts.get(pos - 1);
    }

    // 4: top footer, 3: bottom footer, 1: first post of the thread, 2: reply
    @Override
    public int getItemViewType(int pos) {
        // The checks run in this order so that the footer positions are settled before posts is
        // indexed.
        if (pos == 0) return 4;
        if (pos == threadData.posts.size() + 1) return 3;
        if (threadData.posts.get(pos - 1).first != 0) return 1;
        return 2;
    }

    /**
     * The footers get fixed negative ids. Post rows use their pid, so each row's id stays the same
     * while rows are inserted around it.
     */
    @Override
    public long getItemId(int pos) {
        if (pos == 0) return -1;
        if (pos == threadData.posts.size() + 1) return -2;
        return threadData.posts.get(pos - 1).pid;
    }

    /**
     * Rows of type 3 and 4 share one footer layout and differ only in the state used at bind time.
     * An unknown type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = new ThreadHeaderViewHolder(inflater.inflate(R.layout.thread_header, parent, false));
                break;
            case 2:
                viewHolder = new ReplyViewHolder(inflater.inflate(R.layout.thread_reply, parent, false));
                break;
            case 3:
            case 4:
                viewHolder = new FooterViewHolder(inflater.inflate(R.layout.post_footer, parent, false));
                break;
        }
        return viewHolder;
    }

    /**
     * Rebuilds every listener on each bind. The anonymous classes capture the current post and
     * holder, so a recycled view never acts on a post it showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        switch (holder.getItemViewType()) {
            case 1: {
                final ViewThreadVar.ForumPost post = getPost(pos);
                final ThreadHeaderViewHolder headerHolder = (ThreadHeaderViewHolder) holder;
                // The avatar and nickname come from the thread's author fields; the group icon and
                // timestamp come from the post itself.
                String avatarUri = AvatarUrls.getAvatarUrl(threadData.thread.authorid, "middle");
                headerHolder.avatarImage.setImageURI(Uri.parse(avatarUri));
                headerHolder.nicknameText.setText(threadData.thread.author);
                // Looks up a drawable named "group" plus the group id, for example group3 for
                // groupid 3. getIdentifier returns 0 when no such resource exists, and the icon is
                // then hidden.
                int groupIconId = context.getResources().getIdentifier(String.format("group%d", post.groupid), "drawable",
                        context.getPackageName());
                if (groupIconId > 0) {
                    headerHolder.groupIcon.setImageResource(groupIconId);
                    headerHolder.groupIcon.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.groupIcon.setVisibility(View.GONE);
                }
                headerHolder.ruanmeiIcon.setVisibility(post.vcat_id == 1 ? View.VISIBLE : View.GONE);

                // Tapping your own avatar or name does nothing; any other author opens their
                // profile.
                View.OnClickListener visitUserClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (threadData.thread.authorid != LoginManager.getInstance().getUid()) {
                            UserCenterActivity.start(context, threadData.thread.authorid);
                        }
                    }
                };
                headerHolder.avatarImage.setOnClickListener(visitUserClickListener);
                headerHolder.nicknameText.setOnClickListener(visitUserClickListener);
                // dbdateline is in seconds. Multiplying by the long 1000L gives milliseconds
                // without int overflow: 1500000000 * 1000 would overflow an int.
                headerHolder.timeText.setText(RelativeTimeFormatter.formatTime(post.dbdateline * 1000L));
                headerHolder.viewsText.setText(context.getString(R.string.thread_views, threadData.thread.views));
                headerHolder.repliesText.setText(context.getString(R.string.thread_replies, threadData.thread.replies));
                // buildSubjectSpan puts flag icons in front of the title text.
                headerHolder.titleText.setText(buildSubjectSpan(threadData.thread.subject,
                        threadData.thread.threadicon));

                // Font size, line spacing and paragraph spacing all scale with the user's font
                // setting. For example, a 45 px base size at scale 1.2 becomes 54 px. The spacing
                // values are cast to int, so any fraction is dropped.
                final float fontScale = AppSettings.getFontScale();
                float fontSize = context.getResources().getDimensionPixelSize(R.dimen.thread_content) * fontScale;
                final int lineSpacingExtra = (int) (context.getResources().getDimensionPixelSize(R.dimen.thread_content_line_spacing_add) * fontScale);
                final int paragraphSpacing = (int) (context.getResources().getDimensionPixelSize(R.dimen.thread_content_paragraph_margin) * fontScale);

                // A long press opens a menu with a single Copy entry, so index 0 is the only item
                // handled. It copies the rendered text of the content view.
                headerHolder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        String[] menuItems = new String[]{context.getString(R.string.thread_popup_menu_copy)};
                        new MenuPopup(context, menuItems, new MenuPopup.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int pos) {
                                if (pos == 0) {
                                    ClipboardUtil.copyToClipboard(context, headerHolder.contentView.getText());
                                    Toast.makeText(context, context.getString(R.string.copy_success),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, null).show();
                        return true;
                    }
                });
                // The text size is set before setContent, so the content is laid out at the scaled
                // size.
                headerHolder.contentView.setContentTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // The BBCode body is rendered with the attachments keyed by id, so [attach] tags
                // in the message can be matched to their image entries.
                headerHolder.contentView.setContent(buildMessageText(post), buildAttachmentMap(post.attachments),
                        threadContentWidth, contentImageSize, lineSpacingExtra, paragraphSpacing,
                        context.getResources().getColor(R.color.background),
                        R.drawable.video_play, R.drawable.yinyong1, R.drawable.yinyong2,
                        AppSettings.getImageMode(), new BBCodeAttachments.ImageClickListener() {
                    @Override
                    public void onImageClick(String url, String thumbnailUrl) {
                        // Lets UrlRouter open the image with the full list of images in this post.
                        // If it returns false, the URL opens in the in-app web screen instead.
                        if (!UrlRouter.handleUrl(context, headerHolder.contentView.getImageUrls(), url)) {
                            WebActivity.start(context, url, null);
                        }
                    }
                });

                // The selected state also means "already liked": it shows the like count instead
                // of the Like label. It is set for the thread's own author too, whose button is
                // also made unclickable below.
                if (threadData.thread.is_recommend == 1 || threadData.thread.authorid == LoginManager.getInstance().getUid()) {
                    headerHolder.likesText.setSelected(true);
                    headerHolder.likesText.setText(String.valueOf(threadData.thread.recommend_add));
                } else {
                    headerHolder.likesText.setSelected(false);
                    headerHolder.likesText.setText(R.string.thread_button_like);
                }
                // Guests are sent to login first. Otherwise a like request is sent only for
                // someone else's thread that is not yet selected. The click does not change the
                // button; it changes only when the data is updated and the row is rebound, for
                // example through markRecommended.
                headerHolder.likesText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!LoginManager.getInstance().isLoggedIn()) {
                            context.startActivity(LoginIntents.createLoginIntent(context));
                        } else if (threadData.thread.authorid != LoginManager.getInstance().getUid()
                                && !headerHolder.likesText.isSelected()) {
                            // A pid of 0 targets the thread itself, matching how markRecommended
                            // treats pid 0.
                            ForumApi.recommendPost(post.tid, 0);
                        }
                    }
                });
                // Unclickable for the author's own thread, so the listener above never runs for
                // them.
                headerHolder.likesText.setClickable(threadData.thread.authorid != LoginManager.getInstance().getUid());

                headerHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadCommentActivity.start(context, threadData.thread, post, 0);
                    }
                });

                headerHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isOwn tells the menu whether edit actions apply. Edit and report both
                        // act on this post's tid and pid.
                        boolean isOwn = post.authorid == LoginManager.getInstance().getUid();
                        new ThreadMoreMenu(context, isOwn, new ThreadMoreMenu.MoreMenuListener() {
                            @Override
                            public void onEdit() {
                                ComposeThreadActivity.startForEdit(context, post.tid, post.pid);
                            }

                            @Override
                            public void onReport() {
                                ReportPopupMenu reportPopupMenu = ReportPopupMenu.newInstance();
                                reportPopupMenu.setListener(new ReportPopupMenu.OnReportListener() {
                                    @Override
                                    public void onReport(String reason) {
                                        ForumApi.reportThread(threadData.thread.forum_fid, post.pid, post.tid, "post", reason);
                                    }
                                });
                                // Throws ClassCastException if the adapter was built with a
                                // Context that is not a FragmentActivity.
                                reportPopupMenu.showInActivity((FragmentActivity) context);
                            }
                        }, null).show(headerHolder.moreButton);
                    }
                });

                // The summary gets the thread author id together with the post, so it can show
                // comments under the post.
                headerHolder.commentSummary.bind(threadData.thread.authorid, post);
                headerHolder.commentSummary.setOnClickListener(new ThreadCommentSummaryView.CommentSummaryListener() {
                    @Override
                    public void onUserClick(int authorId) {
                        if (authorId != LoginManager.getInstance().getUid()) {
                            UserCenterActivity.start(context, authorId);
                        }
                    }

                    @Override
                    public void onCommentClick(final ViewThreadVar.ForumComment comment) {
                        // Tapping a comment written by the current user does nothing; other
                        // comments open the comment screen focused on that comment's id, and
                        // "more" opens it with id 0.
                        if (comment.authorid != LoginManager.getInstance().getUid()) {
                            ThreadCommentActivity.start(context, threadData.thread, post, comment.id);
                        }
                    }

                    @Override
                    public void onMoreClick() {
                        ThreadCommentActivity.start(context, threadData.thread, post, 0);
                    }
                });

                break;
            }

            // Same wiring as the opening post, but identity fields come from the post itself,
            // content uses the narrower reply width, and a plain tap on the content opens its
            // comments.
            case 2: {
                final int opAuthorId = threadData.thread.authorid;
                final ViewThreadVar.ForumPost post = getPost(pos);
                final ReplyViewHolder replyHolder = (ReplyViewHolder) holder;
                String avatarUri = AvatarUrls.getAvatarUrl(post.authorid, "middle");
                replyHolder.avatarImage.setImageURI(Uri.parse(avatarUri));
                replyHolder.nicknameText.setText(post.author);

                View.OnClickListener visitClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post.authorid != LoginManager.getInstance().getUid()) {
                            UserCenterActivity.start(context, post.authorid);
                        }
                    }
                };
                replyHolder.avatarImage.setOnClickListener(visitClickListener);
                replyHolder.nicknameText.setOnClickListener(visitClickListener);
                // The badge marks replies written by the thread's original author.
                replyHolder.authorBadge.setVisibility(post.authorid == opAuthorId ? View.VISIBLE : View.GONE);
                int groupIconId = context.getResources().getIdentifier(String.format("group%d", post.groupid), "drawable",
                        context.getPackageName());
                if (groupIconId > 0) {
                    replyHolder.groupIcon.setImageResource(groupIconId);
                    replyHolder.groupIcon.setVisibility(View.VISIBLE);
                } else {
                    replyHolder.groupIcon.setVisibility(View.GONE);
                }
                replyHolder.ruanmeiIcon.setVisibility(post.vcat_id == 1 ? View.VISIBLE : View.GONE);
                // The floor number comes before the relative time, for example "5 " followed by
                // the formatted time.
                replyHolder.timeText.setText("" + post.number + " " + RelativeTimeFormatter.formatTime(post.dbdateline * 1000L));

                final float fontScale = AppSettings.getFontScale();
                float fontSize = context.getResources().getDimensionPixelSize(R.dimen.thread_content) * fontScale;
                final int lineSpacingExtra = (int) (context.getResources().getDimensionPixelSize(R.dimen.thread_content_line_spacing_add) * fontScale);
                final int paragraphSpacing = (int) (context.getResources().getDimensionPixelSize(R.dimen.thread_content_paragraph_margin) * fontScale);

                // Only reply content opens the comment screen on a plain tap; opening-post content
                // reacts only to long presses and image taps.
                replyHolder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadCommentActivity.start(context, threadData.thread, post, 0);
                    }
                });
                replyHolder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        String[] menuItems = new String[]{context.getString(R.string.thread_popup_menu_copy)};
                        new MenuPopup(context, menuItems, new MenuPopup.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int pos) {
                                if (pos == 0) {
                                    ClipboardUtil.copyToClipboard(context, replyHolder.contentView.getText());
                                    Toast.makeText(context, context.getString(R.string.copy_success),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, null).show();
                        return true;
                    }
                });
                replyHolder.contentView.setContentTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // Uses replyContentWidth so that images fit the indented reply column.
                replyHolder.contentView.setContent(buildMessageText(post), buildAttachmentMap(post.attachments),
                        replyContentWidth, contentImageSize, lineSpacingExtra, paragraphSpacing,
                        context.getResources().getColor(R.color.background),
                        R.drawable.video_play, R.drawable.yinyong1, R.drawable.yinyong2,
                        AppSettings.getImageMode(), new BBCodeAttachments.ImageClickListener() {
                    @Override
                    public void onImageClick(String url, String thumbnailUrl) {
                        if (!UrlRouter.handleUrl(context, replyHolder.contentView.getImageUrls(), url)) {
                            WebActivity.start(context, url, null);
                        }
                    }
                });

                replyHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThreadCommentActivity.start(context, threadData.thread, post, 0);
                    }
                });

                // Same rule as the thread like button, but based on this post's recommend flag and
                // support count.
                if (post.is_recommend == 1 || post.authorid == LoginManager.getInstance().getUid()) {
                    replyHolder.likeButton.setSelected(true);
                    replyHolder.likeButton.setText(String.valueOf(post.support));
                } else {
                    replyHolder.likeButton.setSelected(false);
                    replyHolder.likeButton.setText(R.string.thread_button_like);
                }
                replyHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!LoginManager.getInstance().isLoggedIn()) {
                            context.startActivity(LoginIntents.createLoginIntent(context));
                        } else if (post.authorid != LoginManager.getInstance().getUid()
                                && !replyHolder.likeButton.isSelected()) {
                            // Sends both ids so that this reply, not the thread, is recommended.
                            ForumApi.recommendPost(post.tid, post.pid);
                        }
                    }
                });
                // Own replies cannot be liked, so the button is disabled for them.
                replyHolder.likeButton.setClickable(post.authorid != LoginManager.getInstance().getUid());

                replyHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isOwn = post.authorid == LoginManager.getInstance().getUid();
                        new ThreadMoreMenu(context, isOwn, new ThreadMoreMenu.MoreMenuListener() {
                            @Override
                            public void onEdit() {
                                ComposeThreadActivity.startForEdit(context, post.tid, post.pid);
                            }

                            @Override
                            public void onReport() {
                                ReportPopupMenu reportPopupMenu = ReportPopupMenu.newInstance();
                                reportPopupMenu.setListener(new ReportPopupMenu.OnReportListener() {
                                    @Override
                                    public void onReport(String reason) {
                                        ForumApi.reportThread(threadData.thread.forum_fid, post.pid, post.tid, "post", reason);
                                    }
                                });
                                // Same FragmentActivity requirement as for the opening post.
                                reportPopupMenu.showInActivity((FragmentActivity) context);
                            }
                        }, null).show(replyHolder.moreButton);
                    }
                });

                replyHolder.commentSummary.bind(threadData.thread.authorid, post);
                replyHolder.commentSummary.setOnClickListener(new ThreadCommentSummaryView.CommentSummaryListener() {
                    @Override
                    public void onUserClick(int authorId) {
                        if (authorId != LoginManager.getInstance().getUid()) {
                            UserCenterActivity.start(context, authorId);
                        }
                    }

                    @Override
                    public void onCommentClick(ViewThreadVar.ForumComment comment) {
                        // Same rule as for the opening post: the user's own comments are not
                        // opened from the summary.
                        if (comment.authorid != LoginManager.getInstance().getUid()) {
                            ThreadCommentActivity.start(context, threadData.thread, post, comment.id);
                        }
                    }

                    @Override
                    public void onMoreClick() {
                        ThreadCommentActivity.start(context, threadData.thread, post, 0);
                    }
                });

                break;
            }
            // The bottom footer reads the fields at bind time, so it shows whatever
            // setBottomFooter last stored.
            case 3: {
                final FooterViewHolder footerHolder = (FooterViewHolder) holder;
                footerHolder.progressBar.setVisibility(bottomFooterProgressVisible ? View.VISIBLE : View.GONE);
                footerHolder.footerText.setText(bottomFooterText);
                footerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The wrapper listener is always set, and it skips the call when no
                        // listener has been given, so a tap on a footer without a listener does
                        // nothing.
                        if (bottomFooterClickListener != null) {
                            bottomFooterClickListener.onClick(v);
                        }
                    }
                });
                break;
            }

            // Row 0 can be collapsed, so its height is changed here as well as its text and
            // progress.
            case 4: {
                final FooterViewHolder footerHolder = (FooterViewHolder) holder;
                // WRAP_CONTENT lets the footer take its natural height; 0 hides it while keeping
                // position 0 occupied.
                int height = topFooterFullHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                // requestLayout is called only when the height actually changes, which avoids a
                // layout pass on every rebind.
                if (footerHolder.itemView.getLayoutParams().height != height) {
                    footerHolder.itemView.getLayoutParams().height = height;
                    footerHolder.itemView.requestLayout();
                }
                footerHolder.progressBar.setVisibility(topFooterProgressVisible ? View.VISIBLE : View.GONE);
                footerHolder.footerText.setText(topFooterText);
                // Reads topFooterClickListener at click time, so a listener replaced by
                // setTopFooter takes effect after the rebind that setTopFooter triggers.
                footerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (topFooterClickListener != null) {
                            topFooterClickListener.onClick(v);
                        }
                    }
                });
                break;
            }
        }
    }

    // Prefixes the subject with an icon for each flag set in iconFlags
    private Spannable buildSubjectSpan(String subject, int iconFlags) {
        // The icon bits are checked in a fixed order (1, 2, 4, 8) and bits above 8 are ignored.
        // Each set bit adds one space covered by an icon span, then two plain spaces as a gap. For
        // example, iconFlags 5 gives icons for bits 1 and 4: six characters and then the subject.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if ((iconFlags & 1) != 0) {
            int start = builder.length();
            builder.append(" ");
            // EXCLUSIVE_EXCLUSIVE keeps the icon on exactly the one placeholder space, so text
            // added next to it is never drawn as part of the icon.
            builder.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_zding), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("  ");
        }
        if ((iconFlags & 2) != 0) {
            int start = builder.length();
            builder.append(" ");
            builder.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_hot), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("  ");
        }
        if ((iconFlags & 4) != 0) {
            int start = builder.length();
            builder.append(" ");
            builder.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_jiang), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("  ");
        }
        if ((iconFlags & 8) != 0) {
            int start = builder.length();
            builder.append(" ");
            builder.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_jing), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("  ");
        }
        builder.append(subject);
        return builder;
    }

    /**
     * Adds an [attach] tag for each listed image id so that those images appear at the end of the
     * body. For example, message "hi" with imagelist [12, null, 34] becomes
     * "hi\n[attach]12[/attach]\n[attach]34[/attach]". Null ids are skipped, and an empty or null
     * list returns the message unchanged.
     */
    private String buildMessageText(ViewThreadVar.ForumPost post) {
        String message = post.message;
        if (post.imagelist != null && post.imagelist.size() > 0) {
            for (Integer aid : post.imagelist) {
                message = aid != null ? message + "\n[attach]" + aid + "[/attach]" : message;
            }
        }
        return message;
    }

    /**
     * Builds a map from attachment id to display data for BBCodeView. A null list gives an empty
     * map. If two attachments share an id, the later one replaces the earlier one.
     */
    private HashMap<String, BBCodeAttachments.AttachmentImage> buildAttachmentMap(ArrayList<ViewThreadVar.ForumAttachment> attachments) {
        HashMap<String, BBCodeAttachments.AttachmentImage> attachmentImageMap = new HashMap<String,
                BBCodeAttachments.AttachmentImage>();
        if (attachments != null) {
            for (ViewThreadVar.ForumAttachment attachment : attachments) {
                BBCodeAttachments.AttachmentImage image = new BBCodeAttachments.AttachmentImage();
                image.id = attachment.aid;
                String url = attachment.url + attachment.attachment;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = ApiConfig.imageBaseUrl + url;
                }
                // The absolute URL is then passed through AppSettings.resolveImageUrl before it is
                // stored.
                image.url = AppSettings.resolveImageUrl(url);
                image.width = attachment.width;
                image.height = attachment.height;
                // Keyed by the same id used in [attach] tags, which lets the tags from
                // buildMessageText find these entries.
                attachmentImageMap.put(image.id, image);
            }
        }
        return attachmentImageMap;
    }

    /**
     * Two footer rows plus one per post, so an empty posts list still shows both footers.
     */
    @Override
    public int getItemCount() {
        return 2 + threadData.posts.size();
    }

    /**
     * Holds the views of the opening-post layout, looked up once when the holder is created and
     * reused on every bind.
     */
    public static class ThreadHeaderViewHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView avatarImage;
        public final TextView nicknameText;
        public final ImageView groupIcon;
        public final ImageView ruanmeiIcon;
        public final TextView timeText;
        public final TextView viewsText;
        public final TextView repliesText;
        public final TextView titleText;
        public final BBCodeView contentView;
        public final TextView likesText;
        public final TextView commentButton;
        public final ImageView moreButton;
        public final ThreadCommentSummaryView commentSummary;

        public ThreadHeaderViewHolder(View itemView) {
            super(itemView);
            avatarImage = (SimpleDraweeView) itemView.findViewById(R.id.post_icon);
            nicknameText = (TextView) itemView.findViewById(R.id.post_nickname);
            groupIcon = (ImageView) itemView.findViewById(R.id.post_group);
            ruanmeiIcon = (ImageView) itemView.findViewById(R.id.post_ruanmei);
            timeText = (TextView) itemView.findViewById(R.id.post_time);
            viewsText = (TextView) itemView.findViewById(R.id.post_views);
            repliesText = (TextView) itemView.findViewById(R.id.post_comments);
            titleText = (TextView) itemView.findViewById(R.id.post_title);
            contentView = (BBCodeView) itemView.findViewById(R.id.post_content);
            likesText = (TextView) itemView.findViewById(R.id.post_likes);
            commentButton = (TextView) itemView.findViewById(R.id.post_button_comment);
            moreButton = (ImageView) itemView.findViewById(R.id.post_button_more);
            commentSummary = (ThreadCommentSummaryView) itemView.findViewById(R.id.post_comment_summary);
        }
    }

    /**
     * Holds the reply layout's views. It has an author badge but no title, views or replies
     * fields.
     */
    public static class ReplyViewHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView avatarImage;
        public final TextView nicknameText;
        public final ImageView authorBadge;
        public final ImageView groupIcon;
        public final ImageView ruanmeiIcon;
        public final TextView timeText;
        public final BBCodeView contentView;
        public final TextView commentButton;
        public final TextView likeButton;
        public final ImageView moreButton;
        public final ThreadCommentSummaryView commentSummary;

        public ReplyViewHolder(View itemView) {
            super(itemView);
            avatarImage = (SimpleDraweeView) itemView.findViewById(R.id.post_icon);
            nicknameText = (TextView) itemView.findViewById(R.id.post_nickname);
            authorBadge = (ImageView) itemView.findViewById(R.id.post_author);
            groupIcon = (ImageView) itemView.findViewById(R.id.post_group);
            ruanmeiIcon = (ImageView) itemView.findViewById(R.id.post_ruanmei);
            timeText = (TextView) itemView.findViewById(R.id.post_time);
            contentView = (BBCodeView) itemView.findViewById(R.id.post_content);
            commentButton = (TextView) itemView.findViewById(R.id.post_button_comment);
            likeButton = (TextView) itemView.findViewById(R.id.post_button_like);
            moreButton = (ImageView) itemView.findViewById(R.id.post_button_more);
            commentSummary = (ThreadCommentSummaryView) itemView.findViewById(R.id.post_comment_summary);
        }
    }

    /**
     * Shared by the top and bottom footer rows. Only the progress bar and the text change between
     * binds.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;
        public final TextView footerText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.post_footer_progressbar);
            footerText = (TextView) itemView.findViewById(R.id.post_footer_text);
        }
    }

    /**
     * The single data source for the adapter. The thread must be set, and posts must be non-null
     * before the list is shown, since the item count and view types read posts.size().
     */
    public static class ThreadData {
        public ViewThreadVar.ForumThread thread;
        /**
         * Expected to hold the opening post, when present, at index 0, where markRecommended looks
         * for it.
         */
        public ArrayList<ViewThreadVar.ForumPost> posts;
    }
}
