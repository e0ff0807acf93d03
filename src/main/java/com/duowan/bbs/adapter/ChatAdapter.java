/*
 * Adapter for one chat conversation, built on BaseListAdapter, with one header position reserved
 * for the top status row. getItemViewType picks the left or right layout by comparing each
 * message's speaker uid with the signed-in uid from LoginManager. onCreateViewHolder and
 * onBindViewHolder split on that type and hand the status rows back to the base class. Send times
 * are shown as relative times.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.GetChatVar;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.util.RelativeTimeFormatter;
import com.duowan.login.LoginManager;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * One conversation, oldest message first. Position 0 is the "loading older messages" status row
 * (setHeaderFooter), then the messages: type 1 from the other user on the left, type 2 from the
 * signed-in user on the right; type 0 is the status rows BaseListAdapter draws.
 */
public class ChatAdapter extends BaseListAdapter<GetChatVar.ChatItem> {

    public static class ChatItemViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatarView;
        public TextView contentView;
        public TextView timeView;

        public ChatItemViewHolder(View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    public ChatAdapter(Context context) {
        super(context);
    }

    @Override
    public int getHeaderCount() {
        // Reserves position 0 for the top status row, which BaseListAdapter draws from the
        // headerFooter flag and collapses to height 0 while it is hidden.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount() || isFooter(position)) {
            return 0;
        }
        // getItem subtracts the one header, so position 1 is the first message; the uid is read at
        // each call, so the sides follow whoever is signed in when the rows are drawn.
        return getItem(position).spk_bbsuid == LoginManager.getInstance().getUid() ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        }
        // Types 1 and 2 share ChatItemViewHolder and differ only in layout, so both layouts must
        // contain iv_avatar, tv_content and tv_time.
        return new ChatItemViewHolder(inflater.inflate(viewType == 2 ? R.layout.chat_item_sent : R.layout.chat_item_received, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            GetChatVar.ChatItem item = getItem(position);
            ChatItemViewHolder h = (ChatItemViewHolder) holder;
            // A message without its own avatar URL falls back to the middle-size URL built from
            // the speaker uid.
            String avatarUrl = TextUtils.isEmpty(item.spk_avatar) ? AvatarUrls.getAvatarUrl(item.spk_bbsuid, "middle") : item.spk_avatar;
            h.avatarView.setImageURI(Uri.parse(avatarUrl));
            h.contentView.setText(item.content);
            // send_time is in seconds
            h.timeView.setText(RelativeTimeFormatter.formatTime(item.send_time * 1000L));
        }
    }
}
