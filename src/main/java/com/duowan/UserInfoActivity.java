/*
 * Profile screen that shows avatar, nickname, gender, signature and delivery address and links to
 * their editors. onCreate registers the activity on the default EventBus, fires a user info
 * request and loads the avatar by uid. Replies and edit results arrive as events handled by the
 * onEventMainThread methods. A successful GetUserInfoEvent stores userInfo, and the modify
 * handlers depend on it: they change userInfo, update the views and copy the fields into
 * preferences. An avatar chosen through the picker popup is uploaded, and the reply event reloads
 * the image.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.api.ApiRequests;
import com.duowan.api.event.GetUserInfoEvent;
import com.duowan.api.event.ModifyAddressInfoEvent;
import com.duowan.api.event.ModifyUserInfoEvent;
import com.duowan.bbs.event.AvatarUploadEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.dwegame.R;
import com.duowan.login.LoginActivity;
import com.duowan.login.LoginIntents;
import com.duowan.login.LoginManager;
import com.duowan.login.PermissionHelper;
import com.duowan.util.AvatarPickerPopup;
import com.duowan.util.PrefsHelper;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

public class UserInfoActivity extends BaseFragmentActivity implements View.OnClickListener {

    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView genderView;
    private TextView signatureView;
    private TextView addressView;

    /**
     * Null until a successful GetUserInfoEvent carries user_info; until then the modify handlers
     * change nothing.
     */
    private GetUserInfoEvent.UserInfo userInfo;

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before requestUserInfo runs lets the reply event reach this activity;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_userinfo);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_avatar).setOnClickListener(this);
        findViewById(R.id.ll_nickname).setOnClickListener(this);
        findViewById(R.id.ll_signature).setOnClickListener(this);
        findViewById(R.id.ll_address).setOnClickListener(this);
        // The logout row's id comes from the bbs module's R class, as does the matching case in
        // onClick.
        findViewById(com.duowan.bbs.R.id.ll_logout).setOnClickListener(this);

        avatarView = (SimpleDraweeView) findViewById(R.id.user_info_avatar);
        nicknameView = (TextView) findViewById(R.id.user_info_nickname);
        genderView = (TextView) findViewById(R.id.user_info_gender);
        signatureView = (TextView) findViewById(R.id.user_info_signature);
        addressView = (TextView) findViewById(R.id.user_info_address);
        requestUserInfo();
        loadAvatar();
        // The shared picker is attached to this activity. Its intents start through this activity
        // so the result comes back to onActivityResult, which hands it to the picker, and
        // onImagePicked then uploads the file.
        AvatarPickerPopup.getInstance().attach(this, new AvatarPickerPopup.PickerCallback() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                UserInfoActivity.this.startActivityForResult(intent, requestCode);

            }

            @Override
            public void onImagePicked(String filePath) {
                uploadAvatar(filePath);
            }
        });
    }

    private void requestUserInfo() {
        ApiRequests.requestUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the picker, which resolves its own request codes.
        AvatarPickerPopup.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the helper singleton for this activity.
        PermissionHelper.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case com.duowan.bbs.R.id.ll_logout:
                // Order: clear login state, call the logout API, open the login screen, then close
                // this screen.
                LoginIntents.getInstance().logout();
                logout();
                LoginActivity.start(this);
                onBackPressed();
                break;
            case R.id.ll_avatar:
                AvatarPickerPopup.getInstance().togglePopup();
                break;
            case R.id.ll_nickname:
                EditUserInfoActivity.start(this, EditUserInfoActivity.MODE_NICKNAME);
                break;
            case R.id.ll_signature:
                EditUserInfoActivity.start(this, EditUserInfoActivity.MODE_SIGNATURE);
                break;
            case R.id.ll_address:
                EditAddressActivity.start(this);
                break;
        }
    }

    public void onEventMainThread(AvatarUploadEvent event) {
        // A failure shows the server's message when rsp, Message and messagestr are all non-null,
        // and a fixed text otherwise.
        if (!event.isSuccess()) {
            if(event.rsp != null && event.rsp.Message != null && event.rsp.Message.messagestr != null){
                Toast.makeText(this, event.rsp.Message.messagestr, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, "修改头像失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The added time parameter makes the URL differ from the one loadAvatar used, so the image
        // loader fetches the new avatar instead of reusing the cached one.
        String avatarUrl = AvatarUrls.getAvatarUrl(LoginManager.getInstance().getUid(), "big")
                + "?time=" + System.currentTimeMillis();
        avatarView.setImageURI(Uri.parse(avatarUrl));
    }

    public void onEventMainThread(GetUserInfoEvent event) {
        if (event.isSuccess()) {
            // On success, rsp and data are read without null checks; only user_info is checked.
            userInfo = event.rsp.data.user_info;
            if (userInfo != null) {
                showUserInfo();
            }
        }
    }

    public void onEventMainThread(ModifyUserInfoEvent event) {
        if (event.isSuccess() && userInfo != null) {
            // Writes into userInfo, so it waits for an earlier successful GetUserInfoEvent. Only
            // the keys "nickname" and "slogan" change a field, but any success is saved.
            if (event.req.key.equals("nickname")) {
                nicknameView.setText(event.req.val);
                userInfo.nickname = event.req.val;
            } else if (event.req.key.equals("slogan")) {
                signatureView.setText(event.req.val);
                userInfo.slogan = event.req.val;
            }
            saveUserInfo();
        }
    }

    public void onEventMainThread(ModifyAddressInfoEvent event) {
        if (event.isSuccess() && userInfo != null) {
            // Name and phone are stored for saveUserInfo, but only the address is shown on screen.
            userInfo.consignee = event.req.username;
            userInfo.consignee_phone = event.req.phone;
            userInfo.consignee_address = event.req.address;
            addressView.setText(event.req.address);
            saveUserInfo();
        }
    }

    private void uploadAvatar(String filePath) {
        // Passes null as the first argument and only the picked file path; the result comes back
        // as an AvatarUploadEvent.
        ForumApi.editProfile(null, filePath);
    }

    private void loadAvatar() {
        // Plain URL with no time parameter, so a cached image can be shown.
        String avatarUrl = AvatarUrls.getAvatarUrl(LoginManager.getInstance().getUid(), "big");
        avatarView.setImageURI(Uri.parse(avatarUrl));
    }

    private void showUserInfo() {
        // Any value other than "MALE" shows the female label, and sex must be non-null here.
        genderView.setText(userInfo.sex.equals("MALE") ? "男" : "女");
        // Empty fields leave whatever text the layout already shows.
        if (!TextUtils.isEmpty(userInfo.nickname)) {
            nicknameView.setText(userInfo.nickname);
        }

        if (!TextUtils.isEmpty(userInfo.slogan)) {
            signatureView.setText(userInfo.slogan);
        }

        if (!TextUtils.isEmpty(userInfo.consignee_address)) {
            addressView.setText(userInfo.consignee_address);
        }
    }

    private void saveUserInfo() {
        // Copies all five fields into preferences each time, including ones this event did not
        // change.
        PrefsHelper.putString("user_name", userInfo.nickname);
        PrefsHelper.putString("user_signature", userInfo.slogan);
        PrefsHelper.putString("addr_username", userInfo.consignee);
        PrefsHelper.putString("addr_phone", userInfo.consignee_phone);
        PrefsHelper.putString("addr_detail", userInfo.consignee_address);
    }

    private void logout() {
        ApiRequests.logoutCallback();
    }
}
