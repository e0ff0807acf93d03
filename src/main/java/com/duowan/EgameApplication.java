/*
 * Sets up the application: it reads the apiKey metadata, initialises CacheManager with this
 * context, and, for a logged-in user, reports a login to the server at most once per calendar day.
 * onUserLogin checks the account's registration through ApiRequests.checkRegister and sends the
 * outcome to the login callback.
 */
package com.duowan;

import com.duowan.api.ApiRequests;
import com.duowan.api.event.CheckRegisterEvent;
import com.duowan.bbs.AppContext;
import com.duowan.bbs.request.ForumApi;
import com.duowan.login.Account;
import com.duowan.login.LoginManager;
import com.duowan.login.thirdparty.UdbLogin;
import com.duowan.util.CacheManager;
import com.duowan.util.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EgameApplication extends AppContext {
    @Override
    public void onCreate() {
        super.onCreate();

        initApiKey();
        CacheManager.init(this);
        registerIfLoggedIn();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void initApiKey() {
        getMetaData("apiKey");
    }

    @Override
    public boolean isDebuggable() {
        return true;
    }

    @Override
    public void onUserLogin(final Account account, final UdbLogin.LoginCallback callback) {
        ApiRequests.checkRegister(account.getYyuid(), new ApiRequests.CheckRegisterCallback() {
            @Override
            public void onResult(CheckRegisterEvent.CheckRegisterRsp rsp) {
                // A missing or failed response reports login status 1 with a fixed failure text.
                if (rsp == null || !rsp.isSuccess()) {
                    callback.onLoginStatus(1, "登录失败", null, null);
                } else {
                    // Only a dweg value of 1 completes the login and fetches the forum home data;
                    // any other value asks for activation.
                    if (rsp.data.dweg != 1) {
                        callback.onNeedActivate(account);
                    } else {
                        callback.onLogin(account);
                        ForumApi.fetchHomeData();
                    }
                }
            }
        });
    }

    private void registerDailyLogin() {
        String lastLogin = PrefsHelper.getString("login_date", "");
        // Today's date in the default time zone as a year-month-day string, so the check resets at
        // local midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = dateFormat.format(new Date());
        if (lastLogin.equals("") || !lastLogin.equals(today)) {
            String channelId = PrefsHelper.getString("push_channel_id", "");
            // Falls back to a fixed channel id when no push channel has been stored.
            if (channelId.equals("")) {
                channelId = "egame_android_app";
            }

            ApiRequests.loginCallback(channelId);
        }

        // Written on every call, so a second start on the same day sends no report.
        PrefsHelper.putString("login_date", today);
    }

    private void registerIfLoggedIn() {
        if (LoginManager.getInstance().isLoggedIn()) {
            registerDailyLogin();
        }
    }
}
