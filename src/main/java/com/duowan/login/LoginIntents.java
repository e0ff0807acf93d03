/*
 * A static facade. init prepares UdbLogin and then the LoginManager singleton. The create methods
 * build intents for the login and account screens. getManager and getInstance both return that
 * singleton.
 */
package com.duowan.login;

import android.content.Context;
import android.content.Intent;

import com.duowan.bbs.AppContext;
import com.duowan.login.thirdparty.UdbLogin;

/**
 * Entry points of the login module for the rest of the app.
 */
public class LoginIntents {

    // A web page of the login flows (register, reset password) goes here when it is done.
    private static final String FINISH_URL = "dwegame://login/finish";

    /**
     * Must run at application start: UdbLogin keeps the bridge of its first init only, and the
     * login screen inits it again without one.
     */
    public static void init(AppContext context, UdbLogin.LoginServiceBridge bridge) {
        UdbLogin.init(context, bridge);
        // Creates the singleton now, once UdbLogin already holds the bridge.
        LoginManager.getInstance();
    }

    public static Intent createLoginIntent(Context context) {
        return LoginActivity.createIntent(context);
    }

    public static Intent createChangeUserIntent(Context context) {
        return AccountManagerActivity.createIntent(context);
    }

    public static boolean isLoginFinishUrl(String url) {
        // A prefix match, so query strings after the finish address still count; null gives false.
        return url != null && url.startsWith(FINISH_URL);
    }

    public static LoginManager getManager() {
        return LoginManager.getInstance();
    }

    public static LoginManager getInstance() {
        return LoginManager.getInstance();
    }
}
