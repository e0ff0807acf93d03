/*
 * Shows a forum user's profile page, either for the signed-in user (uid 0, or equal to the
 * logged-in uid) or for another member. onCreateView binds the views and one shared click
 * listener. onViewCreated reads the uid argument, registers with EventBus, picks which rows the
 * mode shows and asks ForumApi for the profile. Results come back as main-thread events:
 * UserProfileEvent fills the header, counters, forums and posts, and the other events update the
 * follow state, avatar, signature or unread count, or trigger a reload. The fill methods and
 * several click handlers read userProfile, which only a successful UserProfileEvent sets. The
 * avatar is fetched through the Fresco pipeline, and a heavily shrunk, blurred copy of it becomes
 * the cover background.
 */
package com.duowan.bbs.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.duowan.MainActivity;
import com.duowan.bbs.AppContext;
import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.bbs.comm.GetUserProfileVar;
import com.duowan.bbs.comm.ImageItem;
import com.duowan.bbs.comm.SubscribeUserEvent;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.event.AvatarUploadEvent;
import com.duowan.bbs.event.FollowEvent;
import com.duowan.bbs.event.NoticeEvent;
import com.duowan.bbs.event.UnfollowEvent;
import com.duowan.bbs.event.UserProfileEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.BlurUtil;
import com.duowan.view.LoadDataStateView;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginEvent;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserCenterFragment extends BaseFragment {

    /**
     * Profile being shown. 0 means the signed-in user. A positive value that differs from
     * LoginManager's uid switches every mode check in this class to the "other user" layout and
     * behaviour.
     */
    private int uid;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Shows loading, error and empty states. setLoadState keeps it in step with refreshLayout, so
     * only one of the two is visible.
     */
    private LoadDataStateView loadDataStateView;
    private View container;
    private View toolBar;
    private View backButton;
    private View editButton;
    private Button followButton;
    private View infoRow;
    private View avatarLayout;
    private View signatureRow;
    private ImageView coverImage;
    private SimpleDraweeView avatarImage;
    private ImageView genderImage;
    private TextView nicknameText;
    private ImageView groupImage;
    private ImageView ruanmeiImage;
    private TextView ageText;
    private TextView locationText;
    private TextView jifenText;
    private TextView moneyText;
    private TextView honorText;
    private TextView duowancaoText;
    private TextView signatureText;

    private View fansRow;
    private TextView fansTitle;
    private TextView fansCount;
    private View followersRow;
    private TextView followersTitle;
    private TextView followersCount;
    private View followersDivider;
    private View collectionsRow;
    private TextView collectionsCount;
    private View signRow;
    private View signDivider;
    private View messagesRow;
    private TextView messagesCount;
    private View tipView;
    private View forumsRow;
    private TextView forumCount;
    private TextView myForumText;
    private View postsRow;
    private TextView postTitle;
    private TextView postCount;
    private LinearLayout postsList;
    private TextView nonPostsText;
    private View settingRow;
    private View changeUserRow;
    private View nightRow;
    private ToggleButton nightToggle;
    private View sendMsgRow;
    private View growthRow;

    /**
     * Created on each follow click and dismissed when any SubscribeUserEvent arrives while the
     * fragment is attached.
     */
    private ProgressDialogFragment progressDialog;
    /**
     * Profile from the latest successful UserProfileEvent for this uid. It is null until then.
     * Event handlers update its subscribe flag and its nickname field in place.
     */
    private GetUserProfileVar.UserProfile userProfile;
    private View popupView;
    /**
     * Created lazily on the first avatar tap and reused afterwards. toggleAvatarPopup shows or
     * dismisses it.
     */
    private PopupWindow avatarPopup;

    /**
     * Sets no arguments, so onViewCreated falls back to uid 0 and the fragment shows the signed-in
     * user's own page.
     */
    public static UserCenterFragment newInstance(){
        return new UserCenterFragment();
    }

    /**
     * 根据用户的uid，自动判断是查看自身还是其他用户
     * @param uid 0表示查看自身，正数为其他用户uid
     */
    public static UserCenterFragment newInstance(int uid){
        UserCenterFragment userCenterFragment = new UserCenterFragment();
        Bundle bundle = new Bundle();
        // The key must match the one onViewCreated checks with containsKey, or the uid is ignored
        // and treated as 0.
        bundle.putInt("com.duowan.bbs.UID", uid);
        userCenterFragment.setArguments(bundle);
        return userCenterFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.user_center_fragment, container, false);

        loadDataStateView = (LoadDataStateView) view.findViewById(R.id.load_data_state_view);
        loadDataStateView.setOnRetryListener(new LoadDataStateView.OnRetryListener() {
            @Override
            public void retryLoadData() {
                // Retry bypasses the cache (cacheFirst false). The state view only offers retry
                // after an error or empty state, so fresh data is wanted.
                loadData(false);
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Pull-to-refresh also fetches uncached data. The spinner is stopped in the
        // UserProfileEvent handler, whatever the result.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        this.container = view.findViewById(R.id.ll_container);
        toolBar = view.findViewById(R.id.ll_tool_bar);
        backButton = view.findViewById(R.id.iv_back);
        editButton = view.findViewById(R.id.btn_edit);
        followButton = (Button) view.findViewById(R.id.btn_follow);
        infoRow = view.findViewById(R.id.rl_info);
        avatarLayout = view.findViewById(R.id.fl_avatar);
        signatureRow = view.findViewById(R.id.rl_signature);

        coverImage = (ImageView) view.findViewById(R.id.iv_cover);
        avatarImage = (SimpleDraweeView) view.findViewById(R.id.iv_avatar);
        genderImage = (ImageView) view.findViewById(R.id.iv_gender);
        nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
        groupImage = (ImageView) view.findViewById(R.id.iv_group);
        ruanmeiImage = (ImageView) view.findViewById(R.id.iv_ruanmei);
        ageText = (TextView) view.findViewById(R.id.tv_age);
        locationText = (TextView) view.findViewById(R.id.tv_location);
        jifenText = (TextView) view.findViewById(R.id.tv_jifen);
        moneyText = (TextView) view.findViewById(R.id.tv_money);
        honorText = (TextView) view.findViewById(R.id.tv_honor);
        duowancaoText = (TextView) view.findViewById(R.id.tv_duowancao);
        signatureText = (TextView) view.findViewById(R.id.tv_signature);

        fansRow = view.findViewById(R.id.rl_my_fans);
        fansTitle = (TextView) view.findViewById(R.id.tv_fans_title);
        fansCount = (TextView) view.findViewById(R.id.tv_fans_count);
        followersRow = view.findViewById(R.id.rl_my_followers);
        followersTitle = (TextView) view.findViewById(R.id.tv_followers_title);
        followersCount = (TextView) view.findViewById(R.id.tv_followers_count);
        followersDivider = view.findViewById(R.id.followers_divider);
        collectionsRow = view.findViewById(R.id.rl_my_collections);
        collectionsCount = (TextView) view.findViewById(R.id.tv_collections_count);
        signRow = view.findViewById(R.id.rl_my_sign);
        signDivider = view.findViewById(R.id.sign_divider);
        messagesRow = view.findViewById(R.id.rl_my_messages);
        messagesCount = (TextView) view.findViewById(R.id.tv_messages_count);

        tipView = view.findViewById(R.id.tip_view);
        // The tip overlay shares the fragment-wide click listener, which fades it out and records
        // that it has been seen.
        tipView.setOnClickListener(clickListener);

        forumsRow = view.findViewById(R.id.rl_my_forums);
        forumCount = (TextView) view.findViewById(R.id.tv_forum_count);
        myForumText = (TextView) view.findViewById(R.id.tv_my_forum);
        postsRow = view.findViewById(R.id.rl_my_posts);
        postTitle = (TextView) view.findViewById(R.id.tv_post_title);
        postCount = (TextView) view.findViewById(R.id.tv_post_count);
        postsList = (LinearLayout) view.findViewById(R.id.ll_posts_list);
        nonPostsText = (TextView) view.findViewById(R.id.tv_non_posts);

        settingRow = view.findViewById(R.id.rl_setting);
        changeUserRow = view.findViewById(R.id.rl_change_user);
        nightRow = view.findViewById(R.id.rl_night);
        nightToggle = (ToggleButton) view.findViewById(R.id.btn_night);

        sendMsgRow = view.findViewById(R.id.ll_send_msg);
        growthRow = view.findViewById(R.id.rl_my_growth);
        // The growth row is hidden in both modes. configureViewMode never makes it visible again.
        growthRow.setVisibility(View.GONE);

        backButton.setOnClickListener(clickListener);
        editButton.setOnClickListener(clickListener);
        followButton.setOnClickListener(clickListener);
        avatarLayout.setOnClickListener(clickListener);
        signatureRow.setOnClickListener(clickListener);
        fansRow.setOnClickListener(clickListener);
        followersRow.setOnClickListener(clickListener);
        collectionsRow.setOnClickListener(clickListener);
        signRow.setOnClickListener(clickListener);
        messagesRow.setOnClickListener(clickListener);
        forumsRow.setOnClickListener(clickListener);
        postsRow.setOnClickListener(clickListener);
        settingRow.setOnClickListener(clickListener);
        changeUserRow.setOnClickListener(clickListener);
        nightToggle.setOnClickListener(clickListener);
        sendMsgRow.setOnClickListener(clickListener);
        // Runs last, because the pre-draw listener it installs reads coverImage, which must
        // already be bound above.
        applyCoverBlur();
        return view;
    }

    /**
     * Must run after uid is known and before any data arrives. It only changes visibility,
     * clickability, sizes and titles, and the fill methods later rely on the rows it has hidden
     * staying hidden.
     */
    private void configureViewMode() {
        // Other-user mode: a positive uid that is not the logged-in account. uid 0, or the user's
        // own uid passed explicitly, falls to the own-profile branch.
        if (uid > 0 && uid != LoginManager.getInstance().getUid()) {
            // Uses the user_center info height. setBlurredBackground applies the same condition,
            // so the blurred cover is sized to whichever header height is set here.
            infoRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.user_center_info_height)));

            backButton.setVisibility(View.VISIBLE);
            locationText.setVisibility(View.GONE);

            followButton.setVisibility(View.VISIBLE);
            sendMsgRow.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);

            collectionsRow.setVisibility(View.GONE);
            signRow.setVisibility(View.GONE);
            messagesRow.setVisibility(View.GONE);
            settingRow.setVisibility(View.GONE);
            changeUserRow.setVisibility(View.GONE);
            nightRow.setVisibility(View.GONE);

            // Avatar, signature and the fan and follow rows stop responding, so another user's
            // profile cannot be edited and their lists cannot be opened from here.
            avatarLayout.setClickable(false);
            signatureRow.setClickable(false);
            fansRow.setClickable(false);
            followersRow.setClickable(false);
            // Removes the arrow-style compound drawables, since these counts are no longer
            // tappable.
            fansCount.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            followersCount.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            fansTitle.setText(getString(R.string.ta_fans));
            followersTitle.setText(getString(R.string.ta_followers));
            // Bottom padding the height of the item3 dimension keeps the last rows clear of the
            // send-message bar shown above.
            container.setPadding(0,
                    0,
                    0,
                    getResources().getDimensionPixelSize(R.dimen.personal_center_item3_height));
            ((RelativeLayout.LayoutParams) followersDivider.getLayoutParams()).setMargins(0,0,0,0);

        } else {
            // Debuggable builds swap the sign-in and settings rows for the messages row and show a
            // back button. Release builds show sign-in, settings and change-user instead.
            if(AppContext.getInstance().isDebuggable()){
                backButton.setVisibility(View.VISIBLE);
                signRow.setVisibility(View.GONE);
                messagesRow.setVisibility(View.VISIBLE);
                settingRow.setVisibility(View.GONE);
                changeUserRow.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.GONE);
                signRow.setVisibility(View.VISIBLE);
                messagesRow.setVisibility(View.GONE);
                settingRow.setVisibility(View.VISIBLE);
                changeUserRow.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) signDivider.getLayoutParams()).setMargins(0,0,0,0);
            }
            infoRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.personal_center_info_height)
            ));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered with the view, not the fragment, because every onEventMainThread handler
        // touches views. onDestroyView unregisters to match.
        EventBus.getDefault().register(this);

        // uid is read here, not in onCreate, and must be set before configureViewMode and
        // loadData, which both depend on it.
        if(getArguments() != null && getArguments().containsKey("com.duowan.bbs.UID")){
            uid = getArguments().getInt("com.duowan.bbs.UID");
        } else {
            uid = 0;
        }

        configureViewMode();

        // Hides the content and shows the loading state until the first UserProfileEvent decides
        // the final state.
        setLoadState(LoadDataStateView.STATE_LOADING);
        // The first load allows cached data (cacheFirst true). Refreshes, retries, logins and
        // follow changes all pass false.
        loadData(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the picture picker's request code. Only the first selected picture is uploaded,
        // with a null first argument to editProfile. The reply comes back as an AvatarUploadEvent.
        if(requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null){
            // 选择图片返回后
            ArrayList<ImageItem> pics = (ArrayList<ImageItem>) data.getSerializableExtra("selected_pic");
            if(pics != null && pics.size() > 0){
                ForumApi.editProfile(null, pics.get(0).path);
            }
        }
        //从登录页返回
        if(requestCode == 1) {
            // Only when the user is still logged out after returning does the hosting MainActivity
            // get asked to refresh its user state.
            if (!LoginManager.getInstance().isLoggedIn() && getActivity() instanceof MainActivity){
                ((MainActivity) getActivity()).refreshUser();
            }
        }
    }

    /**
     * Shows the combined notice and private-message count. For example, 3 notices and 2 messages
     * show "5". Any sum that is not positive shows "0".
     */
    public void onEventMainThread(NoticeEvent e) {
        if (e.noticeCount + e.pmCount > 0) {
            messagesCount.setText(String.valueOf(e.noticeCount + e.pmCount));
        } else {
            messagesCount.setText(String.valueOf(0));
        }
    }

    /**
     * Any profile reply stops the refresh spinner, but only one whose request uid equals this
     * fragment's uid changes the page. This keeps replies meant for other profile screens out.
     */
    public void onEventMainThread(UserProfileEvent ev) {
        if(getActivity() != null) {
            refreshLayout.setRefreshing(false);
            if (uid == ev.req.uid) {
                // Starts from the current state, so a failed pull-to-refresh after a successful
                // load keeps the loaded content. Only a failure during the initial loading state
                // becomes STATE_ERROR.
                int state = loadDataStateView.getLoadDataState();
                if (ev.isSuccess()) {
                    userProfile = ev.rsp.Variables.space;
                    // A successful reply without a space object counts as empty data, and the
                    // views are left untouched.
                    if (userProfile == null) {
                        state = LoadDataStateView.STATE_DATA_EMPTY;
                    } else {
                        state = LoadDataStateView.STATE_LOADED;
                        refreshUserViews();
                    }
                } else {
                    if(state == LoadDataStateView.STATE_LOADING) {
                        state = LoadDataStateView.STATE_ERROR;
                    }
                    // A reply asking for login opens the login screen with request code 1.
                    // onActivityResult handles the return.
                    if (ev.rsp != null && ev.rsp.needLogin()) {
                        Intent i = LoginIntents.createLoginIntent(getActivity());
                        startActivityForResult(i, 1);
                    }
                }
                setLoadState(state);
                // Called after every matching reply, including failures. The tip itself decides
                // whether to appear.
                showTipIfNeeded();
            }
        }
    }

    /**
     * Reacts only on the user's own page (uid 0, or the logged-in uid). The same event type
     * carries both avatar uploads and signature edits.
     */
    public void onEventMainThread(AvatarUploadEvent ev) {
        if(getActivity() != null) {
            if (uid == 0 || (LoginManager.getInstance().isLoggedIn() && uid == LoginManager.getInstance().getUid())) {
                if (ev.isSuccess()) {
                    if (!TextUtils.isEmpty(ev.data.avatar)) {
                        // loadAvatar fetches the avatar again with a fresh timestamp and evicts
                        // cached copies, so the new picture replaces the old one.
                        loadAvatar();
                    }
                    if (!TextUtils.isEmpty(ev.data.signature)) {
                        // The profile's nickname field holds the signature text: fillUserInfo also
                        // puts nickname into signatureText, so later refills keep the edited
                        // value.
                        userProfile.nickname = ev.data.signature;
                        signatureText.setText(ev.data.signature);
                    }
                } else {
                    // Failure toasts only appear when the event carries no signature. The server's
                    // message is preferred, with a fixed fallback text.
                    if(ev.data.signature == null) {
                        if (ev.rsp != null && ev.rsp.Message != null && ev.rsp.Message.messagestr != null) {
                            ToastUtil.makeText(getActivity(), ev.rsp.Message.messagestr, R.drawable.pic_failed,Toast.LENGTH_SHORT).show();
                        } else {
                            ToastUtil.makeText(getActivity(), "修改失败", R.drawable.pic_failed,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * The progress dialog from the follow click is closed first, for any matching or non-matching
     * reply, so it never stays on screen.
     */
    public void onEventMainThread(SubscribeUserEvent e) {
        if(getActivity() != null) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // Applies only to this page's uid and never on the user's own page. The request's
            // isSubscribe value tells the result apart: "on" means followed, anything else means
            // unfollowed.
            if(e.req.uid == uid && uid != LoginManager.getInstance().getUid()) {
                if (e.isSuccess()) {
                    if(e.req.isSubscribe.equals("on")) {
                        ToastUtil.makeText(getActivity(), R.string.attention_success, R.drawable.pic_success,Toast.LENGTH_SHORT).show();
                        // The local flag is updated in place, so the next follow click sends the
                        // opposite request without reloading the profile.
                        userProfile.is_subscribe = 1;
                        followButton.setText(getString(R.string.un_follow));
                    } else{
                        ToastUtil.makeText(getActivity(), R.string.attention_cancel_success, R.drawable.pic_success,Toast.LENGTH_SHORT).show();
                        userProfile.is_subscribe = 0;
                        followButton.setText(getString(R.string.follow));
                    }
                } else {
                    // Priority: login required opens login with request code 1, then the server's
                    // message, then a generic failure toast.
                    if (e.rsp != null && e.rsp.needLogin()) {
                        Intent i = LoginIntents.createLoginIntent(getActivity());
                        startActivityForResult(i, 1);
                    } else if(e.rsp != null && e.rsp.Message != null && e.rsp.Message.messagestr != null){
                        ToastUtil.makeText(getActivity(), e.rsp.Message.messagestr, R.drawable.pic_failed,Toast.LENGTH_SHORT).show();
                    } else {
                        ToastUtil.makeText(getActivity(), R.string.attention_failed, R.drawable.pic_failed,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    //登录或注销后，刷新用户数据或显示未登录状态
    public void onEventMainThread(LoginEvent e){
        if(getActivity() != null){
            // Logging in shows loading and fetches fresh data for the current uid. Logging out
            // leaves the error state, with the content hidden.
            if(e.status.isLoggedIn()){
                setLoadState(LoadDataStateView.STATE_LOADING);
                loadData(false);
            } else {
                setLoadState(LoadDataStateView.STATE_ERROR);
            }
            // Scrolls back to the top so the refreshed or logged-out page starts from the header.
            View scrollView = getView().findViewById(R.id.sv_container);
            if(scrollView != null){
                scrollView.scrollTo(0,0);
            }
        }
    }

    /**
     * A successful unfollow reported by any screen triggers an uncached reload, so the counts here
     * stay current.
     */
    public void onEventMainThread(UnfollowEvent e){
        if(getActivity() != null && e.isSuccess()){
            loadData(false);
        }
    }

    public void onEventMainThread(FollowEvent e){
        if(getActivity() != null && e.isSuccess()){
            loadData(false);
        }
    }

    /**
     * Only STATE_LOADED shows the content. Every other state (loading, error, empty) hides it and
     * lets the state view show its own UI.
     */
    private void setLoadState(int state){
        switch (state) {
            case LoadDataStateView.STATE_LOADED:
                refreshLayout.setVisibility(View.VISIBLE);
                break;
            default:
                refreshLayout.setVisibility(View.GONE);
                break;
        }
        loadDataStateView.updateView(state);
    }

    private void loadData(boolean cacheFirst) {
        // The result is delivered asynchronously as a UserProfileEvent for this uid. Nothing is
        // returned here.
        ForumApi.fetchUserProfile(uid, cacheFirst);
    }

    private void refreshUserViews(){
        // Forums and posts are filled before the header. Both read the already-set userProfile.
        fillForumsAndPosts();
        fillUserInfo();
    }

    private void fillUserInfo() {
        // loadAvatar needs userProfile set, which holds here because this runs only after a
        // non-null profile arrives.
        loadAvatar();

        nicknameText.setText(userProfile.username);
        // Looks up a drawable named after the group id. For example, groupid 7 looks for "group7".
        // getIdentifier returns 0 when there is no such drawable, and the badge is then hidden.
        String imgName = String.format("group%d", userProfile.groupid);
        int groupLogoId = getResources().getIdentifier(imgName, "drawable", getContext().getPackageName());
        if(groupLogoId > 0) {
            groupImage.setImageResource(groupLogoId);
            groupImage.setVisibility(View.VISIBLE);
        } else {
            groupImage.setVisibility(View.GONE);
        }

        ruanmeiImage.setVisibility(userProfile.vcat_id == 1 ? View.VISIBLE : View.GONE);
        ageText.setText(getString(R.string.my_age, userProfile.age));
        signatureText.setText(userProfile.nickname);

        // Gender 1 shows the male icon and 2 the female icon. 0 and any other value hide the icon.
        if (userProfile.gender != 0) {
            genderImage.setVisibility(View.VISIBLE);
            if (userProfile.gender == 1) {
                genderImage.setImageResource(R.drawable.ico_male);
            } else if (userProfile.gender == 2) {
                genderImage.setImageResource(R.drawable.ico_female);
            } else {
                genderImage.setVisibility(View.GONE);
            }
        }else {
            genderImage.setVisibility(View.GONE);
        }
        //不是自己的时候
        if (uid > 0 && uid != LoginManager.getInstance().getUid()) {
            if (userProfile.is_subscribe == 1) {
                followButton.setText(getString(R.string.un_follow));
            } else {
                followButton.setText(getString(R.string.follow));
            }
        }

        // Credit fields map to the four counters as follows: extcredits8 to jifen, 1 to money, 2
        // to honor and 4 to duowancao.
        jifenText.setText(String.valueOf(userProfile.extcredits8));
        moneyText.setText(String.valueOf(userProfile.extcredits1));
        honorText.setText(String.valueOf(userProfile.extcredits2));
        duowancaoText.setText(String.valueOf(userProfile.extcredits4));
        fansCount.setText(String.valueOf(userProfile.follower));
        followersCount.setText(String.valueOf(userProfile.following));

        // The collections count is filled only on the user's own page, the only mode in which its
        // row is visible.
        if (uid == 0 || (LoginManager.getInstance().isLoggedIn() && uid == LoginManager.getInstance().getUid())) {
            collectionsCount.setText(String.valueOf(userProfile.favour_thread_num));
        }
    }

    private void loadAvatar(){
        if(userProfile != null) {
            // Built from the profile's own uid, not the fragment's uid field, so it also works
            // when uid is 0. The timestamp query makes each call a distinct URL, so the pipeline
            // cannot serve a stale cached copy.
            String url = AvatarUrls.getAvatarUrl(userProfile.uid, "big");
            url += "?time=" + System.currentTimeMillis();

            // Eviction targets the logged-in uid when showing oneself via 0, otherwise the viewed
            // uid, so that other views of that avatar reload too.
            if(uid == 0){
                AppContext.getInstance().evictAvatars(LoginManager.getInstance().getUid());
            } else {
                AppContext.getInstance().evictAvatars(uid);
            }

            com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource =
                    com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(com.facebook.imagepipeline.request.ImageRequest.fromUri(url), null);
            // The subscriber runs on the UI-thread executor, so the view updates inside it need no
            // extra posting.
            dataSource.subscribe(new com.facebook.datasource.BaseDataSubscriber<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>() {
                @Override
                public void onNewResultImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
                    // Intermediate results, such as progressive decodes, are ignored. Only the
                    // final result is used.
                    if (!dataSource.isFinished()) {
                        return;
                    }
                    // The reference is closed in the finally block on every path, including the
                    // early return when the fragment is detached, so the pipeline can release the
                    // image.
                    com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> reference = dataSource.getResult();
                    try {
                        if (getActivity() == null) return;

                        Bitmap bitmap = null;
                        com.facebook.imagepipeline.image.CloseableImage closeableImage = null;
                        if(reference != null){
                            closeableImage = reference.get();
                            if(closeableImage instanceof com.facebook.imagepipeline.image.CloseableBitmap){
                                Bitmap b = ((com.facebook.imagepipeline.image.CloseableBitmap) closeableImage).getUnderlyingBitmap();
                                // Makes a Bitmap of the same size from the pipeline's bitmap for
                                // use after the reference is closed.
                                bitmap = Bitmap.createScaledBitmap(b, b.getWidth(), b.getHeight(), false);
                            }
                            else if(closeableImage instanceof com.facebook.imagepipeline.image.CloseableAnimatedImage){
                                // For animated avatars, only the first frame is rendered into a
                                // new ARGB_8888 bitmap and used as a still image.
                                AnimatedImage fi = ((com.facebook.imagepipeline.image.CloseableAnimatedImage) closeableImage).getImage();
                                if(fi != null && fi.getFrameCount() > 0){
                                    AnimatedImageFrame f = fi.getFrame(0);
                                    if(f != null) {
                                        bitmap = Bitmap.createBitmap(f.getWidth(), f.getHeight(), Bitmap.Config.ARGB_8888);
                                        f.renderFrame(f.getWidth(), f.getHeight(), bitmap);
                                    }
                                }
                            }
                        }
                        // Called with null when the result is missing or of another image type.
                        // That path shows the placeholder cover.
                        setBackgroundBitmap(bitmap);
                    } finally {
                        com.facebook.common.references.CloseableReference.closeSafely(reference);
                    }
                }

                // A decoded bitmap goes both into the avatar view (progress 1, not animated) and,
                // blurred, into the cover. With no bitmap, the avatar is left as it is and the
                // cover shows the blurred placeholder.
                protected void setBackgroundBitmap(Bitmap bitmap) {
                    if(bitmap != null) {
                        ((com.facebook.drawee.generic.GenericDraweeHierarchy) avatarImage.getHierarchy()).setImage(new BitmapDrawable(getResources(), bitmap), 1, false);
                        // 显示背景
                        setBlurredBackground(bitmap, coverImage);
                    } else {
                        // 默认背景
                        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.default_placehodler);
                        setBlurredBackground(b, coverImage);
                    }
                }

                @Override
                protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> bitmapDataSource) {
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    }

    /**
     * Shrinks the bitmap to 1/32 of the header size and then blurs it, so a small blur radius
     * covers a wide area and the work stays cheap.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBlurredBackground(Bitmap bitmap, ImageView target){
        long t = System.currentTimeMillis();
        //按信息区尺寸的1/32缩小后再模糊
        int scaleHeight = uid > 0 && uid != LoginManager.getInstance().getUid()?
                (int)(getResources().getDimensionPixelSize(R.dimen.user_center_info_height) / 32f) :
                (int)(getResources().getDimensionPixelSize(R.dimen.personal_center_info_height) / 32f);
        int scaleWidth = (int)(getResources().getDisplayMetrics().widthPixels / 32f);
        int blurRadius = 5;
        // A radius of 5 on the tiny bitmap. The view stretches the result back to full size as its
        // background, which spreads the blur further.
        bitmap = BlurUtil.blur(Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true), blurRadius, true);
        // setBackground exists only from API 16. Older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < 16) {
            target.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        } else {
            target.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
        System.out.println((System.currentTimeMillis() - t) + "ms");
    }

    private void applyCoverBlur() {
        // Decoded once here and captured by the listener below.
        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.default_placehodler);
        coverImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the placeholder blur runs only once, just before
                // the first draw. Returning true lets that draw go ahead.
                coverImage.getViewTreeObserver().removeOnPreDrawListener(this);
                setBlurredBackground(placeholder, coverImage);
                return true;
            }
        });
    }

    private void fillForumsAndPosts(){
        // The count comes from attention_forums_num, not from the list size, so the two may
        // differ.
        forumCount.setText(String.valueOf(userProfile.attention_forums_num));
        List<String> attentionForums = userProfile.attention_forums;
        if(attentionForums != null && attentionForums.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // Joins the names with newlines but no trailing newline. For example, ["A","B","C"]
            // becomes "A\nB\nC".
            for (int i = 0; i < attentionForums.size(); ++i) {
                builder.append(attentionForums.get(i));
                if(i != attentionForums.size() - 1){
                    builder.append("\n");
                }
            }
            myForumText.setText(builder.toString());
        } else {
            // With no forums, the empty text depends on the mode: one message for the user's own
            // page, another for someone else's.
            if(uid == 0 || (LoginManager.getInstance().isLoggedIn() && uid == LoginManager.getInstance().getUid())) {
                myForumText.setText(getString(R.string.non_forum));
            } else {
                myForumText.setText(getString(R.string.ta_non_forum));
            }
        }

        postCount.setText(String.valueOf(userProfile.threads));

        // Whether the list is shown depends on the thread count. The rows come from threads_list,
        // so a positive count with an empty list shows an empty list.
        if(userProfile.threads > 0) {
            postsList.setVisibility(View.VISIBLE);
            nonPostsText.setVisibility(View.GONE);

            // Old rows are removed first, so each refresh rebuilds the list instead of appending
            // duplicates.
            postsList.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            List<GetUserProfileVar.UserThreadItem> threadsList = userProfile.threads_list;
            if (threadsList != null && threadsList.size() > 0) {
                for (int i = 0; i < threadsList.size(); i++) {
                    GetUserProfileVar.UserThreadItem thread = threadsList.get(i);
                    // Inflated with postsList as parent but not attached, so the layout params
                    // resolve correctly. addView below attaches the row with the shared
                    // MATCH_PARENT/WRAP_CONTENT params.
                    View itemView = inflater.inflate(R.layout.user_center_post_item, postsList, false);

                    TextView titleText = (TextView) itemView.findViewById(R.id.tv_post_title);
                    titleText.setText(thread.subject);

                    TextView contentText = (TextView) itemView.findViewById(R.id.tv_post_content);
                    // Rows without a summary hide the content line, so only the title remains.
                    if (!TextUtils.isEmpty(thread.summary)) {
                        contentText.setVisibility(View.VISIBLE);
                        contentText.setText(thread.summary);
                    } else {
                        contentText.setVisibility(View.GONE);
                    }

                    // The last row's divider is hidden, so the list does not end with a separator
                    // line.
                    if (i == threadsList.size() - 1) {
                        itemView.findViewById(R.id.divider).setVisibility(View.GONE);
                    }

                    postsList.addView(itemView, layoutParams);
                }
            }
        } else {
            postsList.setVisibility(View.GONE);
            nonPostsText.setVisibility(View.VISIBLE);
            if(uid == 0 || (LoginManager.getInstance().isLoggedIn() && uid == LoginManager.getInstance().getUid())) {
                nonPostsText.setText(getString(R.string.non_post));
            } else {
                nonPostsText.setText(getString(R.string.ta_non_post));
            }
        }
    }

    /**
     * The first call builds the popup and shows it. Later calls show it if hidden or dismiss it if
     * showing. The confirm, cancel and root clicks all go through the shared listener back into
     * this method.
     */
    private void toggleAvatarPopup(){
        if(avatarPopup != null) {
            if(!avatarPopup.isShowing()) {
                avatarPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
            } else {
                avatarPopup.dismiss();
            }
        } else {
            // No parent is given, because the popup's own window hosts the view.
            popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_update_avatar, null, false);
            // Clicks on the popup's root view reach the listener, which closes the popup when that
            // view has the fl_popup id.
            popupView.setOnClickListener(clickListener);
            popupView.findViewById(R.id.tv_confirm).setOnClickListener(clickListener);
            popupView.findViewById(R.id.tv_cancel).setOnClickListener(clickListener);
            // MATCH_PARENT on both sides, so the popup with its mask colour covers the
            // whole window. It is focusable, so it takes touches while shown.
            avatarPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            avatarPopup.setTouchable(true);
            // Outside touches dismiss the popup. The background drawable set next is what lets
            // PopupWindow detect them.
            avatarPopup.setOutsideTouchable(true);
            avatarPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.mask)));
            avatarPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
        }
    }

    /**
     * Handles clicks for every bound view by comparing ids. The row handlers read userProfile, so
     * they depend on a profile already having loaded, when the content becomes visible.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.iv_back){
                getActivity().onBackPressed();
            }
            else if(id == R.id.rl_signature || id == R.id.btn_edit){
                // The edit screen gets the profile's own uid and its nickname field, which holds
                // the signature text.
                EditUserInfoActivity.start(getActivity(), userProfile.uid, userProfile.nickname);
            }
            else if(id == R.id.fl_avatar){
                toggleAvatarPopup();
            }
            else if(id == R.id.btn_follow){
                // The dialog stays up until the SubscribeUserEvent handler dismisses it.
                progressDialog = ProgressDialogFragment.newInstance();
                progressDialog.show(getActivity());
                //只有已经关注后，再点击才是取消关注
                if(userProfile.is_subscribe == 1){
                    ForumApi.subscribeUser(uid, "del");
                } else{
                    ForumApi.subscribeUser(uid, "on");
                }
            }
            else if(id == R.id.rl_my_fans){
                // The same activity serves both lists. The string "follower" or "following" picks
                // which one, for the viewed uid.
                FansAndFollowersActivity.start(getActivity(), uid, "follower");
            }
            else if(id == R.id.rl_my_followers){
                FansAndFollowersActivity.start(getActivity(), uid, "following");
            }
            else if(id == R.id.rl_my_collections){
                UserCollectionsActivity.start(getActivity());
            }
            else if(id == R.id.rl_my_sign){
                WebActivity.start(getActivity(), ApiConfig.SIGN_CALENDAR_URL, getString(R.string.sign_calendar));
            }
            else if(id == R.id.rl_my_messages){
                UserMessagesActivity.start(getActivity());
            }
            else if(id == R.id.rl_my_forums){
                FollowForumsActivity.start(getActivity(), uid);
            }
            else if(id == R.id.rl_my_posts){
                UserThreadsActivity.start(getActivity(), uid);
            }
            else if(id == R.id.rl_setting){
                SettingActivity.start(getActivity());
            }
            else if(id == R.id.rl_change_user){
                Intent intent = LoginIntents.createChangeUserIntent(getActivity());
                // Uses request code 1, like the login screen, so onActivityResult applies the same
                // logged-out check after switching users.
                startActivityForResult(intent, 1);
            }
            else if(id == R.id.ll_send_msg){
                // Starts a chat with the viewed uid, using the loaded username as the title data.
                ChatActivity.launch(getActivity(),0,0,uid,userProfile.username);
            }
            else if(id == R.id.btn_night){

            }
            else if(id == R.id.tv_confirm){
                // The picker reports back through onActivityResult with request code 1001. The
                // popup is closed right after starting it.
                SelectPicActivity.startForResult(UserCenterFragment.this);
                toggleAvatarPopup();
            }
            else if(id == R.id.fl_popup || id == R.id.tv_cancel){
                toggleAvatarPopup();
            }else if(id == R.id.tip_view){
                hideTip();
            }
        }
    };

    /**
     * The tip is never shown in debuggable builds, or after the "tip_user_center" flag has been
     * stored. It fades in from alpha 0.
     */
    public void showTipIfNeeded(){
        if(AppContext.getInstance().isDebuggable() || AppSettings.getBoolean("tip_user_center")) {
            return;
        }
        tipView.setVisibility(View.VISIBLE);
        tipView.setAlpha(0);
        // Clears any listener left on the view's animator by hideTip. Otherwise that listener
        // would run at the end of this fade-in and hide the tip straight away.
        tipView.animate().alpha(1).setListener(null);
    }

    private void hideTip(){
        // The tip is hidden and the flag stored only when the fade-out ends. Until then it still
        // counts as unseen.
        tipView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tipView.setVisibility(View.GONE);
                AppSettings.putBoolean("tip_user_center", true);
            }
        });
    }

    /**
     * Returns the tool bar bound in onCreateView. It is null before onCreateView has run.
     */
    public ViewGroup getToolBar(){
        return (ViewGroup) toolBar;
    }
}
