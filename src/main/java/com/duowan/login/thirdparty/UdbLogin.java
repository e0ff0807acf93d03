/*
 * Drives login through OpenUdbSdk. Each login method calls one SDK entry with the app id and the
 * current time, and every reply passes through handleResult, which turns non-zero codes into
 * onLoginStatus states. A zero code goes to resolveLogin, which either builds an Account locally
 * or hands the yyuid, an OTP ticket and the cookie to the LoginServiceBridge stored by init. init
 * must run first, because it initializes the SDK and sets the static bridge that all methods
 * share. SDK failures are posted through the shared Handler, while SDK results are handled on
 * whatever thread the SDK calls back on.
 */
package com.duowan.login.thirdparty;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.duowan.login.Account;
import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.UdbConfig;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.GetPicCodeAck;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.android.udbopensdk.entity.SendSmsCodeAck2;
import com.yy.android.udbopensdk.utils.Base64Tools;
import com.yy.android.udbopensdk.utils.CommonUtils;

public class UdbLogin {

    /**
     * Delegates the final step of login to the app's own service; implementations receive the
     * LoginCallback and answer through it.
     */
    public interface LoginServiceBridge {
        void loginWithTicket(String appId, String nickname, int gender, long yyuid,
                             String otp,String cookie, String machine, LoginCallback callback);
        // 使用YYUid，cookie登录
        void loginWithUid(String appId, long yyuid, String otp,
                          String cookie, String machine, LoginCallback callback);
    }

    public interface LoginCallback {
        /**
         * Status values as used here: 1 is a plain message, 2 asks for a picture code with picId
         * and picData, and 3, 4 and 5 follow dynamic token types 2, 4 and 8.
         */
        void onLoginStatus(int status, String message, String picId, byte[] picData);

        void onNeedActivateUid(long yyuid, String cookie);

        void onLogin(Account account);

        void onNeedActivate(Account account);
    }

    /**
     * Built with no Looper argument, so it binds to the looper of the thread that first loads this
     * class; that thread must have one.
     */
    private static Handler handler = new Handler();
    private static boolean initialized;
    private static LoginServiceBridge serviceBridge;

    /**
     * Synchronized and guarded by initialized, so only the first call counts and later calls
     * cannot replace the bridge. A null bridge leaves serviceBridge null, and resolveLogin then
     * builds the Account locally.
     */
    public static synchronized void init(Context context, LoginServiceBridge serviceBridge) {
        if (!initialized) {
            if (serviceBridge != null)
                UdbLogin.serviceBridge = serviceBridge;
            OpenUdbSdk.INSTANCE.init(context.getApplicationContext());
            UdbConfig.INSTANCE.setAppId("YOUR_UDB_APP_ID");
            UdbConfig.INSTANCE.setRcvTimeOut(15 * 1000);
            initialized = true;
        }
    }



    // Returns true when the result was reported to the callback as not logged in
    private static boolean handleResult(LoginAck2 ack, LoginCallback callback) {
        boolean reported = false;
        if (ack.resCode == 0) {
            return reported;
        } else if (ack.resCode == 1 || ack.resCode == 10) {
            callback.onLoginStatus(2, ack.getResCodeInfo(), ack.picId, ack.picData);
            reported = true;
        } else if (ack.resCode == 2 && ack.dynamicTokenReqs.size()>0) {
            if(ack.dynamicTokenReqs.get(0).tokenType==2){
                callback.onLoginStatus(3,ack.getResCodeInfo(),null, null);
            }else if(ack.dynamicTokenReqs.get(0).tokenType==4){
                callback.onLoginStatus(4,ack.getResCodeInfo(),null, null);
            }else if(ack.dynamicTokenReqs.get(0).tokenType==8){
                callback.onLoginStatus(5,ack.getResCodeInfo(),null, null);
            }else{
                callback.onLoginStatus(1, ack.getResCodeInfo(), null, null);
            }
            reported = true;
        } else {
            callback.onLoginStatus(1, ack.getResCodeInfo(), null, null);
            reported = true;
        }

        return reported;
    }

