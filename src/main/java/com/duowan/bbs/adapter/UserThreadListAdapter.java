/*
 * Binds a user's thread items into a RecyclerView and gives each row one of four post layouts,
 * leaving view type 0 rows to BaseListAdapter. getItemViewType reads each item's attachment bits
 * and imagelist size, and onCreateViewHolder inflates the matching layout. ThreadViewHolder then
 * looks up only the views that layout carries. onBindViewHolder fills the fields every layout
 * shares, sets optional views in both branches so recycled rows start clean, and finishes with the
 * type-specific images. It uses the inherited context, inflater and position helpers, and forwards
 * taps to the ThreadClickListener given to the constructor.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.comm.GetUserThreadsVar;
import com.duowan.bbs.widget.AuthorBadgeSpan;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Adapter for a user's thread list. View type 0 is left to BaseListAdapter for its status row, and
 * types 1 to 4 each pick one post layout.
 */
public class UserThreadListAdapter extends BaseListAdapter<GetUserThreadsVar.ThreadItem> {
    /**
     * These values are also RecyclerView view types, so they must stay different from 0, which
     * getItemViewType returns for the status row.
     */
    private static final int POST_FORMAT_NORMAL = 1;
    private static final int POST_FORMAT_IMAGE = 2;
    private static final int POST_FORMAT_MULTI_IMAGE = 3;
    private static final int POST_FORMAT_VIDEO = 4;

    /**
     * Callback for row taps; the adapter passes the item object itself, not its position.
     */
    public static interface ThreadClickListener {
        public void onThreadClick(GetUserThreadsVar.ThreadItem item);
    }

    /**
     * Set only by the constructor and checked for null at each click, so a null listener makes
     * taps do nothing.
     */
    private ThreadClickListener listener;

