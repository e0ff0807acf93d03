/*
 * Adapter that shows one post and its comments in a single RecyclerView. getItemViewType,
 * getItemId and getItemCount all derive positions from the shared comments list. onBindViewHolder
 * fills the header from the thread and post objects, builds each comment as one spannable line,
 * and draws the footer from the state that setFooter stored. Actions leave through
 * ThreadActionListener for replies, through ForumApi for recommend and report, and through started
 * activities. addRecommend changes the like state on the thread or post object and rebinds the
 * header. Because positions follow the live list, a change to comments needs a notify call before
 * the rows match again.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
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
import com.duowan.bbs.activity.ThreadMoreMenu;
import com.duowan.bbs.activity.UserCenterActivity;
import com.duowan.bbs.activity.WebActivity;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.bbs.comm.ViewThreadVar;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.ClipboardUtil;
import com.duowan.bbs.util.DisplayUtil;
import com.duowan.bbs.util.RelativeTimeFormatter;
import com.duowan.bbs.util.UrlRouter;
import com.duowan.bbs.util.bbcode.BBCodeAttachments;
import com.duowan.bbs.util.bbcode.BBCodeView;
import com.duowan.bbs.widget.AuthorBadgeSpan;
import com.duowan.bbs.widget.TouchableTextView;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single list for one post: position 0 is the post header, positions 1..n are the comments, and
 * the last position is the footer. For example, 3 comments give header 0, comments 1 to 3 and
 * footer 4.
 */