    /**
     * The SDK takes parallel arrays of app ids and timestamps; each holds a single entry here.
     */
    public static void loginWithPassword(final String username, String password, final LoginCallback callback) {

        OpenUdbSdk.INSTANCE.LoginWithPassword(username, password,
                new String[]{"YOUR_UDB_APP_ID"},
                new String[]{String.valueOf(System.currentTimeMillis())},
                null,
                new OnResultListener() {

                    @Override
                    public void onResult(IUdbResult res) {
                        // The cast relies on the SDK passing a LoginAck2 to this listener.
                        LoginAck2 ack = (LoginAck2) res;
                            if (!handleResult(ack, callback)) {
                                // loginData.cookie is still the raw cookie JSON; resolveLogin
                                // decides whether to convert it.
                                resolveLogin(ack.yyuid, ack.loginData.cookie, callback);
                            }
                    }

                    @Override
                    public void onFail(String erromsg) {
                        // Failure reports a fixed message as status 1; the SDK's own message is
                        // not passed on.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoginStatus(1, "登录失败", null, null);
                            }
                        });
                    }
                });

    }

    /**
     * Same flow as loginWithPassword, but it also sends the picture code the user typed and the id
     * delivered with an earlier status 2.
     */
    public static void loginWithPasswordAndCode(String username, String password,
                                                String code, String codeId, final LoginCallback callback) {

        OpenUdbSdk.INSTANCE.LoginWithPassword(username, password, code, codeId,
                new String[]{"YOUR_UDB_APP_ID"},
                new String[]{String.valueOf(System.currentTimeMillis())},
                null,
                new OnResultListener() {

                    @Override
                    public void onResult(IUdbResult res) {
                        LoginAck2 ack = (LoginAck2) res;
                        if (!handleResult(ack, callback)) {
                            resolveLogin(ack.yyuid, ack.loginData.cookie, callback);
                        }
                    }

                    @Override
                    public void onFail(String erromsg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoginStatus(1, "登录失败", null, null);
                            }
                        });
                    }
                });

    }

    /**
     * Same success and failure handling as the password login, through the SDK's account-info
     * entry.
     */
    public static void loginWithAccountInfo(String account ,String password ,final LoginCallback callback) {
        OpenUdbSdk.INSTANCE.LoginWithAccountInfo(account,password,
                new String[]{"YOUR_UDB_APP_ID"},
                new String[]{String.valueOf(System.currentTimeMillis())},
                null,
                new OnResultListener() {

                    @Override
                    public void onResult(IUdbResult res) {
                        LoginAck2 ack = (LoginAck2) res;
                        if (!handleResult(ack, callback)) {
                            resolveLogin(ack.yyuid, ack.loginData.cookie, callback);
                        }
                    }

                    @Override
                    public void onFail(String erromsg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoginStatus(1, "登录失败", null, null);
                            }
                        });
                    }
                });
    }

    /**
     * Logs in with a mobile token; replies go through the same handleResult and resolveLogin path.
     */
    public static void loginWithMobileToken(String token,final LoginCallback callback) {
        OpenUdbSdk.INSTANCE.LoginWithMobileToken(token,new String[]{"YOUR_UDB_APP_ID"},
                new String[]{String.valueOf(System.currentTimeMillis())},null,
                new OnResultListener() {
                    @Override
                    public void onResult(IUdbResult res) {
                        LoginAck2 ack = (LoginAck2) res;
                        if (!handleResult(ack, callback)) {
                            resolveLogin(ack.yyuid, ack.loginData.cookie, callback);
                        }
                    }

                    @Override
                    public void onFail(String erromsg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoginStatus(1, "登录失败", null, null);
                            }
                        });
                    }
                });
    }

    /**
     * Logs in with an HW token; replies go through the same handleResult and resolveLogin path.
     */
    public static void loginWithHwToken(String token,final LoginCallback callback){
        OpenUdbSdk.INSTANCE.LoginWithHWToken(token,new String[]{"YOUR_UDB_APP_ID"},
                new String[]{String.valueOf(System.currentTimeMillis())},null,
                new OnResultListener() {
                    @Override
                    public void onResult(IUdbResult res) {
                        LoginAck2 ack = (LoginAck2) res;
                        if (!handleResult(ack, callback)) {
                            resolveLogin(ack.yyuid, ack.loginData.cookie, callback);
                        }
                    }

                    @Override
                    public void onFail(String erromsg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoginStatus(1, "登录失败", null, null);
                            }
                        });
                    }
                });
    }

    /**
     * Logs in with an SMS code, usually one requested earlier through requestSmsCode, and handles
     * the reply the same way.
     */
    public static void loginWithSmsCode(String code,final LoginCallback callback) {
        OpenUdbSdk.INSTANCE.LoginWithSMSCode(code, new String[]{"YOUR_UDB_APP_ID"},
                new String[]{String.valueOf(System.currentTimeMillis())}, null,
                new OnResultListener() {
                    @Override
                    public void onResult(IUdbResult res) {
                        LoginAck2 ack = (LoginAck2) res;
                        if (!handleResult(ack, callback)) {
                            resolveLogin(ack.yyuid, ack.loginData.cookie, callback);
                        }
                    }

                    @Override
                    public void onFail(String erromsg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoginStatus(1, "登录失败", null, null);
                            }
                        });
                    }
                });
    }

   public interface CookieCallback {
       void onSuccess (String cookie);

       void onFailure (String errMsg);
   }

    /**
     * Skips handleResult and the bridge: code 0 yields the cookie converted to a header string,
     * and any other code yields the SDK's code info. Both callbacks run directly on the SDK's
     * thread.
     */
    public static void shortcutLogin(long yyuid, final CookieCallback callback) {
        OpenUdbSdk.INSTANCE.ShortcutLogin(yyuid, new String[]{"YOUR_UDB_APP_ID"},
                new String[]{String.valueOf(System.currentTimeMillis())},
                new OnResultListener() {
                    @Override
                    public void onResult(IUdbResult res) {
                        LoginAck2 ack = (LoginAck2) res;

                        if (ack.resCode == 0) {
                            String cookie = LoginUtils.cookieJsonToString(ack.loginData.cookie);
                            callback.onSuccess(cookie);
                        } else {
                            callback.onFailure(ack.getResCodeInfo());
                        }
                    }

                    @Override
                    public void onFail(String erromsg) {
                        callback.onFailure(erromsg);
                    }
                });


    }
    /**
     * Does nothing when init got no bridge, so in that case the callback is never called.
     */
    public static void loginWithTicket(final String nickname, final int gender, final long yyuid, final String cookie, final LoginCallback callback) {
        if (serviceBridge != null) {
            // Exchanges a ticket for this yyuid and Base64-encodes its OTP bytes so the service
            // can check the login.
            String otp = Base64Tools.encode(OpenUdbSdk.INSTANCE.ExchangeTicketByte(yyuid, "YOUR_UDB_APP_ID").getOtps());
            serviceBridge.loginWithTicket("YOUR_UDB_APP_ID", nickname, gender, yyuid, otp,cookie, CommonUtils.getImei(), callback);
        }

    }

    /**
     * Without a bridge, the Account has uid 0, a null name, a null user cookie, and the converted
     * cookie string as its UDB cookie. With a bridge, the raw cookie JSON is passed on
     * unconverted, together with the device IMEI.
     */
    private static void resolveLogin(long yyuid, String cookieString, LoginCallback callback) {
        if (serviceBridge == null) {
            String cookie = LoginUtils.cookieJsonToString(cookieString);
            callback.onLogin(new Account(0, null, null, yyuid, cookie));
        } else {
            String otp = Base64Tools.encode(OpenUdbSdk.INSTANCE.ExchangeTicketByte(yyuid, "YOUR_UDB_APP_ID").getOtps());
            serviceBridge.loginWithUid("YOUR_UDB_APP_ID", yyuid, otp, cookieString, CommonUtils.getImei(), callback);
        }
    }

    /**
     * Runs the SDK request on a new thread and reports status 2 only when both an id and a
     * non-empty image arrive; onFail makes no callback.
     */
    public static void refreshPicCode(final LoginCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                // refresh VCode
                OpenUdbSdk.INSTANCE.refreshIdentifyCode(new OnResultListener() {
                    @Override
                    public void onResult(IUdbResult r) {
                        GetPicCodeAck data = (GetPicCodeAck) r;
                        if (!TextUtils.isEmpty(data.strInternalId)
                                && data.imgByte != null && data.imgByte.length > 0) {
                            callback.onLoginStatus(2, null, data.strInternalId, data.imgByte);
                        }
                    }

                    @Override
                    public void onFail(String s) {
                    }
                });
            }
        }).start();
    }

    /**
     * Both outcomes arrive as status 1: success carries a fixed message and an error carries the
     * SDK's code info. Only onFail goes through the Handler.
     */
    public static void requestSmsCode(final String account, final String password, final LoginCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                OpenUdbSdk.INSTANCE.GetSMSCodeByPwd(account, password, null, new OnResultListener() {
                    @Override
                    public void onResult(IUdbResult r) {
                        SendSmsCodeAck2 res = (SendSmsCodeAck2) r;
                        if (res.resCode != 0) {
                            callback.onLoginStatus(1, res.getResCodeInfo(), null, null);
                        } else {
                            callback.onLoginStatus(1, "成功", null, null);
                        }
                    }

                    @Override
                    public void onFail(String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onLoginStatus(1, "获取短信验证码失败", null, null);
                            }
                        });
                    }
                });
            }
        }).start();
    }
}
