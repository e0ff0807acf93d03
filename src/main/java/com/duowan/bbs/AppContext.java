/*
 * Application subclass that, at startup, stores itself as a static singleton, creates the cache
 * directories, initializes the Fresco image pipeline and registers a login bridge. The bridge
 * sends two login paths to verifyLogin and activateAccount. Each of those calls a ForumApi request
 * and turns the Volley response into either an Account or a failure status on the UdbLogin
 * callback. The static helpers read version and manifest meta-data through getInstance(), so they
 * work only after onCreate has run. getUniqueId keeps a random UUID in AppSettings so that later
 * calls return the same value.
 */
package com.duowan.bbs;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.duowan.bbs.comm.Rsp;
import com.duowan.bbs.util.AvatarUrls;
import com.duowan.bbs.request.ForumApi;
import com.duowan.login.Account;
import com.duowan.login.LoginIntents;
import com.duowan.login.thirdparty.LoginUtils;
import com.duowan.login.thirdparty.UdbLogin;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;
import java.util.UUID;

public class AppContext extends Application {

    /**
     * Set once in onCreate and null before that. getInstance() and every static helper that calls
     * it must not run before Application.onCreate.
     */
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Absolute paths that end in a separator. initCacheDirs fills them, and the getters return
     * null until it has run.
     */
    private String cachePath;
    private String imageCachePath;
    private String thumbCachePath;

    public String getCachePath() {
        return cachePath;
    }

    public String getThumbCachePath() {
        return thumbCachePath;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.yy.a.a.a_2.a().a(this, null, null);
        // Assigned before initCacheDirs, because that method reaches the context through
        // getInstance().
        instance = this;

        initCacheDirs();

        // Fresco has to be initialized here, before any SimpleDraweeView loads or evictAvatars
        // touches the image pipeline.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());

        // Field initializers run in the constructor, before onCreate, so loginListener is already
        // non-null here.
        LoginIntents.init(instance, loginListener);
    }

    /**
     * Routes the two bridge flows into this app: a uid login goes to verifyLogin, and a ticket
     * login with nickname and gender goes to activateAccount. Both reach the app through the
     * static instance.
     */
    private UdbLogin.LoginServiceBridge loginListener = new UdbLogin.LoginServiceBridge() {

        @Override
        public void loginWithUid(String appId, long yyuid, String otp, String cookie, String deviceId,
                UdbLogin.LoginCallback callback) {
            instance.verifyLogin(appId, yyuid, otp, cookie, deviceId, callback);
        }

        @Override
        public void loginWithTicket(String appId, String nickname, int gender, long yyuid, String otp,
                String cookie, String deviceId, UdbLogin.LoginCallback callback) {
            instance.activateAccount(appId, nickname, gender, yyuid, otp, cookie, deviceId, callback);
        }
    };

