/*
 * Lists friends for selection from one flat list that mixes section-header items and friend items,
 * with a footer row from BaseListAdapter. getItemViewType takes the type from each item's
 * isSection flag (1 for a section, 2 for a friend, 0 for the footer), and both view creation and
 * binding branch on it. Only friend rows are clickable. A tap passes the tapped item to the
 * FriendSelectListener given to the constructor.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.comm.GetFriendVar;
import com.facebook.drawee.view.SimpleDraweeView;

public class FriendAdapter extends BaseListAdapter<GetFriendVar.FriendItem> {

    public interface FriendSelectListener {
        void onFriendSelected(GetFriendVar.FriendItem item);
    }

    public static class FriendViewHolder extends RecyclerView.ViewHolder {

        public TextView sectionView;
        public SimpleDraweeView avatarView;
        public TextView nicknameView;

        public View dividerView;

        /**
         * Friend rows look up the avatar, name and divider views, while section rows look up only
         * the section label. The other fields stay null.
         */
        public FriendViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == 2) {
                avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
                nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);

                dividerView = itemView.findViewById(R.id.divider_view);
            } else {
                sectionView = (TextView) itemView.findViewById(R.id.tv_section);
            }
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set in onBindViewHolder, so it matches the row as
            // last bound.
            int position = (int) v.getTag();
            // With a null listener, taps do nothing.
            if (friendClickListener != null) {
                friendClickListener.onFriendSelected(getItem(position));
            }
        }
    };

    private FriendSelectListener friendClickListener;

    public FriendAdapter(Context context, FriendSelectListener listener) {
        super(context);

        friendClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        } else if (viewType == 1) {
            return new FriendViewHolder(inflater.inflate(R.layout.select_friend_section_view, parent, false), viewType);
        }

        // Any type other than 0 and 1 gets the friend row layout, which covers type 2.
        return new FriendViewHolder(inflater.inflate(R.layout.select_friend_item_view, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            GetFriendVar.FriendItem item = getItem(position);

            FriendViewHolder friendViewHolder = (FriendViewHolder) holder;

            if (viewType == 1) {
                // A section item carries its header text in username.
                friendViewHolder.sectionView.setText(item.username);
            } else {
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(itemClickListener);

                String avatarUrl = AvatarUrls.getAvatarUrl(item.uid, "middle");
                friendViewHolder.avatarView.setImageURI(Uri.parse(avatarUrl));
                friendViewHolder.nicknameView.setText(item.username);

                // no divider above the next section header
                if (position + 1 < getItemCount() && getItemViewType(position + 1) == 1) {
                    friendViewHolder.dividerView.setVisibility(View.GONE);
                } else {
                    friendViewHolder.dividerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            return 0;
        }

        // Every non-footer position looks up its item here, so each row's type follows the data.
        if (getItem(position).isSection) {
            return 1;
        }

        return 2;
    }
}
