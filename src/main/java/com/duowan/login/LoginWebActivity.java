/*
 * Shows the page passed in the "url" extra, with an optional toolbar title, and keeps all
 * navigation inside the WebView. Each link passes through shouldOverrideUrlLoading: a URL that
 * LoginIntents reports as a login-finish URL finishes the activity, and any other URL is loaded in
 * place. The close button appears once the page differs from the start address. Back steps through
 * the web history before leaving. A full-screen custom view from FullscreenChromeClient replaces
 * the toolbar and WebView until back, onStop or the page hides it.
 */
package com.duowan.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duowan.bbs.activity.BaseFragmentActivity;

/**
 * 登录网页，平时用于登录和注册
 */
public class LoginWebActivity extends BaseFragmentActivity {

    private View toolbar;
    private WebView webView;
    private View backButton;
    private View closeButton;
    private FrameLayout customViewContainer;
    private FullscreenChromeClient chromeClient;
    /**
     * Non-null exactly while a full-screen view from the page is shown; isCustomViewShowing reads
     * it.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Start address, compared with each requested URL to decide whether the close button is
     * needed.
     */
    private String url;

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, LoginWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_web);


        //工具栏
        toolbar = findViewById(R.id.web_toolbar);
        //设置返回钮的点击事件
        backButton = findViewById(R.id.web_toolbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //设置关闭钮的点击事件
        closeButton = findViewById(R.id.web_toolbar_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginWebActivity.this.finish();
            }
        });

        //获取当前页面的标题
        String title = getIntent().getStringExtra("title");
        //设置标题
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.web_toolbar_title)).setText(title);
        }
        //主页面界面
        webView = (WebView) findViewById(R.id.web_view);
        //全屏自定义视图容器
        customViewContainer = (FrameLayout) findViewById(R.id.web_custom);

        //获取当前的地址
        url = getIntent().getStringExtra("url");
        // Without a URL there is nothing to show, so the activity finishes and the WebView is left
        // unconfigured.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            // Runs right after JavaScript is enabled, so pages never see the bridge objects
            // removed there.
            removeUnsafeJsInterfaces();
            webView.getSettings().setSupportZoom(false);

            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            // The third-party cookie setting is per WebView and exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from navigating on its own. Each non-empty
                    // URL is loaded explicitly below, and an empty one is ignored.
                    if (!TextUtils.isEmpty(url)) {
                        if (LoginIntents.isLoginFinishUrl(url)) {
                            finish();
                        } else {
                            // Example: a redirect from the start page to another address shows the
                            // close button, which stays visible even if the user later returns.
                            if (!LoginWebActivity.this.url.equals(url)) {
                                closeButton.setVisibility(View.VISIBLE);
                            }
                            webView.loadUrl(url);
                        }
                    }
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }
            });

            chromeClient = new FullscreenChromeClient();
            webView.setWebChromeClient(chromeClient);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Fullscreen is on unless the new orientation is portrait.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // WebView.onResume is called by reflection and any failure is ignored, so a missing
            // method only skips the resume; onPause below does the same.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void onBackPressed() {
        // The toolbar back button also comes here, so the web history is used up before the
        // activity closes.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A visible full-screen view takes the back key first, so leaving it never navigates the
        // page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCustomViewShowing()) {
                hideCustomView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes the full-screen view so the page's callback is told before the
        // activity stops.
        if (isCustomViewShowing()) {
            hideCustomView();
        }
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Removes the unsecure JavaScript interfaces of the {@link android.webkit.WebView}.
     */
    private void removeUnsafeJsInterfaces() {
        // removeJavascriptInterface exists only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    /**
     * Moves a page's full-screen view, such as video, into customViewContainer and stores the view
     * and its callback in the activity's fields, so the key and lifecycle handlers can hide it.
     */
    class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored, so both variants share one path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second custom view first hides the current one, so the container never holds more
            // than one.
            if (customView != null) {
                onHideCustomView();
            }
            customView = view;
            toolbar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Calls made when nothing is shown return early, which lets hideCustomView be called
            // at any time.
            if (customView == null) {
                return;
            }
            toolbar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            // The page is told the view is gone before the field is cleared.
            customViewCallback.onCustomViewHidden();
            customView = null;
        }
    }

    private boolean isCustomViewShowing() {
        return customView != null;
    }

    private void hideCustomView() {
        if (chromeClient != null) {
            chromeClient.onHideCustomView();
        }
    }
}
