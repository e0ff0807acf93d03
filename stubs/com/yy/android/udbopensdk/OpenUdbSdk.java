/*
 * Stand-in for the UDB open SDK's entry point (com.yy.android.udbopensdk.OpenUdbSdk), which can't be
 * had here. A plain client of the sign-in service: every call goes over HTTP to
 * "http://" + System.getProperty("dwegame.login.host", DEFAULT_HOST) + "/udb/..." on a background
 * thread, and the service's answer is handed to the listener on the main thread (a network failure to
 * onFail). It holds only what one call hands on to the next: the second-step context of the last
 * resCode-2 answer (the token calls pass only the token) and the UDB cookie of the last successful
 * login (the ticket exchange and the shortcut login use it).
 */
package com.yy.android.udbopensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.SendSmsCodeAck2;
import com.yy.android.udbopensdk.entity.TicketAck;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public enum OpenUdbSdk {
    INSTANCE;

    private static final String DEFAULT_HOST = "udb.login.example";

    private interface Parser {
        IUdbResult parse(JSONObject json) throws JSONException;
    }

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "udb-standin");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String tokenContext;
    private volatile long cookieYyuid;
    private volatile String cookieJson;

    /** Nothing to set up: the stand-in keeps no local store. */
    public void init(Context context) {
    }

    public void LoginWithPassword(String user, String pwd, String[] appIds, String[] seqs, Object reserved,
                                  OnResultListener listener) {
        login(listener, "POST", "/udb/login", "user", user, "pwd", pwd);
    }

    /** Password login answering an image captcha: code is the typed text, codeId the captcha's id. */
    public void LoginWithPassword(String user, String pwd, String code, String codeId, String[] appIds,
                                  String[] seqs, Object reserved, OnResultListener listener) {
        login(listener, "POST", "/udb/login", "user", user, "pwd", pwd, "picId", codeId, "picCode", code);
    }

    public void LoginWithAccountInfo(String account, String info, String[] appIds, String[] seqs, Object reserved,
                                     OnResultListener listener) {
        login(listener, "POST", "/udb/accountinfo", "account", account, "info", info);
    }

    public void LoginWithMobileToken(String token, String[] appIds, String[] seqs, Object reserved,
                                     OnResultListener listener) {
        login(listener, "POST", "/udb/token", "context", tokenContext, "token", token);
    }

    public void LoginWithHWToken(String token, String[] appIds, String[] seqs, Object reserved,
                                 OnResultListener listener) {
        login(listener, "POST", "/udb/token", "context", tokenContext, "token", token);
    }

    public void LoginWithSMSCode(String token, String[] appIds, String[] seqs, Object reserved,
                                 OnResultListener listener) {
        login(listener, "POST", "/udb/token", "context", tokenContext, "token", token);
    }

    /** Logs in again with the session of the last login, if that was for this yyuid; else refused. */
    public void ShortcutLogin(final long yyuid, String[] appIds, String[] seqs, final OnResultListener listener) {
        final LoginAck2 ack = new LoginAck2();
        if (cookieJson != null && cookieYyuid == yyuid) {
            ack.yyuid = yyuid;
            ack.loginData.cookie = cookieJson;
        } else {
            ack.resCode = 4;
            ack.resCodeInfo = "请重新登录";
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(ack);
            }
        });
    }

    /**
     * Synchronous: asks the service for a login ticket with the UDB cookie of the last login (the
     * request itself runs on a worker thread). The ticket is empty when the service refuses or can't
     * be reached.
     */
    public TicketAck ExchangeTicketByte(final long yyuid, String appId) {
        final String cookie = cookieYyuid == yyuid && cookieJson != null ? cookieString(cookieJson) : "";
        try {
            JSONObject json = new JSONObject(executor.submit(new Callable<String>() {
                @Override
                public String call() throws IOException {
                    return http("GET", "/udb/ticket", "yyuid", String.valueOf(yyuid), "cookie", cookie);
                }
            }).get());
            if (!json.isNull("ticket")) {
                return new TicketAck(json.getString("ticket").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // no ticket
        }
        return new TicketAck(new byte[0]);
    }

    public void refreshIdentifyCode(OnResultListener listener) {
        call(listener, new Parser() {
            @Override
            public IUdbResult parse(JSONObject json) throws JSONException {
                GetPicCodeAck ack = new GetPicCodeAck();
                ack.strInternalId = string(json, "picId");
                ack.imgByte = bytes(json, "picData");
                return ack;
            }
        }, "GET", "/udb/piccode");
    }

    public void GetSMSCodeByPwd(String account, String pwd, Object reserved, OnResultListener listener) {
        call(listener, new Parser() {
            @Override
            public IUdbResult parse(JSONObject json) throws JSONException {
                SendSmsCodeAck2 ack = new SendSmsCodeAck2();
                ack.resCode = json.getInt("resCode");
                ack.resCodeInfo = string(json, "resCodeInfo");
                return ack;
            }
        }, "POST", "/udb/sms", "user", account, "pwd", pwd);
    }

    private void login(OnResultListener listener, String method, String path, String... params) {
        call(listener, new Parser() {
            @Override
            public IUdbResult parse(JSONObject json) throws JSONException {
                LoginAck2 ack = new LoginAck2();
                ack.resCode = json.getInt("resCode");
                ack.resCodeInfo = string(json, "resCodeInfo");
                ack.yyuid = json.optLong("yyuid");
                ack.picId = string(json, "picId");
                ack.picData = bytes(json, "picData");
                JSONArray reqs = json.optJSONArray("dynamicTokenReqs");
                for (int i = 0; reqs != null && i < reqs.length(); i++) {
                    LoginAck2.DynamicTokenReq req = new LoginAck2.DynamicTokenReq();
                    req.tokenType = reqs.getJSONObject(i).getInt("tokenType");
                    ack.dynamicTokenReqs.add(req);
                }
                JSONObject cookie = json.optJSONObject("cookie");
                ack.loginData.cookie = new JSONObject().put("cookie", cookie != null ? cookie : new JSONObject())
                        .toString();
                if (ack.resCode == 2) {
                    tokenContext = string(json, "context");
                } else if (ack.resCode == 0) {
                    cookieYyuid = ack.yyuid;
                    cookieJson = ack.loginData.cookie;
                }
                return ack;
            }
        }, method, path, params);
    }

    private void call(final OnResultListener listener, final Parser parser, final String method, final String path,
                      final String... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final IUdbResult result = parser.parse(new JSONObject(http(method, path, params)));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    /** params are name/value pairs; null values are left out. GET sends them in the query, POST as a form. */
    private static String http(String method, String path, String... params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (UdbConfig.INSTANCE.appId != null) {
            form.append("appid=").append(URLEncoder.encode(UdbConfig.INSTANCE.appId, "UTF-8"));
        }
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
        }
        String url = "http://" + System.getProperty("dwegame.login.host", DEFAULT_HOST) + path;
        boolean post = "POST".equals(method);
        URL target = new URL(post || form.length() == 0 ? url : url + "?" + form);
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        try {
            conn.setConnectTimeout(UdbConfig.INSTANCE.rcvTimeOut);
            conn.setReadTimeout(UdbConfig.INSTANCE.rcvTimeOut);
            conn.setRequestMethod(method);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** {"cookie":{k:v,...}} -> "k=v;...", the form the ticket call sends. */
    private static String cookieString(String json) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject cookie = new JSONObject(json).getJSONObject("cookie");
            for (Iterator<String> keys = cookie.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sb.append(key).append('=').append(cookie.getString(key)).append(';');
            }
        } catch (JSONException e) {
            // no cookie
        }
        return sb.toString();
    }

    private static String string(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    private static byte[] bytes(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : Base64.decode(json.getString(name), Base64.DEFAULT);
    }
}
