/*
 * Renders the "mine" tab: the login header, avatar, signature, guess statistics, coin count and
 * unread-message badge, plus entry rows that open other pages. refreshAll asks the server for the
 * profile and at once draws what is already known; the answer comes back later as a
 * GetUserInfoEvent, which stores it in userInfo and redraws. The EventBus handlers also react to
 * login changes and avatar uploads. They are only registered between onViewCreated and
 * onDestroyView. Most entry rows send a logged-out user to the login page instead of their target.
 */
package com.duowan;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.api.ApiRequests;
import com.duowan.api.ApiUrls;
import com.duowan.api.event.GetUserInfoEvent;
import com.duowan.bbs.AppContext;
import com.duowan.bbs.activity.AttentionActivity;
import com.duowan.bbs.activity.BaseFragment;
import com.duowan.bbs.event.AvatarUploadEvent;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.dwegame.R;
import com.duowan.login.LoginActivity;
import com.duowan.login.LoginEvent;
import com.duowan.login.LoginManager;
import com.duowan.util.PrefsHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private TextView nicknameView;
    private SimpleDraweeView avatarView;
    private TextView messageNumView;
    private TextView signatureView;
    private LinearLayout userInfoBlock;
    private LinearLayout noLoginLayout;
    private LinearLayout loginInfoLayout;
    private TextView guessNumView;
    private TextView winCountView;
    private TextView winRatioView;
    private TextView cornNumView;
    /**
     * Last profile the server returned. It stays null until a GetUserInfoEvent carries a non-null
     * user_info, and it is only written there. It can therefore outlive a logout, which is why the
     * rendering methods check isLoggedIn before they use it.
     */
    private GetUserInfoEvent.UserInfo userInfo;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_mine, container, false);

        nicknameView = (TextView) v.findViewById(R.id.user_nickname);
        avatarView = (SimpleDraweeView) v.findViewById(R.id.user_avatar);
        messageNumView = (TextView) v.findViewById(R.id.mine_message_num);
        signatureView = (TextView)v.findViewById(R.id.user_signature);
        userInfoBlock = (LinearLayout)v.findViewById(R.id.user_info_block);
        noLoginLayout = (LinearLayout)v.findViewById(R.id.ll_user_no_login);
        loginInfoLayout = (LinearLayout)v.findViewById(R.id.ll_user_login_info);
        guessNumView = (TextView) v.findViewById(R.id.mine_guess_num);
        winCountView = (TextView) v.findViewById(R.id.mine_win_count);
        winRatioView = (TextView) v.findViewById(R.id.mine_win_ratio);
        cornNumView = (TextView) v.findViewById(R.id.mine_corn_num);

        noLoginLayout.setOnClickListener(this);
        v.findViewById(R.id.user_login_info).setOnClickListener(this);
        v.findViewById(R.id.ll_corn).setOnClickListener(this);
        v.findViewById(R.id.ll_order).setOnClickListener(this);
        v.findViewById(R.id.ll_task).setOnClickListener(this);
        // This row's id comes from the bbs module's R, so the matching case in onClick must use
        // the same class.
        v.findViewById(com.duowan.bbs.R.id.ll_message).setOnClickListener(this);
        v.findViewById(R.id.ll_feedback).setOnClickListener(this);
        v.findViewById(R.id.ll_setting).setOnClickListener(this);

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration happens before refreshAll so that the GetUserInfoEvent answering its
        // request has a subscriber. It is paired with the unregister in onDestroyView.
        EventBus.getDefault().register(this);
        refreshAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment switched with show/hide is not recreated, so becoming visible again is the
        // point where the profile is fetched anew.
        if (!hidden) {
            refreshAll();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_user_no_login:
            // Both header areas share one target: the profile page for a logged-in user, otherwise
            // the login page.
            case R.id.user_login_info:
                if (LoginManager.getInstance().isLoggedIn()) {
                    UserInfoActivity.start(getActivity());
                } else {
                    LoginActivity.start(getActivity());
                }
                break;
            case R.id.ll_corn:
                openCornPage();
                break;
            case R.id.ll_order:
                if (LoginManager.getInstance().isLoggedIn()) {
                    openOrderPage();
                } else {
                    LoginActivity.start(getContext());
                }
                break;
            case R.id.ll_task:
                if (LoginManager.getInstance().isLoggedIn()) {
                    openTaskPage();
                } else {
                    LoginActivity.start(getContext());
                }
                break;
            case com.duowan.bbs.R.id.ll_message:
                if (LoginManager.getInstance().isLoggedIn()) {
                    MessageActivity.start(getActivity());
                } else {
                    LoginActivity.start(getContext());
                }
                break;
            case R.id.ll_feedback:
                openFeedback();
                break;
            case R.id.ll_setting:
                SettingActivity.start(getActivity());
                break;
        }
    }

    public void onEventMainThread(GetUserInfoEvent event) {
        // The guard skips events that arrive while the fragment is detached. A failed request or a
        // null user_info leaves the previous userInfo and views as they were.
        if (getActivity() == null) {
            return;
        }

        if (event.isSuccess()) {
            if (event.rsp.data.user_info != null) {
                userInfo = event.rsp.data.user_info;
                refreshLoginState();
                saveUserInfo();
            }
        }
    }

    public void onEventMainThread(AvatarUploadEvent avatarUploadEvent) {
        if (getActivity() == null) {
            return;
        }

        // Only the success flag and a non-empty returned path matter here. loadAvatar builds the
        // URL from the uid, not from the returned path.
        if (avatarUploadEvent.isSuccess() && !TextUtils.isEmpty(avatarUploadEvent.data.avatar)) {
            // The cached avatars of the uid are evicted, and the avatar is reloaded under a fresh URL
            // so the new image shows.
            AppContext.getInstance().evictAvatars(LoginManager.getInstance().getUid());
            loadAvatar();
        }
    }

    public void onEventMainThread(LoginEvent loginEvent) {
        if (getActivity() == null) {
            return;
        }

        // The login date is recorded only when the new status is logged in. Both login and logout
        // redraw the panel.
        if (loginEvent.status.isLoggedIn()) {
            saveLoginDate();
        }

        refreshAll();
        // 登录状态变化，跳顶部
        View container = getView().findViewById(R.id.scrollview);
        if (container != null) {
            container.scrollTo(0, 0);
        }
    }

    private void saveLoginDate() {
        // The server login callback fires at most once per formatted day. If the stored
        // "login_date" equals today's "yyyy-MM-dd" string, the call is skipped. Today is written
        // back either way.
        String lastDate = PrefsHelper.getString("login_date", "");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        if (lastDate.equals("") || !lastDate.equals(today)) {
            String pushChannelId = PrefsHelper.getString("push_channel_id", "");
            // When no push channel id has been stored, a fixed app identifier is sent in its
            // place.
            ApiRequests.loginCallback(pushChannelId.equals("") ? "egame_android_app" : pushChannelId);
        }

        PrefsHelper.putString("login_date", today);
    }

    private void updateMessageBadge() {
        // The badge is hidden when logged out, when no profile has arrived yet, or when the count
        // is zero or negative.
        if (!LoginManager.getInstance().isLoggedIn() || userInfo == null || userInfo.unread_msg_count <= 0) {
            messageNumView.setVisibility(View.GONE);
        } else {
            messageNumView.setVisibility(View.VISIBLE);
            messageNumView.setText(userInfo.unread_msg_count + "");
        }
    }

    private void showUserStats() {
        if(userInfo != null){
            signatureView.setText(userInfo.slogan);
            guessNumView.setText(""+userInfo.guess_join_count);
            winCountView.setText(""+userInfo.guess_win_count);
            // The ratio is computed only when the join count is positive, which avoids dividing by
            // zero. If the join count is zero, the ratio label keeps its earlier text.
            if(userInfo.guess_join_count > 0){
                if(userInfo.guess_win_count > userInfo.guess_join_count) {
                    // Wins are clamped to joins, and the clamped value is written back into
                    // userInfo, so the ratio never exceeds 100%.
                    userInfo.guess_win_count = userInfo.guess_join_count;
                }
                double ratio = (double)userInfo.guess_win_count/(double)userInfo.guess_join_count;
                // The "%" pattern multiplies by 100 and keeps one decimal. For example, 3 wins of
                // 8 joins gives 0.375, shown as "37.5%". 1 of 3 shows "33.3%".
                DecimalFormat df = new DecimalFormat("#0.0%");//格式化小数
                winRatioView.setText(df.format(ratio));
            }
            cornNumView.setText(getString(R.string.mine_info_corn_num_format, userInfo.wanbi));
            cornNumView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshLoginState() {
        if (LoginManager.getInstance().isLoggedIn()) {
            // The fetched profile's nickname wins. Before the first profile arrives, the login
            // manager's nickname is shown.
            String name = userInfo != null ? userInfo.nickname : LoginManager.getInstance().getNickname();
            nicknameView.setText(name);

            noLoginLayout.setVisibility(View.GONE);
            loginInfoLayout.setVisibility(View.VISIBLE);

            loadAvatar();
            showUserStats();
        } else {
            // The cast chooses the Uri overload and clears the avatar image.
            avatarView.setImageURI((Uri) null);
            noLoginLayout.setVisibility(View.VISIBLE);
            loginInfoLayout.setVisibility(View.GONE);
            cornNumView.setVisibility(View.GONE);
        }

        updateMessageBadge();
    }

    void refreshAll() {
        // The request is asynchronous, so the redraw right after it uses the old userInfo. Fresh
        // data is drawn when the GetUserInfoEvent arrives.
        requestUserInfo();
        refreshLoginState();
    }

    private void requestUserInfo() {
        ApiRequests.requestUserInfo();
    }

    private void saveUserInfo() {
        // Only the nickname and the slogan are written to preferences.
        PrefsHelper.putString("user_name", userInfo.nickname);
        PrefsHelper.putString("user_signature", userInfo.slogan);
    }

    private void loadAvatar() {
        String avatarUrl = AvatarUrls.getAvatarUrl(LoginManager.getInstance().getUid(), "big");
        // The current time makes each URL unique, so the image pipeline fetches the picture again
        // instead of serving a cached copy. This is how a new upload appears.
        String url = avatarUrl + "?time=" + System.currentTimeMillis();
        avatarView.setImageURI(Uri.parse(url));
    }

    private void openFeedback() {
        AttentionActivity.start(getActivity(), 2670);
    }

    private void openCornPage() {
        WebViewActivity.start(getActivity(), ApiUrls.mallIndexUrl, null, false, false, true, false);
    }

    private void openTaskPage() {
        WebViewActivity.start(getActivity(), ApiUrls.taskListUrl, getString(R.string.mine_task));
    }

    private void openOrderPage() {
        WebViewActivity.start(getActivity(), ApiUrls.exchangeOrderListUrl, getString(R.string.mine_order));
    }
}
