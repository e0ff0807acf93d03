/*
 * Adapter for the system message list. Rows show the sender's avatar, name, relative time and
 * note, and notices with no sender (authorid 0 or below) get a fixed notification icon. A friend
 * request row carries an add-friend button whose tag is the row position; the shared listener
 * reads the item at that position and calls ForumApi.addFriend. addedUids records senders whose
 * request was accepted, and binding disables and relabels the button for them.
 */
package com.duowan.bbs.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.GetMessageListVar;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.util.RelativeTimeFormatter;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashSet;

/**
 * System messages (type 1 rows; type 0 is BaseListAdapter's status row). A friend request row
 * offers "add friend", which accepts the request (ForumApi.addFriend without a note); the outcome
 * arrives as an ActionResultEvent, and setFriendAdded marks a user whose request was accepted.
 */
public class SystemMessageAdapter extends BaseListAdapter<GetMessageListVar.NoticeItem> {

    public static class NoticeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatarView;
        public TextView nicknameView;
        public TextView timeView;
        public TextView messageView;
        public Button addFriendButton;

        public NoticeViewHolder(View itemView) {
            super(itemView);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            messageView = (TextView) itemView.findViewById(R.id.tv_msg);
            addFriendButton = (Button) itemView.findViewById(R.id.btn_add_friend);
        }
    }

    /**
     * Uids of senders whose request was accepted; entries are only added, never removed, while the
     * adapter lives.
     */
    private final HashSet<Integer> addedUids = new HashSet<Integer>();

    /**
     * One listener shared by every row; it finds the item from the position tag set during binding
     * and leaves the result to the ActionResultEvent.
     */
    private View.OnClickListener addFriendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GetMessageListVar.NoticeItem item = getItem((int) v.getTag());
            ForumApi.addFriend(item.authorid, null);
        }
    };

    public SystemMessageAdapter(Context context) {
        super(context);
    }

    /**
     * Redraws every row so all requests from this uid show the accepted label.
     */
    public void setFriendAdded(int uid) {
        addedUids.add(uid);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return super.onCreateViewHolder(parent, viewType);
        }
        return new NoticeViewHolder(inflater.inflate(R.layout.system_notice_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            super.onBindViewHolder(holder, position);
            return;
        }
        GetMessageListVar.NoticeItem item = getItem(position);
        NoticeViewHolder h = (NoticeViewHolder) holder;
        // An authorid above 0 means a real sender with an avatar URL; otherwise the local
        // notification drawable is shown.
        if (item.authorid > 0) {
            h.avatarView.setImageURI(Uri.parse(AvatarUrls.getAvatarUrl(item.authorid, "middle")));
        } else {
            h.avatarView.setImageResource(R.drawable.head_notification);
        }
        h.nicknameView.setText(item.author);
        // dateline is in seconds
        h.timeView.setText(RelativeTimeFormatter.formatTime(item.dateline * 1000L));
        h.messageView.setText(item.note);
        // Any row that is not a friend request with a sender hides the button, which matters
        // because holders are reused between row kinds.
        if ("friend_request".equals(item.type) && item.authorid > 0) {
            boolean added = addedUids.contains(item.authorid);
            h.addFriendButton.setVisibility(View.VISIBLE);
            // An accepted request keeps the button visible but disabled, with the added label.
            h.addFriendButton.setEnabled(!added);
            h.addFriendButton.setText(added ? R.string.system_message_friend_added : R.string.system_message_add_friend);
            // The adapter position at bind time, read back by addFriendListener to find the item.
            h.addFriendButton.setTag(position);
            h.addFriendButton.setOnClickListener(addFriendListener);
        } else {
            h.addFriendButton.setVisibility(View.GONE);
        }
    }
}
