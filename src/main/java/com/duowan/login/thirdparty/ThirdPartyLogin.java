/*
 * Turns a WeChat, Sina Weibo or QQ sign-in into an account login. The *WithActivity methods start
 * the platform's own sign-in through ShareManager and keep the application context for the default
 * toast listener. wechatLogin, sinaLogin and newQqLogin take the platform's result and pass it to
 * requestXtokenLogin. For WeChat, the authorization code is first exchanged for an access token
 * and openid. Every path then calls the xtoken login endpoint, and on success hands the returned
 * username and account info to UdbLogin.loginWithAccountInfo. Network work runs on AsyncTask
 * background threads through openConnection and readResponse, and the failure callbacks here are
 * all made from onPostExecute, on the main thread.
 */
package com.duowan.login.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import duowan.com.sharesdk.ShareConfig;
import duowan.com.sharesdk.ShareManager;

/**
 * UDB登录
 */
public class ThirdPartyLogin {
    /**
     * Both endpoints read the dwegame.login.host system property once, when the class loads; when
     * it is set, the WeChat token request goes to that host over plain HTTP instead of the WeChat
     * API.
     */
    private static String xtokenLoginUrl = "http://" + System.getProperty("dwegame.login.host", "203.0.113.10:8082") + "/open/xtokenlogin.do";
    /**
     * Its three %s slots are filled, in order, with the WeChat app id, the app secret and the
     * authorization code by the String.format in wechatLogin.
     */
    private static String wechatTokenUrl = (System.getProperty("dwegame.login.host") != null ? "http://" + System.getProperty("dwegame.login.host") : "https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
    /**
     * Application context stored by the *WithActivity methods so ToastLoginListener can show
     * toasts; it stays null until one of them has run.
     */
    private static Context context;

    /**
     * 使用微信授权码请求登录
     */
    public static void wechatLogin(final String code, final UdbLogin.LoginCallback listener) {

        //  获取access_token
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String returnStr = null;
                // params[0] is the code passed to execute below; the task's result is the raw
                // response body, or null when opening or reading the connection throws.
                String url = String.format(wechatTokenUrl, ShareConfig.WECHAT_APP_ID, ShareConfig.WECHAT_APP_SECRET, params[0]);
                HttpURLConnection conn = null;

                try {
                    conn = openConnection(new URL(url), "GET");
                    returnStr = readResponse(conn);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return returnStr;
            }

            @Override
            protected void onPostExecute(String returnStr) {
                super.onPostExecute(returnStr);
                // An empty or null body means the request failed in doInBackground; a body lacking
                // either access_token or openid is reported as an authorization failure instead.
                if (!TextUtils.isEmpty(returnStr)) {
                    try {
                        JSONObject json = new JSONObject(returnStr);
                        if (json.has("access_token") && json.has("openid")) {
                            String token = json.getString("access_token");
                            String openid = json.getString("openid");

                            // The openid becomes partner_uid and the WeChat app id becomes
                            // third_appkey of the xtoken request.
                            requestXtokenLogin(token, openid, ShareConfig.WECHAT_APP_ID, "qq", "wechatU", listener);
                        } else {
                            listener.onLoginStatus(1, "授权失败", null, null);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onLoginStatus(1, "登录失败", null, null);
                    }
                } else {
                    listener.onLoginStatus(1, "登录失败", null, null);
                }
            }
        }.execute(code);

    }

    /**
     * 使用微博access_token请求登录
     */
    public static void sinaLogin(String token, UdbLogin.LoginCallback listener) {
        // A null or empty token returns at once: no request is made and the listener is never
        // called.
        if (!TextUtils.isEmpty(token)) {
            requestXtokenLogin(token, null, ShareConfig.SINA_APP_KEY, "sina", "weibo", listener);
        }
    }

    /**
     * 使用QQ登录新的token
     */
    public static void newQqLogin(String token, UdbLogin.LoginCallback listener) {
        if (!TextUtils.isEmpty(token)) {
            // Same as sinaLogin, but with the QQ app id and source newqq; no partner uid is sent,
            // and an empty token again means no callback.
            requestXtokenLogin(token, null, ShareConfig.QQ_APP_ID, "newqq", "weibo", listener);
        }
    }

    /**
     * 请求三方登录
     *
     * @param token        三方token
     * @param partnerUid   三方UID，可为空
     * @param appKey       三方应用key
     * @param source       登录的三方来源，如qq、sina、newqq
     * @param subSys       登录的具体三方子系统，如wechatU、weibo
     * @param listener     回调
     */
    private static void requestXtokenLogin(final String token, final String partnerUid, final String appKey, final String source, final String subSys, final UdbLogin.LoginCallback listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String returnStr = null;
                Uri.Builder builder = Uri.parse(xtokenLoginUrl).buildUpon()
                        .appendQueryParameter("source", source)
                        .appendQueryParameter("third_sub_sys", subSys)
                        .appendQueryParameter("udb_appid", "YOUR_UDB_APPID")
                        .appendQueryParameter("ticket_flag", "0")
                        .appendQueryParameter("tokenid", token)
                        .appendQueryParameter("third_appkey", appKey)
                        .appendQueryParameter("oauth_type", "1");
                // partner_uid is only added when given, which only the wechatLogin path does.
                if (!TextUtils.isEmpty(partnerUid)) {
                    builder.appendQueryParameter("partner_uid", partnerUid);
                }
                String url = builder.build().toString();
                HttpURLConnection conn = null;

                try {
                    conn = openConnection(new URL(url), "GET");
                    returnStr = readResponse(conn);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return returnStr;
            }


            @Override
            protected void onPostExecute(String returnStr) {
                super.onPostExecute(returnStr);
                if (!TextUtils.isEmpty(returnStr)) {
                    try {
                        JSONObject json = new JSONObject(returnStr);
                        // getInt throws when rcode is missing, which lands in the catch and
                        // reports failure; any rcode other than 1 is a failure too.
                        int returnCode = json.getInt("rcode");
                        if (returnCode == 1) {
                            // accountinfo and username must both be present, or the JSONException
                            // path reports failure; the final login and its callback are left to
                            // UdbLogin.
                            String accountInfo = json.getString("accountinfo");
                            String username = json.getString("username");
                            json.getString("partner_nickname");

                            UdbLogin.loginWithAccountInfo(username, accountInfo, listener);
                        } else {
                            listener.onLoginStatus(1, "登录失败", null, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onLoginStatus(1, "登录失败", null, null);
                    }
                } else {
                    listener.onLoginStatus(1, "登录失败", null, null);
                }
            }
        }.execute();
    }

    /**
     * 查看响应内容
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        String returnStr;
        InputStream in;

        // getResponseCode makes the connection set up by openConnection send the request, so it
        // must come before any stream is read; -1 means no valid HTTP response was received.
        int responseCode = conn.getResponseCode();

        // 检查响应代码是否有效
        if (responseCode != -1) {
            // getInputStream throws for error status codes, so the error body is read instead;
            // callers get a body whatever the status and judge it only by its content.
            try {
                in = new BufferedInputStream(conn.getInputStream());   // 正常返回
            } catch (IOException ioe) {
                in = new BufferedInputStream(conn.getErrorStream());    // 出错
            }

            // Lines are joined without separators, so the returned string has no line breaks; the
            // JSON parsing in the callers does not need them.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = reader.readLine();
            StringBuffer buffer = new StringBuffer();
            while (line != null) {
                buffer.append(line);
                line = reader.readLine();
            }
            returnStr = buffer.toString();

            System.out.println(conn.getURL().getHost() +
                    "   responseCode:" + responseCode);
            reader.close();
            in.close();
        } else {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        return returnStr;
    }

    /**
     * 打开Http连接
     */
    private static HttpURLConnection openConnection(URL url, String method)
            throws IOException {
        // No connection is made here; that happens at the first getResponseCode in readResponse.
        // Both timeouts are in milliseconds, so connecting and reading may each wait 15 seconds.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setDoInput(true);
        conn.setRequestMethod(method);

        return conn;
    }

    /**
     * 微信授权登录
     */
    public static void wechatLoginWithActivity(Activity activity, ToastLoginListener listener) {
        // Must run before any ToastLoginListener callback, since the toasts use this context; if
        // initWechat returns false, no listener is set, no login starts, and nothing reports it.
        ThirdPartyLogin.context = activity.getApplicationContext();
        if (ShareManager.initWechat(activity, ShareConfig.WECHAT_APP_ID)) {
            ShareManager.setLoginListener(listener);
            ShareManager.loginWechat();
        }
    }

    /**
     * 微博登录
     */
    public static void sinaLoginWithActivity(Activity activity, ToastLoginListener listener) {
        ThirdPartyLogin.context = activity.getApplicationContext();
        if (ShareManager.initSina(activity, ShareConfig.SINA_APP_KEY)) {
            ShareManager.setLoginListener(listener);
            ShareManager.loginSina(ShareConfig.SINA_APP_KEY, ShareConfig.SINA_REDIRECT_URL, ShareConfig.SINA_SCOPE);
        }
    }

    /**
     * QQ登录新appid
     */
    public static void newQqLoginWithActivity(Activity activity, ToastLoginListener listener) {
        ThirdPartyLogin.context = activity.getApplicationContext();
        if (ShareManager.initQq(activity, ShareConfig.QQ_APP_ID)) {
            ShareManager.setLoginListener(listener);
            ShareManager.loginQq();
        }
    }

    /**
     * 默认ToastLoginListener
     */
    public static class ToastLoginListener implements ShareManager.LoginListener {

        /**
         * Success does nothing here, so only failure and cancellation give the user feedback; a
         * subclass that needs the sign-in result overrides this.
         */
        @Override
        public void onLoginSuccess(String s) {
        }

        @Override
        public void onLoginFailed(String reason) {
            // Uses the static context, which is null if no *WithActivity method has run yet.
            Toast.makeText(context, "登录失败：" + reason, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoginCancel() {
            Toast.makeText(context, "取消登录", Toast.LENGTH_SHORT).show();
        }

    }

}
