/*
 * Stand-in for the share SDK's third-party login (duowan.com.sharesdk.ShareManager), which can't be had
 * here. The WeChat, QQ and Weibo apps are not here either, so a login* call hands the listener (on the main
 * thread) the authorisation a test has set beforehand with setNextAuthorisation (WeChat: an auth code;
 * QQ, Weibo: an access token), once; without one it reports onLoginFailed ("未安装…").
 */
package duowan.com.sharesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ShareManager {

    public interface LoginListener {
        void onLoginSuccess(String codeOrToken);

        void onLoginFailed(String reason);

        void onLoginCancel();
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static LoginListener loginListener;
    private static String nextAuthorisation;

    /** For tests: the code or token the next login* call reports. */
    public static void setNextAuthorisation(String codeOrToken) {
        nextAuthorisation = codeOrToken;
    }

    public static boolean initWechat(Activity activity, String appId) {
        return true;
    }

    public static boolean initQq(Activity activity, String appId) {
        return true;
    }

    public static boolean initSina(Activity activity, String appKey) {
        return true;
    }

    public static void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public static void loginWechat() {
        report("未安装微信");
    }

    public static void loginQq() {
        report("未安装QQ");
    }

    public static void loginSina(String appKey, String redirectUrl, String scope) {
        report("未安装微博");
    }

    private static void report(final String notInstalled) {
        final LoginListener listener = loginListener;
        final String authorisation = nextAuthorisation;
        nextAuthorisation = null;
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (authorisation != null) {
                    listener.onLoginSuccess(authorisation);
                } else {
                    listener.onLoginFailed(notInstalled);
                }
            }
        });
    }
}
