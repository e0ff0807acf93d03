/*
 * RecyclerView adapter for at-message rows, built on BaseListAdapter, which supplies the context,
 * the inflater, the footer test and the status row. getItemViewType splits positions into type 0,
 * which is handed to the base class for creation and binding, and type 1, which this class
 * inflates and fills. The avatar and thread views share one click listener that switches on the
 * clicked view's id.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.activity.UserCenterActivity;

/**
 * The status row uses view type 0 and is created and bound by BaseListAdapter. Every other
 * position is an at-message row with type 1.
 */
public class AtMessageAdapter extends BaseListAdapter {

    /**
     * Keeps the six child views of at_message_item_view, so binding does not look them up again.
     */
    public static class AtMessageHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nicknameView;
        public TextView timeView;
        public TextView messageView;
        public TextView threadView;
        public TextView forumView;

        public AtMessageHolder(View itemView) {
            super(itemView);
            this.avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            this.nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            this.timeView = (TextView) itemView.findViewById(R.id.tv_time);
            this.messageView = (TextView) itemView.findViewById(R.id.tv_msg);
            this.threadView = (TextView) itemView.findViewById(R.id.tv_thread);
            this.forumView = (TextView) itemView.findViewById(R.id.tv_forum);
        }
    }

    /**
     * One instance serves every row, so the action depends only on the clicked view's id. An
     * avatar click opens UserCenterActivity with the fixed argument 1, the same for every row.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.iv_avatar:
                    UserCenterActivity.start(context, 1);
                    break;
                case R.id.tv_thread:
                    break;
            }
        }
    };

    public AtMessageAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 here must match the status row type returned by getItemViewType.
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        } else {
            return new AtMessageHolder(inflater.inflate(R.layout.at_message_item_view, parent,
                    false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            // The cast holds because onCreateViewHolder builds an AtMessageHolder for every type
            // other than 0.
            AtMessageHolder h = (AtMessageHolder) holder;
            h.avatarView.setOnClickListener(itemClickListener);
            h.nicknameView.setText("昵称");
            h.timeView.setText("21:59");
            h.messageView.setText("@abcd 我@了你啦");
            h.threadView.setText(context.getString(R.string.thread_format, "帖子内容帖子内容帖子内容帖子内容帖子内容帖子内容帖子内容"));
            h.threadView.setOnClickListener(itemClickListener);
            h.forumView.setText(context.getString(R.string.thread_forum_format, "LOL英雄联盟"));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only positions where the inherited isFooter returns true get type 0. Every other
        // position, including position 0, gets type 1.
        return isFooter(position) ? 0 : 1;
    }

    public int getSampleCount() {
        return 15;
    }

}
