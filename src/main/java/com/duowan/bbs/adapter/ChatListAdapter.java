/*
 * Backs a message list with two fixed header rows (system messages and @ messages), one row per
 * conversation and a footer row drawn by BaseListAdapter. getItemViewType maps each position to a
 * type: 1 and 2 for the headers, 0 for the footer and 3 for conversations. onCreateViewHolder and
 * onBindViewHolder both branch on that type. Every non-footer row stores its position in its view
 * tag and shares one click listener. That listener opens the matching screen, updates local state
 * (unreadCount or msg_status) and rebinds the row so the change shows at once.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.activity.AtMessageActivity;
import com.duowan.bbs.activity.BlacklistFragment;
import com.duowan.bbs.activity.ChatActivity;
import com.duowan.bbs.activity.SystemMessageActivity;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.comm.GetChatListVar;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;
import java.util.Date;

public class ChatListAdapter extends BaseListAdapter<GetChatListVar.ChatListItem> {

    /**
     * One instance serves every row. It reads the position stored by onBindViewHolder from the
     * view tag and recomputes the type to decide which screen to open.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            int viewType = getItemViewType(position);
            if (viewType ==  1) {
                SystemMessageActivity.start(context);
                // Opening system messages clears the local unread count, so the rebind that
                // follows swaps the tip icon back to the arrow.
                unreadCount = 0;
                notifyItemChanged(position);
            } else if (viewType ==  2) {
                AtMessageActivity.start(context);
            } else {
                GetChatListVar.ChatListItem chatListItem = getItem(position);
                ChatActivity.launch(context, chatListItem.msgid, chatListItem.talker_yyuid, chatListItem.talker_bbsuid, chatListItem.talker_bbsusername);
                // mark the conversation as read
                getItem(position).msg_status = 24;
                notifyItemChanged(position);
            }
        }
    };

    public static class ChatViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView avatarView;
        public TextView titleView;
        public ImageView arrowView;

        public TextView contentView;
        public TextView timeView;
        public TextView badgeView;
        public View newChatDot;

        public ChatViewHolder(View itemView, int viewType) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);

            // Header rows have only an arrow, while conversation rows have content, time, badge
            // and dot views. Fields that belong to the other type stay null.
            if (viewType == 1 || viewType == 2) {
                arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
            }

            if (viewType == 3) {
                contentView = (TextView) itemView.findViewById(R.id.tv_content);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                badgeView = (TextView) itemView.findViewById(R.id.tv_badge);
                newChatDot = itemView.findViewById(R.id.iv_new_chat);
            }
        }
    }

    public ChatListAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        } else if (viewType == 1 || viewType == 2) {
            return new ChatViewHolder(inflater.inflate(R.layout.system_message_view, parent, false), viewType);
        } else if (viewType == 3) {
            return new ChatViewHolder(inflater.inflate(R.layout.chat_message_view, parent, false), viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            ChatViewHolder chatViewHolder = (ChatViewHolder) holder;

            // The tag is set on every bind because holders are recycled and the click listener
            // relies on it to find the current position.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(itemClickListener);

            if (viewType == 1) {
                chatViewHolder.titleView.setText(context.getString(R.string.system_message_title));
                chatViewHolder.avatarView.setImageResource(R.drawable.head_notification);
                // The tip icon shows only while unreadCount is positive, for example after
                // setUnreadCount(3). It goes back to the arrow once a click resets the count to 0.
                chatViewHolder.arrowView.setImageResource(unreadCount > 0 ? R.drawable.message_tip : R.drawable.arrow);
            } else if (viewType == 2) {
                chatViewHolder.titleView.setText(context.getString(R.string.at_message_title));
                chatViewHolder.avatarView.setImageResource(R.drawable.head_at);
                // The @ row always shows the tip icon, whatever the count.
                chatViewHolder.arrowView.setImageResource(R.drawable.message_tip);
            } else {
                GetChatListVar.ChatListItem item = getItem(position);
                // a shielded talker's conversation takes no height (BlacklistFragment)
                holder.itemView.getLayoutParams().height = BlacklistFragment.contains(item.talker_bbsuid) ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;

                String avatarUrl = AvatarUrls.getAvatarUrl(item.talker_bbsuid, "middle");
                chatViewHolder.avatarView.setImageURI(Uri.parse(avatarUrl));

                chatViewHolder.titleView.setText(item.talker_bbsusername);
                chatViewHolder.contentView.setText(item.content);

                Calendar now = Calendar.getInstance();
                Calendar sendTime = Calendar.getInstance();
                // send_time is in seconds. The long literal 1000L makes the product a long number
                // of milliseconds, so 1 becomes 1000 ms.
                sendTime.setTime(new Date(item.send_time * 1000L));
                // messages sent today only show the time
                if (now.get(Calendar.YEAR) == sendTime.get(Calendar.YEAR)
                        && now.get(Calendar.MONTH) == sendTime.get(Calendar.MONTH)
                        && now.get(Calendar.DAY_OF_MONTH) == sendTime.get(Calendar.DAY_OF_MONTH)) {
                    chatViewHolder.timeView.setText(item.s_time);
                } else {
                    // Older messages get the date in front, giving "date time".
                    chatViewHolder.timeView.setText(item.s_date + " " + item.s_time);
                }

                // Status 16 shows the new-message dot. The click listener sets status 24, so the
                // rebind hides the dot.
                if (item.msg_status == 16) {
                    chatViewHolder.newChatDot.setVisibility(View.VISIBLE);
                } else {
                    chatViewHolder.newChatDot.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getHeaderCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the system-message row and position 1 the @-message row.
        if (position < getHeaderCount()) {
            return position == 0 ? 1 : 2;
        }

        // Any position past the two headers is either the footer (type 0, bound by the base class)
        // or a conversation (type 3).
        if (isFooter(position)) {
            return 0;
        }

        return 3;
    }

    /**
     * Affects only the icon on the system-message row.
     */
    private int unreadCount;

    /**
     * Only stores the count. The system row changes the next time it is bound, so callers need to
     * notify that row or the whole adapter.
     */
    public void setUnreadCount(int count) {
        unreadCount = count;
    }
}