public class ThreadCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header views; the thread_comment_header layout must supply every id looked up here.
     */
    public static class PostHeaderHolder extends RecyclerView.ViewHolder {
        public final SimpleDraweeView avatarView;
        public final TextView nicknameView;
        public final ImageView authorBadgeView;
        public final ImageView groupIconView;
        public final ImageView ruanmeiIconView;
        public final TextView timeView;
        public final BBCodeView contentView;
        public final TextView commentButton;
        public final TextView likeButton;
        public final ImageView moreButton;

        public PostHeaderHolder(View v) {
            super(v);
            avatarView = (SimpleDraweeView) v.findViewById(R.id.post_icon);
            nicknameView = (TextView) v.findViewById(R.id.post_nickname);
            authorBadgeView = (ImageView) v.findViewById(R.id.post_author);
            groupIconView = (ImageView) v.findViewById(R.id.post_group);
            ruanmeiIconView = (ImageView) v.findViewById(R.id.post_ruanmei);
            timeView = (TextView) v.findViewById(R.id.post_time);
            contentView = (BBCodeView) v.findViewById(R.id.post_content);
            commentButton = (TextView) v.findViewById(R.id.post_button_comment);
            likeButton = (TextView) v.findViewById(R.id.post_button_like);
            moreButton = (ImageView) v.findViewById(R.id.post_button_more);
        }
    }

    /**
     * A comment row is a single TouchableTextView whose whole text bindComment builds.
     */
    public static class CommentHolder extends RecyclerView.ViewHolder {
        public final TouchableTextView commentText;

        public CommentHolder(View v) {
            super(v);
            commentText = (TouchableTextView) v.findViewById(R.id.thread_comment_item_text);
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder {
        public final ProgressBar progressBar;
        public final TextView footerText;

        public FooterHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.thread_comment_footer_progressbar);
            footerText = (TextView) v.findViewById(R.id.thread_comment_footer_text);
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * thread gives the starter's uid for author badges and, for the first post, the like state;
     * post is the one drawn in the header.
     */
    private final ViewThreadVar.ForumThread thread;
    private final ViewThreadVar.ForumPost post;
    private final ArrayList<ViewThreadVar.ForumComment> comments;
    /**
     * Starts true, so the footer shows progress until setFooter is first called; footerText starts
     * null.
     */
    private boolean footerVisible = true;
    private String footerText;
    /**
     * Width in pixels given to the BBCode view for laying out content: the screen width less
     * DisplayUtil.dpToPx(78).
     */
    private final int contentWidth;
    /**
     * Pixel size from a dimension resource, passed to the BBCode view together with the content.
     */
    private final int imageScaleSize;
    /**
     * May be null; every use checks it first.
     */
    private ThreadActionListener actionListener;
    /**
     * Null until setFooter; the footer's own click handler reads it on every tap.
     */
    private View.OnClickListener footerClickListener;

    /**
     * commentId is 0 when the click comes from the post itself, and the comment's id when it comes
     * from a comment row.
     */
    public interface ThreadActionListener {
        /**
         * uid and username are those of the author of the tapped post or comment.
         */
        void onAuthorClick(int commentId, int uid, String username);
    }

    /**
     * thread and post are kept by reference, so changes made by addRecommend appear when the
     * header is rebound.
     */
    public ThreadCommentAdapter(Context context, ViewThreadVar.ForumThread thread, ViewThreadVar.ForumPost post,
                              ArrayList<ViewThreadVar.ForumComment> comments, ThreadActionListener actionListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.thread = thread;
        this.post = post;
        // The list is kept by reference, so item count and positions always follow its current
        // size.
        this.comments = comments;
        this.contentWidth = this.context.getResources().getDisplayMetrics().widthPixels -
                DisplayUtil.dpToPx(this.context, 78.0F);
        // Read once here in pixels, like contentWidth, rather than on each bind.
        this.imageScaleSize = this.context.getResources().getDimensionPixelSize(R.dimen.thread_content_image_scale_size);
        this.actionListener = actionListener;
    }

    // 1 for post header, 2 for comment, 3 for footer
    @Override
    public int getItemViewType(int position) {
        // The footer test comes first, so with no comments position 1 is the footer and no comment
        // row exists.
        if (position >= comments.size() + 1) {
            return 3;
        } else if (position == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public long getItemId(int position) {
        // Fixed ids for the footer (-1) and header (-2). Comment rows use their own id, so ids
        // stay distinct only while no comment id is -1 or -2.
        if (position >= comments.size() + 1) {
            return -1;
        }
        if (position == 0) {
            return -2;
        } else {
            // RecyclerView reads these ids only when stable ids are enabled on the adapter.
            return comments.get(position - 1).id;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type other than 1 to 3, and getItemViewType only returns those.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new PostHeaderHolder(inflater.inflate(R.layout.thread_comment_header, parent, false));
                break;
            case 2:
                holder = new CommentHolder(inflater.inflate(R.layout.thread_comment_item, parent, false));
                break;
            case 3:
                holder = new FooterHolder(inflater.inflate(R.layout.thread_comment_footer, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type, set from getItemViewType when RecyclerView created
        // the holder.
        switch (holder.getItemViewType()) {
            case 1:
                final PostHeaderHolder postHolder = (PostHeaderHolder) holder;
                // The avatar URL is always built from authorid, at middle size.
                String avatarUrl = AvatarUrls.getAvatarUrl(post.authorid, "middle");
                postHolder.avatarView.setImageURI(Uri.parse(avatarUrl));
                postHolder.nicknameView.setText(post.author);
                View.OnClickListener avatarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping your own avatar or name does nothing. Any other author opens the
                        // user center.
                        if (post.authorid != LoginManager.getInstance().getUid()) {
                            UserCenterActivity.start(context, post.authorid);
                        }
                    }
                };
                postHolder.avatarView.setOnClickListener(avatarClickListener);
                postHolder.nicknameView.setOnClickListener(avatarClickListener);

                // The badge shows only when this post's author also started the thread.
                postHolder.authorBadgeView.setVisibility(post.authorid == thread.authorid ? View.VISIBLE : View.GONE);
                // The drawable is looked up by name, so groupid 5 looks for "group5".
                // getIdentifier returns 0 when there is no such drawable, and the icon is then
                // hidden.
                int groupIcon = context.getResources().getIdentifier(String.format("group%d", post.groupid), "drawable", context.getPackageName());
                if (groupIcon > 0) {
                    postHolder.groupIconView.setImageResource(groupIcon);
                    postHolder.groupIconView.setVisibility(View.VISIBLE);
                } else {
                    postHolder.groupIconView.setVisibility(View.GONE);
                }
                // Only vcat_id 1 shows this icon; any other value hides it.
                postHolder.ruanmeiIconView.setVisibility(post.vcat_id == 1 ? View.VISIBLE : View.GONE);

                // dbdateline is in seconds. Multiplying by 1000L as a long avoids int overflow:
                // 1,500,000,000 × 1000 is far past the int range.
                postHolder.timeView.setText(post.number + " " + RelativeTimeFormatter.formatTime(post.dbdateline * 1000L));

                // One user font scale multiplies text size, line spacing and paragraph margin.
                // With scale 1.2, a 40px size becomes 48.0px. Spacing and margin are truncated to
                // int.
                float fontScale = AppSettings.getFontScale();
                float contentTextSize = context.getResources().getDimensionPixelSize(R.dimen.thread_content) * fontScale;
                int contentLineSpacingAdd =
                        (int) (context.getResources().getDimensionPixelSize(R.dimen.thread_content_line_spacing_add) * fontScale);
                int contentParagraphMargin = (int)
                        (context.getResources().getDimensionPixelSize(R.dimen.thread_content_paragraph_margin) * fontScale);
                // Tapping the content acts like replying to the post author, with commentId 0.
                postHolder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onAuthorClick(0, post.authorid, post.author);
                        }
                    }
                });
                postHolder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // One-item menu that copies the rendered text. Returning true keeps the
                        // long press from also firing the click.
                        new MenuPopup(context, new String[]{context.getString(R.string.thread_popup_menu_copy)},
                                new MenuPopup.OnMenuItemClickListener() {
                                    @Override
                                    public void onMenuItemClick(int position) {
                                        ClipboardUtil.copyToClipboard(context, postHolder.contentView.getText());
                                        Toast.makeText(context, context.getString(R.string.copy_success),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }, null).show();
                        return true;
                    }
                });

                // contentTextSize is already in pixels and already scaled.
                postHolder.contentView.setContentTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
                // The message carries extra [attach] tags from buildMessage, and the map resolves
                // each tag's aid to an image.
                postHolder.contentView.setContent(buildMessage(post),
                        buildAttachmentMap(post.attachments),
                        contentWidth,
                        imageScaleSize,
                        contentLineSpacingAdd,
                        contentParagraphMargin,
                        context.getResources().getColor(R.color.background), R.drawable.video_play,
                        R.drawable.yinyong1, R.drawable.yinyong2,
                        AppSettings.getImageMode(), new BBCodeAttachments.ImageClickListener() {
                            @Override
                            public void onImageClick(String url, String thumbnailUrl) {
                                // The router gets the first chance at the URL. Only when it does
                                // not handle the URL is the web page opened.
                                if (!UrlRouter.handleUrl(context, postHolder.contentView.getImageUrls(), url)) {
                                    WebActivity.start(context, url, null);
                                }
                            }
                        });

                // The comment button reports the same reply-to-post action as tapping the content.
                postHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onAuthorClick(0, post.authorid, post.author);
                        }
                    }
                });
                // For the first post (first == 1) the like state and count come from the thread.
                // Otherwise they come from the post. Your own post always shows as selected with
                // its count.
                if (post.first == 1) {
                    if (thread.is_recommend == 1 || thread.authorid == LoginManager.getInstance().getUid()) {
                        // The selected state gives the liked look and is also what the like click
                        // handler reads to block a second recommend.
                        postHolder.likeButton.setSelected(true);
                        postHolder.likeButton.setText(String.valueOf(thread.recommend_add));
                    } else {
                        postHolder.likeButton.setSelected(false);
                        postHolder.likeButton.setText(R.string.thread_button_like);
                    }
                } else {
                    if (post.is_recommend == 1 || post.authorid == LoginManager.getInstance().getUid()) {
                        postHolder.likeButton.setSelected(true);
                        postHolder.likeButton.setText(String.valueOf(post.support));
                    } else {
                        postHolder.likeButton.setSelected(false);
                        postHolder.likeButton.setText(R.string.thread_button_like);
                    }
                }
                postHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A logged-out user is sent to login. A logged-in user sends a recommend
                        // only for someone else's post not yet selected. The first post sends pid
                        // 0. The counts are not changed here.
                        if (!LoginManager.getInstance().isLoggedIn()) {
                            context.startActivity(LoginIntents.createLoginIntent(context));
                        } else if (post.authorid != LoginManager.getInstance().getUid() && !postHolder.likeButton.isSelected()) {
                            // isSelected reflects the last bind, so once addRecommend rebinds the
                            // header as selected, later taps send nothing.
                            ForumApi.recommendPost(post.tid, post.first == 1 ? 0 : post.pid);
                        }
                    }
                });
                // Must come after setOnClickListener, because setting a click listener makes the
                // view clickable again.
                if (post.authorid == LoginManager.getInstance().getUid()) {
                    postHolder.likeButton.setClickable(false);
                } else {
                    postHolder.likeButton.setClickable(true);
                }

                postHolder.moreButton.setVisibility(View.GONE);
                postHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Edit is offered only when the current user wrote the post.
                        boolean editable = post.authorid == LoginManager.getInstance().getUid();
                        new ThreadMoreMenu(context, editable, new ThreadMoreMenu.MoreMenuListener() {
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
                                        // Sent only when the popup hands back a reason; the result
                                        // is not handled here.
                                        ForumApi.reportThread(thread.forum_fid, post.pid, post.tid,
                                                "post", reason);
                                    }
                                });
                                // The context must be a FragmentActivity, or this cast throws
                                // ClassCastException.
                                reportPopupMenu.showInActivity((FragmentActivity) context);
                            }
                        }, null).show(postHolder.moreButton);
                    }
                });

                break;
            case 2:
                // Comment positions are offset by one for the header row.
                ViewThreadVar.ForumComment comment = comments.get(position - 1);
                CommentHolder commentHolder = (CommentHolder) holder;
                int paddingH = context.getResources().getDimensionPixelSize(R.dimen.thread_comment_item_padding);
                int paddingBottom =
                        context.getResources().getDimensionPixelSize(R.dimen.thread_comment_item_padding_bottom);
                // The first comment gets top padding equal to the horizontal padding. The last
                // comment's bottom padding is also the horizontal padding; other comments use the
                // item bottom padding. With a single comment, both rules apply.
                int paddingTop = (position - 1) == 0 ? paddingH : 0;
                // With 3 comments, position 3 (index 2) gets paddingH at the bottom, positions 1
                // and 2 keep the item bottom padding, and only position 1 gets top padding.
                paddingBottom = (position - 1) == (comments.size() - 1) ? paddingH : paddingBottom;
                // All four sides are set on every bind, because a reused holder may have been the
                // first or last comment before.
                commentHolder.itemView.setPadding(paddingH, paddingTop, paddingH, paddingBottom);
                bindComment(comment, commentHolder.commentText);
                break;
            case 3:
                FooterHolder footerHolder = (FooterHolder) holder;
                // Progress follows footerVisible; the text is null until the first setFooter.
                footerHolder.progressBar.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
                footerHolder.footerText.setText(footerText);
                footerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is read at click time, so a later setFooter takes effect
                        // without rebinding.
                        if (footerClickListener != null) {
                            footerClickListener.onClick(v);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Taps on a name span open that user's center, except for yourself. Taps elsewhere on the text
     * report a reply to this comment.
     */
    private void bindComment(final ViewThreadVar.ForumComment comment, TouchableTextView commentText) {
        // One listener serves both the name spans and the whole text view, and the branches tell
        // them apart by the target's type.
        final TouchableTextView.TextClickListener listener = new TouchableTextView.TextClickListener() {
            @Override
            public void onClick(Object target) {
                // Each name span carries the uid of the person it names, so both the author and
                // the replied user can be opened.
                if (target instanceof TouchableTextView.UserClickSpan) {
                    // The span data is the uid that appendAuthor stored in it.
                    int uid = (int) ((TouchableTextView.UserClickSpan) target).getData();
                    // Taps on your own name are ignored, the same rule as the header avatar.
                    if (uid != LoginManager.getInstance().getUid()) {
                        UserCenterActivity.start(context, uid);
                    }
                } else if (target instanceof TouchableTextView) {
                    if (actionListener != null) {
                        // Passes the comment's id, unlike the header, which passes 0, so the
                        // receiver knows the reply targets this comment.
                        actionListener.onAuthorClick(comment.id, comment.authorid, comment.author);
                    }
                }
            }
        };
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The text reads author name, then for a reply the reply string and the replied user's
        // name, then a colon and the comment.
        appendAuthor(sb, comment.authorid, comment.author, listener);
        // replied_uid 0 means the comment answers no one, so only the author's name is shown.
        if (comment.replied_uid != 0) {
            sb.append(context.getString(R.string.thread_reply));
            appendAuthor(sb, comment.replied_uid, comment.replied_username, listener);
        }
        sb.append(": ");
        // Newlines become spaces so each comment stays on one text run.
        sb.append(comment.comment.replace("\n", " "));
        commentText.setText(sb);
        // The same listener goes on the whole view, so taps outside the name spans still report a
        // reply.
        commentText.setOnClickListener(listener);
    }

    private void appendAuthor(SpannableStringBuilder sb, int authorId, String author,
                              TouchableTextView.TextClickListener listener) {
        // The span covers only the appended name; appending "Bob" at length 10 spans 10 to 13.
        int start = sb.length();
        sb.append(author);
        int end = sb.length();
        // Exclusive at both ends, so text appended right after the name is not pulled into the
        // clickable span.
        sb.setSpan(new TouchableTextView.UserClickSpan(authorId, listener),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // When this person also started the thread, one U+FFFC object replacement character is
        // appended and covered by an AuthorBadgeSpan that draws the author drawable, with a space
        // on each side.
        if (authorId == thread.authorid) {
            sb.append(" ");
            start = sb.length();
            sb.append("\uFFFC");
            end = sb.length();
            sb.setSpan(new AuthorBadgeSpan(context, R.drawable.author), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(" ");
        }
    }

    /**
     * Appends one [attach] tag per image id, so [12, 34] adds
     * "\n[attach]12[/attach]\n[attach]34[/attach]". Null ids are skipped. A null or empty list
     * returns the message unchanged.
     */
    private String buildMessage(ViewThreadVar.ForumPost post) {
        String message = post.message;
        if (post.imagelist != null && post.imagelist.size() > 0) {
            for (Integer aid : post.imagelist) {
                if (aid != null) {
                    message += "\n[attach]" + aid + "[/attach]";
                }
            }
        }
        return message;
    }

    /**
     * Maps aid to image. A null list gives an empty map, and a repeated aid keeps the last entry.
     */
    private HashMap<String, BBCodeAttachments.AttachmentImage> buildAttachmentMap(ArrayList<ViewThreadVar.ForumAttachment> attachments) {
        HashMap<String, BBCodeAttachments.AttachmentImage> imageMap = new HashMap<String, BBCodeAttachments.AttachmentImage>();
        if (attachments != null) {
            for (ViewThreadVar.ForumAttachment attachment : attachments) {
                BBCodeAttachments.AttachmentImage image = new BBCodeAttachments.AttachmentImage();
                image.id = attachment.aid;
                String url = attachment.url + attachment.attachment;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = ApiConfig.ATTACHMENT_BASE_URL + url;
                }
                image.url = AppSettings.resolveImageUrl(url);
                image.width = attachment.width;
                image.height = attachment.height;
                // Keyed by aid, so an [attach] tag that buildMessage wrote resolves only when its
                // number matches an attachment's aid.
                imageMap.put(image.id, image);
            }
        }
        return imageMap;
    }

    @Override
    public int getItemCount() {
        // Header plus footer are always present, so an empty comment list still gives 2 rows.
        return comments.size() + 2;
    }

    /**
     * Uses the same first == 1 rule as binding, so the header shows the new state and count. The
     * change is made on the shared thread or post object.
     */
    public void addRecommend() {
        if (post.first == 1) {
            // Sets the flag and adds one to the count, so a thread with recommend_add 4 shows 5
            // once the header is rebound.
            thread.is_recommend = 1;
            thread.recommend_add++;
        } else {
            post.is_recommend = 1;
            post.support++;
        }
        // Only the header row is rebound; position 0 is always the header.
        notifyItemChanged(0);
    }

    /**
     * Stores the state read when the footer at position comments.size() + 1 is bound.
     */
    public void setFooter(boolean visible, String text, View.OnClickListener listener) {
        footerVisible = visible;
        footerText = text;
        footerClickListener = listener;
        // The footer position comes from the list size at call time; with 5 comments this
        // refreshes position 6.
        notifyItemChanged(comments.size() + 1);
    }
}