    /**
     * Only "verify_token_succeed" and "user_need_activate" count as success. The need-activate
     * case returns yyuid and cookie through onNeedActivateUid. The other case builds an Account with the
     * server auth key and the encoded cookie. Every failure reports code 1.
     */
    public void verifyLogin(final String appId, final long yyuid, final String otp,
            final String cookie, final String deviceId, final UdbLogin.LoginCallback callback) {
        // Returns at once. The outcome arrives later and is reported only through callback, by one
        // of the two listeners.
        ForumApi.validateToken(appId, yyuid, otp, deviceId, new Response.Listener<Rsp<Rsp.Variables>>() {
            @Override
            public void onResponse(Rsp<Rsp.Variables> response) {
                // Both success messages also need Variables to be non-null. For example, a
                // response with messageval user_need_activate but no Variables falls through to
                // the failure branch.
                boolean success = response.Variables != null && response.Message != null
                        && ("verify_token_succeed".equals(response.Message.messageval) || "user_need_activate"
                                .equals(response.Message.messageval));
                if (success) {
                    if ("user_need_activate".equals(response.Message.messageval)) {
                        callback.onNeedActivateUid(yyuid, cookie);
                    } else {
                        // The Account stores the derived auth key and the cookie converted by
                        // LoginUtils, not the raw JSON cookie.
                        String authKey = AvatarUrls.buildAuthKey(response.Variables.auth, response.Variables.saltkey);
                        String udbCookie = LoginUtils.cookieJsonToString(cookie);
                        Account user = new Account(response.Variables.member_uid,
                                response.Variables.member_username, authKey, yyuid, udbCookie);
                        // Completion of this path is passed to onUserLogin along with the
                        // callback.
                        onUserLogin(user, callback);
                    }
                } else {
                    // Uses the server's messagestr as the failure text. A fixed message is used
                    // when Message or messagestr is null.
                    if (response.Message != null && response.Message.messagestr != null) {
                        callback.onLoginStatus(1, response.Message.messagestr, null, null);
                    } else {
                        callback.onLoginStatus(1, "登录失败", null, null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and parse errors get the same fixed text and code 1, so the code alone
                // does not tell them apart from a server rejection.
                callback.onLoginStatus(1, "登录失败", null, null);
            }
        });

    }

    public void onUserLogin(Account account, UdbLogin.LoginCallback callback) {
    }

    /**
     * Success is only "active_user_succeed". The Account carries yyuid and the encoded cookie, as
     * in verifyLogin.
     */
    public void activateAccount(String appId, String nickname, int gender, final long yyuid,
            String otp, final String cookie, String deviceId, final UdbLogin.LoginCallback callback) {
        ForumApi.updateProfile(appId, nickname, gender, yyuid, otp, deviceId,
                new Response.Listener<Rsp<Rsp.Variables>>() {

                    @Override
                    public void onResponse(Rsp<Rsp.Variables> response) {
                        boolean success = response.Message != null && "active_user_succeed".equals(response.Message.messageval);
                        if (success) {
                            String authKey = AvatarUrls.buildAuthKey(response.Variables.auth, response.Variables.saltkey);
                            String udbCookie = LoginUtils.cookieJsonToString(cookie);
                            Account user = new Account(response.Variables.member_uid,
                                    response.Variables.member_username, authKey, yyuid, udbCookie);
                            // The caller is notified before ForumApi.fetchHomeData() is issued.
                            callback.onLogin(user);

                            ForumApi.fetchHomeData();
                        } else {
                            // Same fallback as verifyLogin, but with an activation-failure text.
                            if (response.Message != null && response.Message.messagestr != null) {
                                callback.onLoginStatus(1, response.Message.messagestr, null, null);
                            } else {
                                callback.onLoginStatus(1, "激活失败", null, null);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onLoginStatus(1, "激活失败", null, null);
                    }
                });
    }

    /**
     * Uses the app's external Pictures directory when storage is mounted and the directory is to
     * be had, otherwise the internal files directory. For example, base "/x/Pictures" gives
     * "/x/Pictures/cache/", "/x/Pictures/cache/.img/" and "/x/Pictures/cache/.thumb/".
     */
    public void initCacheDirs() {
        File filesDir;
        String pictureDir = null;
        // getExternalFilesDir can return null even while storage is mounted, and then the internal
        // files directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            filesDir =
                    getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (filesDir == null) {
                filesDir = getInstance().getFilesDir();
            }
            pictureDir = filesDir.getAbsolutePath();
        } else {
            filesDir = getInstance().getFilesDir();
            pictureDir = filesDir.getAbsolutePath();
        }
        if (pictureDir != null) {
            cachePath = pictureDir.concat(File.separator) + "cache/";
            imageCachePath = pictureDir.concat(File.separator) + "cache/.img/";
            thumbCachePath = pictureDir.concat(File.separator) + "cache/.thumb/";
        }

        // mkdirs also creates any missing parent directories. The three checks run in order from
        // the outer cache directory inward.
        File dir = new File(cachePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(imageCachePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(thumbCachePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public boolean isDebuggable() {
        return false;
    }

    public PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }
        // Never returns null. When the lookup fails, a blank PackageInfo is returned, so
        // getVersionCode then gives 0 and getVersionName gives null.
        if (pi == null) {
            pi = new PackageInfo();
        }
        return pi;
    }

    public String getUniqueId() {
        String id = AppSettings.getString("app_unique_id");
        // An absent or empty stored value counts as missing. The new UUID is written back, so
        // later calls read the same id.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            AppSettings.putString("app_unique_id", id);
        }
        return id;
    }

    public static int getVersionCode() {
        return AppContext.getInstance().getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return AppContext.getInstance().getPackageInfo().versionName;
    }

    public static String getMetaData(String key) {
        String value = null;
        // Returns null for a null or empty key, when the package lookup fails, when the app has no
        // meta-data bundle, and when the key is absent.
        if (TextUtils.isEmpty(key)) {
            return value;
        }
        try {
            AppContext ctx = AppContext.getInstance();
            ApplicationInfo ai =
                    ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai != null ? ai.metaData : null;
            // Bundle.getString also yields null when the value under the key is not a String, such
            // as a numeric meta-data value.
            value = bundle != null ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return value;
    }

    /**
     * Drops the big, middle and small avatar of the same author from the image pipeline's caches,
     * so they load anew. This requires Fresco to be initialized in onCreate.
     */
    public void evictAvatars(int authorid) {
        String big = AvatarUrls.getAvatarUrl(authorid, "big");
        String middle = AvatarUrls.getAvatarUrl(authorid, "middle");
        String small = AvatarUrls.getAvatarUrl(authorid, "small");
        // Each size has its own URL and cache entry, so each one is evicted separately.
        Fresco.getImagePipeline().evictFromCache(Uri.parse(big));
        Fresco.getImagePipeline().evictFromCache(Uri.parse(middle));
        Fresco.getImagePipeline().evictFromCache(Uri.parse(small));
    }
}