    public UserThreadListAdapter(Context context, ThreadClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type outside 0 to 4 gives null, but getItemViewType only ever returns those
        // five values.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = super.onCreateViewHolder(parent, viewType);
                break;
            case POST_FORMAT_NORMAL:
                // The same viewType goes to the holder so it looks up only the optional views that
                // this layout carries.
                holder = new ThreadViewHolder(inflater.inflate(R.layout.post_text, parent, false), viewType);
                break;
            case POST_FORMAT_IMAGE:
                holder = new ThreadViewHolder(inflater.inflate(R.layout.post_image, parent, false), viewType);
                break;
            case POST_FORMAT_MULTI_IMAGE:
                holder = new ThreadViewHolder(inflater.inflate(R.layout.post_multi_images, parent, false), viewType);
                break;
            case POST_FORMAT_VIDEO:
                holder = new ThreadViewHolder(inflater.inflate(R.layout.post_video, parent, false), viewType);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The status row is bound by the base class. Everything below assumes a ThreadItem sits at
        // this position.
        if (getItemViewType(position) == 0) {
            super.onBindViewHolder(viewHolder, position);
            return;
        }
        final GetUserThreadsVar.ThreadItem item = getItem(position);
        // The cast holds because onCreateViewHolder creates every non-zero type as a
        // ThreadViewHolder.
        ThreadViewHolder holder = (ThreadViewHolder) viewHolder;

        holder.itemView.setTag(position);
        // The listener captures the item bound now, so a recycled holder reports the item of its
        // latest bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThreadClick(item);
                }
            }
        });

        // The avatar URL is built from authorid with the "middle" key and parsed to a Uri, which
        // the SimpleDraweeView loads.
        String avatarUrl = AvatarUrls.getAvatarUrl(item.authorid, "middle");
        holder.icon.setImageURI(Uri.parse(avatarUrl));
        holder.nicknameView.setText(item.author);
        holder.timeView.setText(item.dateline);

        // Looks up a drawable named "group" plus the id, e.g. groupid 5 gives R.drawable.group5.
        // getIdentifier returns 0 when none exists, and the icon is then hidden.
        int groupRes = context.getResources().getIdentifier(String.format("group%d", item.groupid), "drawable", context.getPackageName());
        if (groupRes > 0) {
            holder.groupIcon.setImageResource(groupRes);
            holder.groupIcon.setVisibility(View.VISIBLE);
        } else {
            holder.groupIcon.setVisibility(View.GONE);
        }

        // ruanmeiIcon shows only when vcat_id is exactly 1; any other value, 0 included, hides it,
        // and both cases set visibility so a recycled row cannot keep it.
        holder.ruanmeiIcon.setVisibility(item.vcat_id == 1 ? View.VISIBLE : View.GONE);
        // Both counts go through resource format strings rather than concatenation, so wording and
        // order live in the string resources.
        holder.likesView.setText(context.getString(R.string.thread_likes, item.recommend_add));
        holder.repliesView.setText(context.getString(R.string.thread_replies, item.replies));

        // The title is a Spannable with badge images ahead of the subject, so setText gets styled
        // text rather than a plain string.
        Spannable span = buildSubjectSpan(item);
        holder.titleView.setText(span);

        // Each optional view is set in both branches so a recycled holder never keeps visibility
        // or text from an earlier item.
        if (TextUtils.isEmpty(item.summary)) {
            holder.summaryView.setVisibility(View.GONE);
        } else {
            holder.summaryView.setVisibility(View.VISIBLE);
            holder.summaryView.setText(item.summary);
        }

        if (TextUtils.isEmpty(item.forumname)) {
            holder.forumView.setVisibility(View.GONE);
        } else {
            holder.forumView.setVisibility(View.VISIBLE);
            holder.forumView.setText(context.getString(R.string.thread_forum_format, item.forumname));
        }
        // Only the last data row shows the gap. With 1 header and 10 items, the last data row is
        // position 10 and 1 + 10 - 1 = 10.
        if (position >= getHeaderCount() + getDataCount() - 1) {
            holder.bottomGapView.setVisibility(View.VISIBLE);
        } else {
            holder.bottomGapView.setVisibility(View.GONE);
        }

        // Switching on the holder's own type, rather than recomputing it from the item, keeps the
        // branch in step with the views this holder looked up. POST_FORMAT_NORMAL has no extra
        // views and matches no case.
        switch (holder.getItemViewType()) {
            // This type is chosen only when imagelist is non-null with exactly one entry, so
            // get(0) is in range.
            case POST_FORMAT_IMAGE: {
                // A null entry passes a null Uri instead of calling Uri.parse, which does not
                // accept null.
                holder.image.setImageURI(item.imagelist.get(0) == null ? null : Uri.parse(item.imagelist.get(0)));
                break;
            }
            // This type means at least two images. The null and size checks only guard the list
            // itself.
            case POST_FORMAT_MULTI_IMAGE: {
                // Same null handling as the single image: the first URL is read only when the list
                // has one, and otherwise the view gets a null Uri.
                String firstImage = item.imagelist != null && item.imagelist.size() > 0 ? item.imagelist.get(0) : null;
                holder.image.setImageURI(firstImage == null ? null : Uri.parse(firstImage));
                // Example with 2 URLs: image2 shows the second one and image3Container is hidden,
                // so the mask inside that hidden container is left as it was.
                if (item.imagelist != null && item.imagelist.size() > 0) {
                    if (item.imagelist.size() > 1) {
                        holder.image2.setVisibility(View.VISIBLE);
                        holder.image2.setImageURI(item.imagelist.get(1) == null ? null : Uri.parse(item.imagelist.get(1)));
                    } else {
                        // INVISIBLE rather than GONE keeps the slot's space, so the other
                        // thumbnails stay where they are.
                        holder.image2.setVisibility(View.INVISIBLE);
                    }
                    // With 3 or more URLs the third slot shows entry 2, and URLs beyond it are
                    // never bound.
                    if (item.imagelist.size() > 2) {
                        holder.image3.setImageURI(item.imagelist.get(2) == null ? null : Uri.parse(item.imagelist.get(2)));
                        holder.image3Container.setVisibility(View.VISIBLE);
                        // The overlay count uses imagecount, not the list size, e.g. imagecount 7
                        // with 3 URLs shows 7.
                        if (item.imagecount > 3) {
                            holder.imageMaskText.setText(holder.imageMaskText.getResources().getString(R.string.post_more_images, item.imagecount));
                            holder.imageMaskText.setVisibility(View.VISIBLE);
                        } else {
                            // imagecount of 3 or less, e.g. 3 with 3 URLs, hides the mask text but
                            // keeps its space.
                            holder.imageMaskText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.image3Container.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            }
            case POST_FORMAT_VIDEO: {
                // Video rows show a fixed drawable and load no URL from the item, so imagelist is
                // not read for this type.
                holder.image.setImageResource(R.drawable.video);
                break;
            }
        }
    }

    /**
     * Bit 8 of attachment (video) wins over bit 2 (images). With images, the list size picks
     * single or multi. An image flag with a null or empty list falls back to the text layout.
     */
    @Override
    public int getItemViewType(int position) {
        // Footer positions map to 0 before getItem is called, so no item is read for them.
        if (isFooter(position)) {
            return 0;
        }
        GetUserThreadsVar.ThreadItem item = getItem(position);
        // Worked cases: attachment 10 (bits 8 and 2) is video whatever the list holds. attachment
        // 2 with 3 URLs is multi-image, with 1 URL it is image, and with an empty list it is
        // normal. attachment 0 is normal even when imagelist is filled.
        return (item.attachment & 8) != 0 ? POST_FORMAT_VIDEO :
                (item.attachment & 2) != 0 ? item.imagelist == null || item.imagelist.size() <= 0 ? POST_FORMAT_NORMAL :
                        item.imagelist.size() > 1 ? POST_FORMAT_MULTI_IMAGE : POST_FORMAT_IMAGE : POST_FORMAT_NORMAL;
    }

    /**
     * Views missing from a layout stay null. image exists only for the image, multi-image and
     * video types, and image2, image3 and the mask only for multi-image. Binding must check the
     * view type first.
     */
    public static class ThreadViewHolder extends RecyclerView.ViewHolder {
        public View topGapView;
        public View bottomGapView;
        public SimpleDraweeView icon;
        public TextView nicknameView;
        public ImageView groupIcon;
        public ImageView ruanmeiIcon;
        public TextView likesView;
        public TextView repliesView;
        public TextView timeView;
        public TextView titleView;
        public TextView summaryView;
        public TextView forumView;
        public SimpleDraweeView image;
        public SimpleDraweeView image2;
        public View image3Container;
        public SimpleDraweeView image3;
        public TextView imageMaskText;

        public ThreadViewHolder(View view, int viewType) {
            super(view);
            // Views shared by all four layouts are looked up for every type, whatever viewType
            // says.
            topGapView = view.findViewById(R.id.post_gap_view);
            bottomGapView = view.findViewById(R.id.post_bottom_gap_view);
            icon = (SimpleDraweeView) view.findViewById(R.id.post_icon);
            nicknameView = (TextView) view.findViewById(R.id.post_nickname);
            groupIcon = (ImageView) view.findViewById(R.id.post_group);
            ruanmeiIcon = (ImageView) view.findViewById(R.id.post_ruanmei);
            likesView = (TextView) view.findViewById(R.id.post_likes);
            repliesView = (TextView) view.findViewById(R.id.post_comments);
            timeView = (TextView) view.findViewById(R.id.post_time);
            titleView = (TextView) view.findViewById(R.id.post_title);
            summaryView = (TextView) view.findViewById(R.id.post_summary);
            forumView = (TextView) view.findViewById(R.id.tv_forum);
            // Only these lookups depend on viewType. MULTI_IMAGE takes both blocks: image here,
            // then image2, image3 and the mask below.
            if (viewType == POST_FORMAT_IMAGE || viewType == POST_FORMAT_MULTI_IMAGE || viewType == POST_FORMAT_VIDEO) {
                image = (SimpleDraweeView) view.findViewById(R.id.post_image);
            }
            if (viewType == POST_FORMAT_MULTI_IMAGE) {
                image2 = (SimpleDraweeView) view.findViewById(R.id.post_image_2);
                image3Container = view.findViewById(R.id.post_image_3_container);
                image3 = (SimpleDraweeView) view.findViewById(R.id.post_image_3);
                imageMaskText = (TextView) view.findViewById(R.id.post_image_mask_text);
            }
        }
    }

    /**
     * Puts one badge in front of the subject for each set bit of threadicon, always in the order
     * 0x1, 0x2, 0x4, 0x8.
     */
    private Spannable buildSubjectSpan(GetUserThreadsVar.ThreadItem item) {
        // The builder starts empty, so threadicon 0 yields just the subject with no leading
        // spaces.
        SpannableStringBuilder span = new SpannableStringBuilder();
        // Example: threadicon 0x9 puts the ico_zding badge, then the ico_jing badge, each followed
        // by two spaces, ahead of the subject. Bits above 0x8 are ignored.
        int flag = item.threadicon;
        // 置顶
        if ((flag & 0x01) != 0) {
            int pos = span.length();
            // The badge span covers a single placeholder space, and two plain spaces follow it.
            // Flags 0x3 therefore put 6 characters before the subject.
            span.append(" ");
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the badge span from growing over text appended right
            // after it, so the two spaces and the subject stay plain.
            span.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_zding), pos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append("  ");
        }
        // 热帖
        if ((flag & 0x2) != 0) {
            int pos = span.length();
            span.append(" ");
            span.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_hot), pos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append("  ");
        }
        // 奖励
        if ((flag & 0x4) != 0) {
            int pos = span.length();
            span.append(" ");
            span.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_jiang), pos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append("  ");
        }
        // 精华
        if ((flag & 0x8) != 0) {
            int pos = span.length();
            span.append(" ");
            span.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_jing), pos, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.append("  ");
        }
        span.append(item.subject);
        return span;
    }
}
