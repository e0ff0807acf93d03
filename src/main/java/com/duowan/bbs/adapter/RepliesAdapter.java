/*
 * Lists a user's replies grouped by thread, with footer positions (type 0) left to the base
 * adapter. Binding a reply row does several things. It loads the author's avatar from the author
 * id. It shows the first message in messagelist as the main reply and time. It rebuilds a
 * container with one inflated row for each later message. It fills in the thread subject and
 * forum, and shows a gap view only after the final data row. A tap passes the bound item to the
 * ReplyClickListener given in the constructor.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.GetUserRepliesVar;
import com.duowan.bbs.util.AvatarUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class RepliesAdapter extends BaseListAdapter<GetUserRepliesVar.UserReplyItem> {

    /**
     * Can be null, in which case a tap on a reply row does nothing.
     */
    private ReplyClickListener actionListener;

    public static class ReplyHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatarView;
        public TextView nicknameView;
        public TextView timeView;
        public TextView replyView;
        public TextView forumView;
        public TextView threadView;
        public LinearLayout repliesContainer;
        public View gapView;

        public ReplyHolder(View v) {
            super(v);
            avatarView = (SimpleDraweeView) v.findViewById(R.id.iv_avatar);
            nicknameView = (TextView) v.findViewById(R.id.tv_nickname);
            timeView = (TextView) v.findViewById(R.id.tv_time);
            replyView = (TextView) v.findViewById(R.id.tv_reply);
            threadView = (TextView) v.findViewById(R.id.tv_thread);
            forumView = (TextView) v.findViewById(R.id.tv_forum);
            repliesContainer = (LinearLayout) v.findViewById(R.id.ll_reply_container);
            gapView = v.findViewById(R.id.reply_gap_view);
        }
    }

    public interface ReplyClickListener {
        void onReplyItemClick(GetUserRepliesVar.UserReplyItem item);
    }

    public RepliesAdapter(Context context, ReplyClickListener actionListener) {
        super(context);
        this.actionListener = actionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        } else {
            return new ReplyHolder(inflater.inflate(R.layout.user_replies_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            final GetUserRepliesVar.UserReplyItem item = getItem(position);
            ReplyHolder h = (ReplyHolder) holder;
            h.itemView.setTag(position);
            // A new listener is made on every bind and captures this item directly. A click
            // therefore reports the item shown at bind time, whatever position the row holds
            // later.
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onReplyItemClick(item);
                    }
                }
            });
            // AvatarUrls builds the URL from the author id and the size key "middle".
            String avatarUrl = AvatarUrls.getAvatarUrl(item.authorid, "middle");
            h.avatarView.setImageURI(Uri.parse(avatarUrl));
            h.nicknameView.setText(item.author);
            ArrayList<GetUserRepliesVar.ReplyItem> messages = item.messagelist;
            // The first message always fills the main reply text, so messagelist must hold at
            // least one entry, or get(0) throws.
            h.replyView.setText(context.getString(R.string.thread_reply_format, messages.get(0).message));
            h.timeView.setText(messages.get(0).time);
            // Only messages after the first go into the container. For example, with three
            // messages, indices 1 and 2 become two nested rows.
            if (messages.size() > 1) {
                h.repliesContainer.setVisibility(View.VISIBLE);
                // Holders are recycled, so rows left from a previous item must be removed before
                // new ones are added, or they would pile up.
                h.repliesContainer.removeAllViews();
                for (int i = 1; i < messages.size(); i++) {
                    View itemView = inflater.inflate(R.layout.reply_item, h.repliesContainer, false);
                    TextView replyTxt = (TextView) itemView.findViewById(R.id.tv_reply);
                    replyTxt.setText(context.getString(R.string.thread_reply_format, messages.get(i).message));
                    TextView timeTxt = (TextView) itemView.findViewById(R.id.tv_time);
                    timeTxt.setText(messages.get(i).time);
                    View divider = itemView.findViewById(R.id.divider);
                    // Only the last nested row hides its divider. With size 3, i=1 shows a divider
                    // and i=2 hides it.
                    divider.setVisibility(i == messages.size() - 1 ? View.GONE : View.VISIBLE);
                    h.repliesContainer.addView(itemView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                // Hiding the container keeps stale nested rows from a recycled holder out of view.
                // They are cleared at the next bind that has several messages.
                h.repliesContainer.setVisibility(View.GONE);
            }
            h.threadView.setText(context.getString(R.string.thread_format, item.subject));
            h.forumView.setText(context.getString(R.string.thread_forum_format, item.forumname));

            // gap view is shown only below the last item
            if (position >= getDataCount() + getHeaderCount() - 1) {
                h.gapView.setVisibility(View.VISIBLE);
            } else {
                // This must be reset, because a recycled holder may last have shown the final row
                // with the gap visible.
                h.gapView.setVisibility(View.GONE);
            }
        }
    }

    // type 0 is handled by the base adapter
    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? 0 : 1;
    }

}
