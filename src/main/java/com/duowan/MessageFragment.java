/*
 * Shows the user's messages in a list built on the shared recycler base: loadData requests a page,
 * and GetMessageEvent hands the result to onDataLoaded. Each row shows title, time, content, an
 * avatar if present and an optional link; tapping the link marks the message read and opens its
 * page.
 */
package com.duowan;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.api.ApiRequests;
import com.duowan.api.comm.MessageModel;
import com.duowan.api.event.GetMessageEvent;
import com.duowan.dwegame.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 消息列表页面
 */
public class MessageFragment extends BaseRecyclerViewFragment {
    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void loadData(int page, boolean useCache) {
        ApiRequests.requestMessages(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public LoadMoreAdapter createAdapter() {
        return new MessageAdapter();
    }

    public class MessageAdapter extends LoadMoreAdapter<MessageModel, MessageViewHolder> {
        public MessageAdapter() {
            super(R.layout.item_message, MessageViewHolder.class);
        }

        @Override
        public void bindItem(MessageViewHolder holder, MessageModel model, int position) {
            holder.timeView.setText(model.create_time);
            holder.contentView.setText(model.content);
            holder.usernameView.setText(model.title);
            // The avatar is only set when a logo address is present.
            if (!TextUtils.isEmpty(model.logo)) {
                holder.avatarView.setImageURI(Uri.parse(model.logo));
            }
            // The link row needs both non-empty link text and a URL; otherwise it is hidden.
            if (TextUtils.isEmpty(model.link_text) || model.link_url == null) {
                holder.linkView.setVisibility(View.GONE);
            } else {
                holder.linkView.setVisibility(View.VISIBLE);
                holder.linkView.setText(model.link_text);
                holder.linkView.setTag(model);
                holder.linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the message read, then opens its page titled with the message
                        // title.
                        ApiRequests.markMessageRead(model.msg_id);
                        WebViewActivity.start(getActivity(), model.link_url, model.title, false, false, true, true);
                    }
                });
            }
            // Only the first row shows the top divider; other rows hide it, which also resets
            // reused holders.
            if (position == 0) {
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
        }
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatarView;
        TextView usernameView;
        TextView timeView;
        TextView contentView;
        TextView linkView;
        View dividerView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.message_avatar);
            usernameView = (TextView) itemView.findViewById(R.id.message_username);
            timeView = (TextView) itemView.findViewById(R.id.message_time);
            contentView = (TextView) itemView.findViewById(R.id.message_content);
            linkView = (TextView) itemView.findViewById(R.id.message_link);
            dividerView = itemView.findViewById(R.id.message_top_divide);
        }
    }

    public void onEventMainThread(GetMessageEvent event) {
        if (getActivity() != null) {
            if (event.isSuccess()) {
                // Success always passes hasMore false and page 1, so each response is handled as a
                // single complete page.
                onDataLoaded(true, event.rsp.data.msg_list, false, 1, 1);
            } else {
                // Failure hides the footer and reports no data.
                footerLayout.setVisibility(View.GONE);
                onDataLoaded(false, null, false, 1, 1);
            }
        }
    }
}
