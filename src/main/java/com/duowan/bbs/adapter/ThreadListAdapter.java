/*
 * RecyclerView adapter that shows a list of forum threads followed by one footer row with a
 * progress bar and a label. getItemViewType picks a layout for each thread from bit flags. Pinned
 * threads (threadicon bit 1) get a compact title row, and the rest get a full row whose image area
 * depends on the attachment bits and the image list. createHolder inflates the matching layout,
 * and ThreadHolder looks up only the views that layout has, so bindHolder touches only those views
 * for each type. The adapter holds the caller's ArrayList by reference, so the caller changes it
 * and must notify the adapter.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ForumDisplayVar;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.util.RelativeTimeFormatter;
import com.duowan.bbs.widget.AuthorBadgeSpan;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ThreadListAdapter extends RecyclerView.Adapter {
    /**
     * Receives the adapter position of a clicked thread row. The footer row has no click listener,
     * so it never triggers this.
     */
    public interface ThreadClickListener {
        void onItemClick(int position);
    }

    public static class ThreadHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView iconView;
        public TextView nicknameView;
        public ImageView groupIcon;
        public ImageView ruanmeiIcon;
        public TextView likesView;
        public TextView commentsView;
        public TextView timeView;
        public TextView titleView;
        public TextView summaryView;
        public SimpleDraweeView imageView;
        public SimpleDraweeView image2View;
        public View image3Container;
        public SimpleDraweeView image3View;
        public TextView imageMaskText;

        public ProgressBar footerProgress;
        public TextView footerLabel;

        public View topGap;
        public View topBottomLine;

        /**
         * viewType decides which fields are set, and the rest stay null. Type 5 is the footer and
         * 11 the pinned title row. Types 1 to 4 are full rows: 2, 3 and 4 add the main image, and
         * 3 adds two more images and a count mask.
         */
        public ThreadHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == 5) {
                this.footerProgress = (ProgressBar) itemView.findViewById(R.id.post_footer_progressbar);
                this.footerLabel = (TextView) itemView.findViewById(R.id.post_footer_text);
            } else if (viewType == 11) {
                this.topGap = itemView.findViewById(R.id.post_top_gap);
                this.titleView = (TextView) itemView.findViewById(R.id.post_top_title);
                this.topBottomLine = itemView.findViewById(R.id.post_top_bottom_line);
            } else {
                this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.post_icon);
                this.nicknameView = (TextView) itemView.findViewById(R.id.post_nickname);
                this.groupIcon = (ImageView) itemView.findViewById(R.id.post_group);
                this.ruanmeiIcon = (ImageView) itemView.findViewById(R.id.post_ruanmei);
                this.likesView = (TextView) itemView.findViewById(R.id.post_likes);
                this.commentsView = (TextView) itemView.findViewById(R.id.post_comments);
                this.timeView = (TextView) itemView.findViewById(R.id.post_time);
                this.titleView = (TextView) itemView.findViewById(R.id.post_title);
                this.summaryView = (TextView) itemView.findViewById(R.id.post_summary);
                if (viewType == 2 || viewType == 3 || viewType == 4) {
                    this.imageView = (SimpleDraweeView) itemView.findViewById(R.id.post_image);
                }
                if (viewType == 3) {
                    this.image2View = (SimpleDraweeView) itemView.findViewById(R.id.post_image_2);
                    this.image3Container = itemView.findViewById(R.id.post_image_3_container);
                    this.image3View = (SimpleDraweeView) itemView.findViewById(R.id.post_image_3);
                    this.imageMaskText = (TextView) itemView.findViewById(R.id.post_image_mask_text);
                }
            }
        }
    }

    private final Context context;
    private final ThreadClickListener clickListener;
    private final LayoutInflater inflater;
    private final ArrayList<ForumDisplayVar.ForumThread> threads;

    /**
     * bindHolder reads these fields each time the footer row is bound, so the state survives
     * rebinding. The footer starts visible with no label text.
     */
    private boolean footerVisible = true;
    private String footerText;

    public ThreadListAdapter(Context context, ArrayList<ForumDisplayVar.ForumThread> threads, ThreadClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.threads = threads;
        this.clickListener = clickListener;
    }

    /**
     * The footer always sits at index threads.size(), so only that row is redrawn. For example,
     * with 20 threads, position 20 is refreshed.
     */
    public void setFooter(boolean visible, String text) {
        this.footerVisible = visible;
        this.footerText = text;
        notifyItemChanged(this.threads.size());
    }

    /**
     * Valid only for thread positions 0 to size-1. The footer position throws.
     */
    public ForumDisplayVar.ForumThread getThread(int position) {
        if (position < 0 || position >= threads.size()) {
            throw new IndexOutOfBoundsException();
        }
        return threads.get(position);
    }

    /**
     * Checks in order: footer, pinned bit, video bit 8, image bit 2. For example, attachment 10
     * (bits 8 and 2) gives type 4 because the video bit is tested first. Attachment 2 gives type 3
     * with three images, type 2 with one image and type 1 with none.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (position >= threads.size()) {
            viewType = 5;
        } else {
            ForumDisplayVar.ForumThread thread = threads.get(position);
            boolean hasTopIcon = (thread.threadicon & 1) != 0;
            if (hasTopIcon) {
                viewType = 11;
            } else {
                boolean hasVideo = (thread.attachment & 8) != 0;
                if (hasVideo) {
                    viewType = 4;
                } else {
                    boolean hasImage = (thread.attachment & 2) != 0;
                    if (hasImage) {
                        // An image bit with a null or empty imagelist falls back to the text-only
                        // type 1.
                        if (thread.imagelist != null && thread.imagelist.size() > 0) {
                            if (thread.imagelist.size() > 1) {
                                viewType = 3;
                            } else {
                                viewType = 2;
                            }
                        } else {
                            viewType = 1;
                        }
                    } else {
                        viewType = 1;
                    }
                }
            }
        }
        return viewType;
    }

    /**
     * Returns the thread's tid, or -1 for the footer. RecyclerView uses these ids only when stable
     * ids are enabled, and this constructor does not enable them.
     */
    @Override
    public long getItemId(int position) {
        if (position >= threads.size()) {
            return -1;
        } else {
            ForumDisplayVar.ForumThread thread = threads.get(position);
            return thread.tid;
        }
    }

    /**
     * Returns null for any type other than 1, 2, 3, 4, 5 and 11. getItemViewType produces only
     * those.
     */
    public ThreadHolder createHolder(ViewGroup parent, int viewType) {
        ThreadHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new ThreadHolder(inflater.inflate(R.layout.post_text, parent, false), viewType);
                break;
            case 2:
                holder = new ThreadHolder(inflater.inflate(R.layout.post_image, parent, false), viewType);
                break;
            case 3:
                holder = new ThreadHolder(inflater.inflate(R.layout.post_multi_images, parent, false), viewType);
                break;
            case 4:
                holder = new ThreadHolder(inflater.inflate(R.layout.post_video, parent, false), viewType);
                break;
            case 5:
                holder = new ThreadHolder(inflater.inflate(R.layout.post_footer, parent, false), viewType);
                break;
            case 11:
                holder = new ThreadHolder(inflater.inflate(R.layout.post_top, parent, false), viewType);
                break;
        }
        return holder;
    }

    public void bindHolder(ThreadHolder holder, int position) {
        // The footer branch relies on a type 5 holder, whose thread fields are null.
        if (position >= threads.size()) {
            holder.footerProgress.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
            holder.footerLabel.setText(footerText);
        } else {
            ForumDisplayVar.ForumThread thread = threads.get(position);
            // The position is stored as a tag so the shared itemClickListener can read it back. A
            // recycled holder gets its tag overwritten on each bind.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(itemClickListener);

            boolean hasTopIcon = (thread.threadicon & 1) != 0;

            if (hasTopIcon) {
                // A run of pinned rows forms one block: the gap shows only above position 0, and
                // the bottom line only under the last pinned row of the run. For example, pinned
                // rows at 0, 1 and 2 show the gap on 0 and the line on 2 only.
                boolean hasNextTopIcon = (position + 1) < threads.size() && (threads.get(position + 1).threadicon & 1) != 0;
                holder.topGap.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.titleView.setText(buildTitle(thread.subject, thread.threadicon));
                holder.topBottomLine.setVisibility(hasNextTopIcon ? View.GONE : View.VISIBLE);
            } else {
                String avatarUrl = AvatarUrls.getAvatarUrl(thread.authorid, "middle");
                holder.iconView.setImageURI(Uri.parse(avatarUrl));
                holder.nicknameView.setText(thread.author);

                // Builds a drawable name from the group id; for example, groupid 3 looks up
                // group3. getIdentifier returns 0 when no such drawable exists, and then the icon
                // is hidden.
                int identifier = context.getResources().getIdentifier(String.format("group%d", thread.groupid), "drawable", context.getPackageName());

                if (identifier > 0) {
                    holder.groupIcon.setImageResource(identifier);
                    holder.groupIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.groupIcon.setVisibility(View.GONE);
                }

                holder.ruanmeiIcon.setVisibility(thread.vcat_id == 1 ? View.VISIBLE : View.GONE);
                holder.likesView.setText(context.getString(R.string.thread_likes, thread.recommend_add));
                holder.commentsView.setText(context.getString(R.string.thread_replies, thread.replies));

                // The value is treated as seconds and multiplied as a long, so it becomes
                // milliseconds without int overflow. For example, 1,500,000,000 becomes
                // 1,500,000,000,000.
                holder.timeView.setText(RelativeTimeFormatter.formatTime(thread.dbdateline * 1000L));

                holder.titleView.setText(buildTitle(thread.subject, thread.threadicon));

                // Both branches set the visibility, because a recycled holder may still show the
                // previous thread's state.
                if (TextUtils.isEmpty(thread.summary)) {
                    holder.summaryView.setVisibility(View.GONE);
                } else {
                    holder.summaryView.setVisibility(View.VISIBLE);
                    holder.summaryView.setText(thread.summary);
                }

                // The holder's own type equals getItemViewType for this thread. Type 1 has no
                // image views and matches no case.
                switch (holder.getItemViewType()) {
                    case 2:
                        // Type 2 is chosen only when imagelist has exactly one entry, so get(0) is
                        // in range. A null entry clears the image.
                        holder.imageView.setImageURI(thread.imagelist.get(0) == null ? null : Uri.parse(thread.imagelist.get(0)));
                        break;
                    case 3:
                        String imageUrl = null;
                        if (thread.imagelist != null && thread.imagelist.size() > 0) {
                            imageUrl = thread.imagelist.get(0);
                        }
                        holder.imageView.setImageURI(imageUrl == null ? null : Uri.parse(imageUrl));
                        // For example, five images with imagecount 8 load images one to three and
                        // show the post_more_images mask with 8. With exactly two images, the
                        // third slot is INVISIBLE, so it keeps its space in the layout.
                        if (thread.imagelist != null && thread.imagelist.size() > 0) {
                            if (thread.imagelist.size() > 1) {
                                holder.image2View.setVisibility(View.VISIBLE);
                                holder.image2View.setImageURI(thread.imagelist.get(1) == null ? null : Uri.parse(thread.imagelist.get(1)));
                            } else {
                                holder.image2View.setVisibility(View.INVISIBLE);
                            }

                            if (thread.imagelist.size() > 2) {
                                holder.image3View.setImageURI(thread.imagelist.get(2) == null ? null : Uri.parse(thread.imagelist.get(2)));
                                holder.image3Container.setVisibility(View.VISIBLE);
                                if (thread.imagecount > 3) {
                                    holder.imageMaskText.setText(holder.imageMaskText.getResources().getString(R.string.post_more_images, thread.imagecount));
                                    holder.imageMaskText.setVisibility(View.VISIBLE);
                                } else {
                                    holder.imageMaskText.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                holder.image3Container.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                    case 4:
                        // Video rows show a fixed drawable in place of a thread image.
                        holder.imageView.setImageResource(R.drawable.video);
                        break;
                }
            }
        }
    }

    /**
     * One listener serves every thread row, and the Integer tag set in bindHolder gives the
     * position. With a null clickListener, clicks do nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                int position = (Integer) v.getTag();
                clickListener.onItemClick(position);
            }
        }
    };

    @Override
    public int getItemCount() {
        // One more than the thread count, for the footer. An empty list still shows the footer at
        // position 0.
        return threads.size() + 1;
    }

    /**
     * Adds one badge for each set bit, in the order 1, 2, 4, 8. Each badge is a single space
     * carrying an AuthorBadgeSpan, followed by two plain spaces. For example, flag 9 gives the
     * bit-1 badge, two spaces, the bit-8 badge, two spaces, then the subject.
     */
    private Spannable buildTitle(String subject, int flag) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int oldLength;
        if ((flag & 1) != 0) {
            oldLength = sb.length();
            sb.append(" ");
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the badge on its one placeholder character, so text
            // appended after it does not take on the span.
            sb.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_zding), oldLength, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  ");
        }
        if ((flag & 2) != 0) {
            oldLength = sb.length();
            sb.append(" ");
            sb.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_hot), oldLength, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  ");
        }
        if ((flag & 4) != 0) {
            oldLength = sb.length();
            sb.append(" ");
            sb.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_jiang), oldLength, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  ");
        }
        if ((flag & 8) != 0) {
            oldLength = sb.length();
            sb.append(" ");
            sb.setSpan(new AuthorBadgeSpan(context, R.drawable.ico_jing),
                    oldLength, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("  ");
        }
        sb.append(subject);
        return sb;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ThreadHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
