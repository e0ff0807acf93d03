/*
 * Shows the other user's avatar and name on the chat settings screen and routes its rows. The user
 * row opens that user's profile, and the shield row records the user in the blacklist and then
 * opens the blacklist screen. Every value comes from the arguments bundle, read under the same
 * keys ChatActivity.launch writes.
 */
package com.duowan.bbs.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.duowan.bbs.R;
import com.duowan.bbs.util.AvatarUrls;

public class ChatDetailFragment extends BaseFragment {

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView signatureView;

    private ToggleButton newMessageTip;

    /**
     * One shared listener serves every row and dispatches on view id; the arguments must hold
     * bbsuid and username for the profile and shield branches.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                getActivity().onBackPressed();
            } else if (id == R.id.rl_user) {
                UserCenterActivity.start(getActivity(), getArguments().getInt("com.duowan.bbs.bbsuid"));
            } else if (id == R.id.rl_clear_chat_record) {
            } else if (id == R.id.rl_shield_message) {
                // Adds the talker by uid and name, then starts BlackistActivity; both values come
                // from the conversation's arguments.
                BlacklistFragment.add(getArguments().getInt("com.duowan.bbs.bbsuid"), getArguments().getString("com.duowan.bbs.username"));
                BlackistActivity.launch(getActivity());
            } else if (id == R.id.btn_new_message_tip) {
            }
        }
    };

    /**
     * Its arguments are the conversation's (ChatActivity's extras): talker uid and name.
     */
    public static ChatDetailFragment newInstance() {
        return new ChatDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_detail, container, false);
        view.findViewById(R.id.iv_back).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_user).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_clear_chat_record).setOnClickListener(clickListener);
        view.findViewById(R.id.rl_shield_message).setOnClickListener(clickListener);

        newMessageTip = (ToggleButton) view.findViewById(R.id.btn_new_message_tip);
        newMessageTip.setOnClickListener(clickListener);

        avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
        nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
        signatureView = (TextView) view.findViewById(R.id.tv_signature);
        // The avatar address is built from the talker's uid with the "middle" size, the same
        // helper ChatFragment uses for the sender's own avatar, and the nickname is the username
        // passed in.
        avatarView.setImageURI(Uri.parse(AvatarUrls.getAvatarUrl(getArguments().getInt("com.duowan.bbs.bbsuid"), "middle")));
        nicknameView.setText(getArguments().getString("com.duowan.bbs.username"));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
