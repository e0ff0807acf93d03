/*
 * Stand-in for the share SDK's WeChat callback screen (duowan.com.sharesdk.wxapi.WXEntryActivity), which
 * can't be had here: WeChat starts it with the result of a share or a login. No WeChat app is here, so
 * there is never a result to hand on; the screen closes at once.
 */
package duowan.com.sharesdk.wxapi;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
