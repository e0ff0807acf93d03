/*
 * Stand-in for the share SDK's base screen for third-party login (duowan.com.sharesdk.BaseThirdPartActivity),
 * which can't be had here: a FragmentActivity whose window background is the resource getBackgroundRes()
 * names. No third-party SDK is here, so there is no result to hand on to one.
 */
package duowan.com.sharesdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseThirdPartActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundRes() != 0) {
            getWindow().setBackgroundDrawableResource(getBackgroundRes());
        }
    }

    /** A colour or drawable resource for the window background; 0 keeps the theme's. */
    public int getBackgroundRes() {
        return 0;
    }
}
