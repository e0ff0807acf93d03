/*
 * Stand-in for the share SDK's settings (duowan.com.sharesdk.ShareConfig), which can't be had here: the
 * third-party app ids and keys the login calls pass. Invented values.
 */
package duowan.com.sharesdk;

public class ShareConfig {
    public static final String WECHAT_APP_ID = "wx_standin_app_id";
    public static final String WECHAT_APP_SECRET = "wx_standin_app_secret";
    public static final String QQ_APP_ID = "100000001";
    public static final String SINA_APP_KEY = "1000000001";
    public static final String SINA_REDIRECT_URL = "http://sina.login.example/callback";
    public static final String SINA_SCOPE = "all";
}
