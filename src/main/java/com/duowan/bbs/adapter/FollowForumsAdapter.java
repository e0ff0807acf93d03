/*
 * Adapter for a list of followed forums, layered on BaseListAdapter's trailing status row. Follow
 * state is not stored on the items; the adapter keeps a set of fids marked unfollowed. setFollowed
 * updates that set, and onBindViewHolder reads it to pick the button's selected state and label.
 * Taps go to the ForumActionListener: a row tap with the forum, and a button tap with the state
 * shown when the row was bound. Calling setFollowed afterwards redraws the rows with the new
 * state.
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
import com.duowan.bbs.comm.GetAttentionListVar;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashSet;

/**
 * Rows of a followed-forums list: icon and name, and on one's own list a follow button whose
 * selected state means "followed". Every listed forum starts followed; unfollowed fids are kept
 * until followed again. Status rows (type 0) come from BaseListAdapter.
 */
public class FollowForumsAdapter extends BaseListAdapter<GetAttentionListVar.AttentionForum> {

    public interface ForumActionListener {
        void onForumClick(GetAttentionListVar.AttentionForum forum);

        /**
         * followed is the state the button showed when tapped, not the state after the tap.
         */
        void onFollowClick(GetAttentionListVar.AttentionForum forum, boolean followed);
    }

    public static class ForumHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView iconView;
        public TextView nameView;
        public TextView followView;

        public ForumHolder(View v) {
            super(v);
            iconView = (SimpleDraweeView) v.findViewById(R.id.iv_icon);
            nameView = (TextView) v.findViewById(R.id.tv_name);
            followView = (TextView) v.findViewById(R.id.tv_follow);
        }
    }

    /**
     * When false the follow button is hidden, so only row taps reach the listener.
     */
    private final boolean editable;
    private final ForumActionListener listener;
    /**
     * Holds fids as strings; any forum whose fid is absent counts as followed.
     */
    private final HashSet<String> unfollowed = new HashSet<String>();

    public FollowForumsAdapter(Context context, boolean editable, ForumActionListener listener) {
        super(context);
        this.editable = editable;
        this.listener = listener;
    }

    /**
     * Each fid is turned into a string first, so setFollowed(new int[]{7}, false) adds "7";
     * repeats are absorbed by the set, and an empty array still redraws.
     */
    public void setFollowed(int[] fids, boolean followed) {
        for (int fid : fids) {
            if (followed) {
                unfollowed.remove(String.valueOf(fid));
            } else {
                unfollowed.add(String.valueOf(fid));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        }
        return new ForumHolder(inflater.inflate(R.layout.follow_forum_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            super.onBindViewHolder(holder, position);
            return;
        }
        final GetAttentionListVar.AttentionForum item = getItem(position);
        ForumHolder h = (ForumHolder) holder;
        // An empty or null icon clears the image instead of parsing an empty URI.
        h.iconView.setImageURI(TextUtils.isEmpty(item.icon) ? null : Uri.parse(item.icon));
        h.nameView.setText(item.name);
        // Listeners are set again on every bind because a holder may be reused for another forum.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onForumClick(item);
            }
        });
        if (editable) {
            // Captured as final, so the click reports the state from this bind even if the set
            // changes before the next redraw.
            final boolean followed = !unfollowed.contains(item.fid);
            h.followView.setVisibility(View.VISIBLE);
            h.followView.setSelected(followed);
            h.followView.setText(followed ? R.string.forum_followed : R.string.follow);
            h.followView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFollowClick(item, followed);
                }
            });
        } else {
            h.followView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There are no header rows here, so every position before the last is a forum row.
        return isFooter(position) ? 0 : 1;
    }
}
