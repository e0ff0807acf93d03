/*
 * Lists user search results with a footer row from BaseListAdapter, showing an avatar, nickname,
 * optional signature and a follow button for each user. The row and its follow button share one
 * click listener, which tells them apart by view id. It then calls either onFollowClick or
 * onItemClick on the SearchUserActionListener given to the constructor, passing the position and
 * the item. The follow state comes from the item's is_subscribe field, so the button changes only
 * after the caller updates the item and the row is rebound.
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
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.comm.SearchUserListVar;
import com.facebook.drawee.view.SimpleDraweeView;

public class SearchUserAdapter extends BaseListAdapter<SearchUserListVar.SearchUserItem> {

    public static class SearchUserViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView avatarView;
        public TextView nicknameView;
        public TextView signatureView;
        public TextView followView;

        public SearchUserViewHolder(View itemView) {
            super(itemView);

            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            signatureView = (TextView) itemView.findViewById(R.id.tv_signature);
            followView = (TextView) itemView.findViewById(R.id.tv_follow);
        }
    }


    /**
     * Both the row and the follow button carry the position tag, so a click on either view can
     * find the item.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            SearchUserListVar.SearchUserItem item = getItem(position);
            // Clicks are routed by view id: the follow button goes to onFollowClick, and anything
            // else counts as a row click.
            if (v.getId() == R.id.tv_follow) {
                actionListener.onFollowClick(position, item);
            } else {
                actionListener.onItemClick(position, item);
            }
        }
    };

    private SearchUserActionListener actionListener;

    public SearchUserAdapter(Context context, SearchUserActionListener actionListener) {
        super(context);

        this.actionListener = actionListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        } else {
            return new SearchUserViewHolder(inflater.inflate(R.layout.search_user_item_view, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            super.onBindViewHolder(holder, position);
        } else {
            SearchUserListVar.SearchUserItem item = getItem(position);

            SearchUserViewHolder userViewHolder = (SearchUserViewHolder) holder;

            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(itemClickListener);

            // The avatar URL is built from the user id at the "middle" size.
            String avatarUrl = AvatarUrls.getAvatarUrl(item.uid, "middle");
            userViewHolder.avatarView.setImageURI(Uri.parse(avatarUrl));

            userViewHolder.nicknameView.setText(item.nickname);

            // The signature line is hidden when empty and made visible otherwise, because a
            // recycled holder may have hidden it.
            if (TextUtils.isEmpty(item.signature)) {
                userViewHolder.signatureView.setVisibility(View.GONE);
            } else {
                userViewHolder.signatureView.setVisibility(View.VISIBLE);
                userViewHolder.signatureView.setText(item.signature);
            }

            // Followed users (is_subscribe 1) get a disabled button with the followed label, so
            // the button does not respond to taps. Any other value shows an enabled follow button.
            if (item.is_subscribe == 1) {
                userViewHolder.followView.setEnabled(false);
                userViewHolder.followView.setText(context.getString(R.string.search_followed));
            } else {
                userViewHolder.followView.setEnabled(true);
                userViewHolder.followView.setText(context.getString(R.string.search_follow));
            }

            // The button needs its own tag because the listener reads the tag from the clicked
            // view, not from the row.
            userViewHolder.followView.setTag(position);
            userViewHolder.followView.setOnClickListener(itemClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            return 0;
        }

        return 1;
    }

    /**
     * Both callbacks receive the item along with its position, so the caller can update the item
     * and refresh just that row.
     */
    public interface SearchUserActionListener {

        void onItemClick(int position, SearchUserListVar.SearchUserItem item);

        void onFollowClick(int position, SearchUserListVar.SearchUserItem item);
    }
}
