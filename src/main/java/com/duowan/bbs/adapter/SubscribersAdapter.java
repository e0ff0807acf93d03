/*
 * Adapter for a fans or following list, built on BaseListAdapter. Each data row is a UserHolder
 * filled from a SubscribeUser, and the trailing status row is created and bound by the base class.
 * The avatar URL is always built from the uid, and a tap starts UserCenterActivity with the
 * adapter's context for that uid.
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
import com.duowan.bbs.activity.UserCenterActivity;
import com.duowan.bbs.comm.GetUserSubscribeListVar;
import com.duowan.bbs.util.AvatarUrls;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Rows of a fans / following list: avatar, name and signature. A tap opens the user's centre.
 * Status rows (type 0) come from BaseListAdapter.
 */
public class SubscribersAdapter extends BaseListAdapter<GetUserSubscribeListVar.SubscribeUser> {

    public static class UserHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatarView;
        public TextView nicknameView;
        public TextView signatureView;

        public UserHolder(View v) {
            super(v);
            avatarView = (SimpleDraweeView) v.findViewById(R.id.iv_avatar);
            nicknameView = (TextView) v.findViewById(R.id.tv_nickname);
            signatureView = (TextView) v.findViewById(R.id.tv_signature);
        }
    }

    public SubscribersAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        }
        return new UserHolder(inflater.inflate(R.layout.user_subscriber_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            super.onBindViewHolder(holder, position);
            return;
        }
        final GetUserSubscribeListVar.SubscribeUser item = getItem(position);
        UserHolder h = (UserHolder) holder;
        h.avatarView.setImageURI(Uri.parse(AvatarUrls.getAvatarUrl(item.uid, "middle")));
        // An empty or null nickname falls back to the account username.
        h.nicknameView.setText(TextUtils.isEmpty(item.nickname) ? item.username : item.nickname);
        h.signatureView.setText(item.signature);
        // Set on every bind, since the holder may be reused for another user; item is final so the
        // click opens the user of this bind.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterActivity.start(context, item.uid);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // No header rows, so every position before the last one is a user row.
        return isFooter(position) ? 0 : 1;
    }
}
