/*
 * Hosts one WebViewFragment configured from the intent extras that createIntent builds. On first
 * creation the fragment is added to the container, and after recreation the one the framework
 * restored is looked up again. Back presses go to the fragment first.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.duowan.dwegame.R;

public class WebViewActivity extends BaseFragmentActivity {

    private WebViewFragment webViewFragment;

    /**
     * Builds the intent with createIntent and starts it from the given context.
     */
    public static void start(Context context, String url, String title,
                             boolean showToolbar, boolean showMoreOptionsMenu,
                             boolean openInNewWindow, boolean notRefresh) {
        Intent intent = createIntent(context, url, title, showToolbar, showMoreOptionsMenu, openInNewWindow, notRefresh);
        context.startActivity(intent);
    }

    public static void start(Context context, String url, String title) {
        // Defaults: toolbar and more menu shown, new window allowed, refresh allowed.
        start(context, url, title, true, true, true, false);
    }

    public static Intent createIntent(Context context, String url, String title,
                                      boolean showToolbar, boolean showMoreOptionsMenu,
                                      boolean openInNewWindow, boolean notRefresh) {
        Intent intent = new Intent(context, WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // A null or empty title leaves the "title" key absent rather than storing an empty value.
        if(!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }
        bundle.putBoolean("show_toolbar", showToolbar);
        bundle.putBoolean("show_more_menu", showMoreOptionsMenu);
        bundle.putBoolean("open_in_new_window", openInNewWindow);
        bundle.putBoolean("no_refresh", notRefresh);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window resizes for the soft keyboard, and the keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_webview);

        // After recreation the framework re-adds the fragment, so it is looked up instead of
        // adding a second one.
        if (savedInstanceState != null){
            //Restore state
            webViewFragment = (WebViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            if(getIntent()!=null && getIntent().getExtras()!=null) {
                // The whole extras bundle becomes the fragment's input, so the keys written in
                // createIntent reach it.
                webViewFragment = WebViewFragment.newInstance(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, webViewFragment)
                        .commit();
            } else {
                // Without extras there is no URL to load, so the activity closes.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When exitCustomView returns true the fragment has handled the back press; otherwise the
        // activity's default back handling runs.
        if (webViewFragment != null && webViewFragment.isAdded() && webViewFragment.exitCustomView()) {
            return;
        }
        super.onBackPressed();
    }
}
