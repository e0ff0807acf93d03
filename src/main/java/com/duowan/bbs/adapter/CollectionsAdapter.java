/*
 * Shows a user's saved threads as RecyclerView rows with title, forum and author, and leaves
 * footer positions to the base adapter. getItemViewType gives footer positions type 0 and item
 * positions type 1, and onCreateViewHolder and onBindViewHolder branch on that same split. Each
 * bound row stores its adapter position as its view tag. Two listeners are shared by all rows:
 * they read that tag back, fetch the item with getItem and pass both to the
 * CollectionActionListener supplied in the constructor.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.GetUserCollectionsVar;

public class CollectionsAdapter extends BaseListAdapter<GetUserCollectionsVar.CollectionItem> {

    /**
     * Can be null. Both shared listeners check it first, so taps then do nothing, although a long
     * press is still consumed.
     */
    private CollectionActionListener actionListener;

    public static class CollectionHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView forumView;
        public TextView nicknameView;

        public CollectionHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tv_title);
            forumView = (TextView) v.findViewById(R.id.tv_forum);
            nicknameView = (TextView) v.findViewById(R.id.tv_nickname);
        }
    }

    public interface CollectionActionListener {
        void onCollectionClick(int position, GetUserCollectionsVar.CollectionItem item);
        void onCollectionLongClick(int position, GetUserCollectionsVar.CollectionItem item);
    }

    public CollectionsAdapter(Context context, CollectionActionListener actionListener) {
        super(context);
        this.actionListener = actionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        } else {
            return new CollectionHolder(inflater.inflate(R.layout.user_collections_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            GetUserCollectionsVar.CollectionItem item = getItem(position);
            CollectionHolder h = (CollectionHolder) holder;
            // The shared listeners read this tag back as an int. It must be set on every bind,
            // because a recycled view would otherwise report the position of the row it showed
            // before.
            h.itemView.setTag(position);
            h.itemView.setOnClickListener(itemClickListener);
            h.itemView.setOnLongClickListener(itemLongClickListener);
            h.titleView.setText(item.title);
            // The forum name goes through a string-resource format rather than being shown raw.
            h.forumView.setText(context.getString(R.string.thread_forum_format, item.forumname));
            h.nicknameView.setText(item.author);
        }
    }

    // type 0 is handled by the base adapter
    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? 0 : 1;
    }

    /**
     * A single instance serves every row, so the tag set in onBindViewHolder is its only way to
     * know which row was tapped.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (actionListener != null) {
                actionListener.onCollectionClick(position, getItem(position));
            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = (int) v.getTag();
            if (actionListener != null) {
                actionListener.onCollectionLongClick(position, getItem(position));
            }
            // Returning true consumes the long press even when no listener is set, so Android does
            // not also fire the ordinary click.
            return true;
        }
    };
}
