/*
 * Shows one web page in a WebView inside a pull-to-refresh layout, with a state view for loading
 * and error and an optional toolbar offering back and share. The two flags loading and loadError
 * are set by the page callbacks and the retry, refresh and reload paths, and only updateViewState
 * turns them into visibility. The first load is deferred: onViewCreated sets pendingReload, and
 * reloadIfNeeded performs the load once the fragment is resumed and visible. The same path serves
 * reloads requested by EventBus events. CustomWebViewClient takes over all link navigation and
 * arms a 20-second timeout per page, while CustomChromeClient handles titles and full-screen
 * custom views.
 */
package com.duowan;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bridge.web.js.InjectedChromeClient;
import bridge.web.js.JsCallback;

import com.duowan.api.ApiUrls;
import com.duowan.api.event.CancelFavorUrlEvent;
import com.duowan.api.event.FavorUrlEvent;
import com.duowan.bbs.activity.BaseFragment;
import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.dwegame.R;
import com.duowan.login.LoginEvent;
import com.duowan.share.ShareActivity;
import com.duowan.util.WebJsBridge;
import com.duowan.view.LoadDataStateView;
import com.duowan.view.RefreshHeaderView;
import com.duowan.view.ScrollWebView;

import de.greenrobot.event.EventBus;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment extends BaseFragment implements View.OnClickListener{

    private ScrollWebView webView;
    private boolean loadError;
    private boolean loading;
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private String url;
    private String title;
    private boolean showToolbar;
    private boolean showMoreMenu;
    private boolean openInNewWindow;
    private boolean noRefresh;
    private View toolbar;
    private TextView titleView;
    private ImageView backButton;
    private ImageView moreButton;
    private boolean pendingReload;
    private LoadDataStateView loadDataStateView;
    private PtrFrameLayout refreshLayout;
    private CustomChromeClient chromeClient;
    private CustomWebViewClient webViewClient;

    public static WebViewFragment newInstance(Bundle args) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static WebViewFragment newInstance(String url, String title,boolean showToolbar,boolean showMoreMenu, boolean newWindow, boolean noRefresh) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        // The title is stored only when non-empty, so the fragment otherwise reads it back as null
        // and may take the page's own title later.
        if (!TextUtils.isEmpty(title))
            bundle.putString("title", title);
        bundle.putBoolean("show_toolbar", showToolbar);
        bundle.putBoolean("show_more_menu", showMoreMenu);
        bundle.putBoolean("open_in_new_window", newWindow);
        bundle.putBoolean("no_refresh", noRefresh);
        fragment.setArguments(bundle);

        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);

        loadDataStateView = (LoadDataStateView) rootView.findViewById(R.id.load_data_state_view);
        loadDataStateView.setOnRetryListener(new LoadDataStateView.OnRetryListener() {
            @Override
            public void retryLoadData() {
                // Retrying without a URL cannot load anything, so the error state stays. Otherwise
                // the pending timeout is dropped before reloading, so an old timeout cannot mark
                // the new load as failed.
                if(!TextUtils.isEmpty(url)){

                    loading = true;
                    loadError = false;
                    webView.removeCallbacks(timeoutRunnable);
                    updateViewState();
                    reload();
                }else{
                    loadError = true;
                    updateViewState();
                }
            }
        });

        refreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.ptr_frame_layout);
        RefreshHeaderView headerView = new RefreshHeaderView(getActivity());

        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.addPtrUIHandler(headerView);

        // A refresh starts the same way as a retry; checkCanDoRefresh always returns true, so only
        // the enabled state of refreshLayout decides whether a pull is accepted.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                loading = true;
                loadError = false;
                webView.removeCallbacks(timeoutRunnable);
                updateViewState();
                reload();

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return true;
            }
        });


        webView = (ScrollWebView) rootView.findViewById(R.id.web_view);
        webView.setTag(this);

        // Remote debugging of web contents is switched on only for debuggable builds on API 19 and
        // above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            ScrollWebView.setWebContentsDebuggingEnabled(true);

        // Pull-to-refresh is disabled as soon as the page scrolls and re-enabled when it returns
        // to the top unless noRefresh is set, so a pull starts a refresh only at the top of the
        // page.
        webView.setOnScrollChangeListener(new ScrollWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int scrollX, int y, int oldX, int oldY) {
                refreshLayout.setEnabled(false);
            }

            @Override
            public void onPageEnd(int scrollX, int y, int oldX, int oldY) {

            }

            @Override
            public void onPageTop(int scrollX, int y, int oldX, int oldY) {
                if (!noRefresh) {
                    refreshLayout.setEnabled(true);
                }
            }
        });

        customViewContainer = (FrameLayout) rootView.findViewById(R.id.web_custom);

        toolbar = rootView.findViewById(R.id.ll_toolbar);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);
        moreButton = (ImageView) rootView.findViewById(com.duowan.bbs.R.id.iv_more);

        openInNewWindow = getArguments().getBoolean("open_in_new_window");
        noRefresh = getArguments().getBoolean("no_refresh", false);
        // noRefresh defaults to false when absent; the scroll listener checks the same flag again,
        // and disableRefresh and enableRefresh change it.
        refreshLayout.setEnabled(!noRefresh);

        showToolbar = getArguments().getBoolean("show_toolbar", true);
        showMoreMenu = getArguments().getBoolean("show_more_menu", true);
        if (showToolbar) {
            toolbar.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
            if (showMoreMenu) {
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(this);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
                moreButton.setVisibility(View.INVISIBLE);
            }
        } else {
            toolbar.setVisibility(View.GONE);
        }


        url = getArguments().getString("url");
        title = getArguments().getString("title");
        setTitleText(title);

        webView.getSettings().setDomStorageEnabled(true);
        // JS支持
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        removeJavascriptInterfaces();
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "dweg-android");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webViewClient = new CustomWebViewClient();
        webView.setWebViewClient(webViewClient);
        chromeClient = new CustomChromeClient("HostApp", WebJsBridge.class);
        webView.setWebChromeClient(chromeClient);

        // Wide viewport and overview mode are applied only when a URL is given and it does not
        // contain the substring tested here.
        if(url != null && url.indexOf("huya") < 0){
            //页面自适应
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back on key-down is consumed only if a full-screen custom view was open and has
                // now been closed; otherwise the key falls through to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) { // 表示按返回键 时的操作
                        return exitCustomView();
                    }
                }

                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().register(this);

        if (TextUtils.isEmpty(url)) {
            loadError = true;
        } else {
            // The page is not loaded here. pendingReload makes the next reloadIfNeeded, from
            // onResume or a visibility change, call loadUrl, because the WebView has no URL yet.
            pendingReload = true;
            loading = true;
            loadError = false;

        }

        // With a URL, loading is true but the WebView has no URL yet, so updateViewState takes its
        // loaded branch and shows the web view; without a URL the error state is shown.
        updateViewState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    /**
     * A login marks the page stale; it reloads now if resumed and visible, otherwise on the next
     * resume or visibility change.
     */
    public void onEventMainThread(LoginEvent event) {
        pendingReload = true;
        reloadIfNeeded();
    }

    public void onEventMainThread(CancelFavorUrlEvent event) {
        // For the page being unfavored, the server message or a fixed failure text is toasted. A
        // fragment showing ApiUrls.collectUrl instead reloads on success, so its list reflects the
        // change.
        if (TextUtils.equals(url, event.req.url)) {
            if (event.isSuccess()) {
                Toast.makeText(getActivity(), event.rsp.msg, Toast.LENGTH_SHORT).show();
            } else if (event.rsp != null) {
                Toast.makeText(getActivity(), event.rsp.msg, Toast.LENGTH_SHORT).show();
            } else if (event.e != null) {
                Toast.makeText(getActivity(), "取消收藏失败", Toast.LENGTH_SHORT).show();
            }
        } else if(ApiUrls.collectUrl.equals(url)){
            if(event.isSuccess()){
                reload();
            }
        }
    }

    public void onEventMainThread(FavorUrlEvent event) {
        // Same handling as for CancelFavorUrlEvent, with its own fixed failure text.
        if (TextUtils.equals(url, event.req.url)) {
            if (event.isSuccess()) {
                Toast.makeText(getActivity(), event.rsp.msg, Toast.LENGTH_SHORT).show();
            } else if (event.rsp != null) {
                Toast.makeText(getActivity(), event.rsp.msg, Toast.LENGTH_SHORT).show();
            } else if (event.e != null) {
                Toast.makeText(getActivity(), "收藏失败", Toast.LENGTH_SHORT).show();
            }
        } else if(ApiUrls.collectUrl.equals(url)){
            if(event.isSuccess()){
                reload();
            }
        }
    }

    /**
     * Keyed by operation name, so registering the same operation again replaces the earlier
     * callback; onPageStarted clears both maps because they belong to the page that registered
     * them.
     */
    private HashMap<String, JsCallback> scrollCallbacks = new HashMap<String, JsCallback>();

    public void putScrollCallback(final String operation, final JsCallback callback) {
        scrollCallbacks.put(operation, callback);
    }

    private HashMap<String, JsCallback> signCallbacks = new HashMap<String, JsCallback>();

    public void putSignCallback(String operation, JsCallback callback) {
        signCallbacks.put(operation, callback);
    }

    /** A page's sign event goes to the sign callbacks that this page registered. */
    public void onEventMainThread(WebJsBridge.SignEvent event) {
        for (JsCallback callback : signCallbacks.values()) {
            callback.apply(event.message);
        }
    }

    public void onEventMainThread(WebJsBridge.RefreshEvent event) {
        pendingReload = true;
        reloadIfNeeded();
    }

    private void reloadIfNeeded() {
        // All three must hold: resumed, visible to the user and marked pending. The flag is
        // cleared first, so later calls do nothing until something sets it again.
        if (isResumed() && getUserVisibleHint() && pendingReload) {
            Log.v(WebViewFragment.class.getSimpleName(), "reloadOnDemand " + webView.getUrl());
            pendingReload = false;

            loading = true;
            loadError = false;
            webView.removeCallbacks(timeoutRunnable);
            updateViewState();

            // Before the first load the WebView has no URL, so the start URL is loaded; afterwards
            // the current page reloads, which may be a page reached by in-place navigation.
            if (webView.getUrl() == null) {
                webView.loadUrl(url);
            } else {
                reload();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        reloadIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // WebView.onResume is invoked reflectively and any failure of that call is ignored, so
            // resuming the fragment continues regardless.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class<?>[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
        }
        reloadIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class<?>[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
        }
        // The timeout is cancelled while paused and not re-armed on resume; only a new
        // onPageStarted posts it again.
        webView.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A custom view is closed on stop, which also forces portrait and clears the window flags
        // through setFullscreen(false).
        if (isCustomViewShowing()) {
            hideCustomView();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Full-screen follows the requested orientation: portrait clears the flag, and any other
        // value sets it.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
            case com.duowan.bbs.R.id.iv_more:
                share();
                break;
        }
    }

    public void share() {
        // title stays null until an argument, setTitle or a received page title supplies one;
        // until then a retry-later toast is shown instead of sharing.
        if (title != null)
            ShareActivity.startShare(getActivity(), title, "", url, null);
        else
            Toast.makeText(getContext(), "内容加载中，请稍后重试", Toast.LENGTH_SHORT).show();
    }

    public boolean exitCustomView() {
        boolean handled = false;

        if (isCustomViewShowing()) {
            hideCustomView();
            handled = true;
        }
        return handled;
    }

    public void setTitle(String title) {
        // Only the first non-empty title is kept for sharing, but every call updates the displayed
        // text.
        if (TextUtils.isEmpty(this.title)) {
            this.title = title;
        }
        setTitleText(title);
    }

    private void setTitleText(String title) {
        titleView.setText(title);
    }

    private void removeJavascriptInterfaces() {
        // removeJavascriptInterface exists from API 11; these three names are removed from the
        // WebView before the chrome client is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    private void updateViewState() {
        // Error takes priority over loading: the state view shows the error, any pull-refresh
        // spinner is stopped and the page is hidden.
        if (loadError) {
            loadDataStateView.updateView(LoadDataStateView.STATE_ERROR);

            refreshLayout.setVisibility(View.GONE);
            refreshLayout.refreshComplete();
            webView.setVisibility(View.INVISIBLE);
        } else if (loading) {
            // The loading indicator replaces the page only when the WebView is on the start URL
            // and no pull-refresh is running; e.g. during a pull-refresh, or on a page reached in
            // place, the page stays visible while it loads.
            if (TextUtils.equals(url, webView.getUrl()) && !refreshLayout.isRefreshing()) {
                loadDataStateView.updateView(LoadDataStateView.STATE_LOADING);
                refreshLayout.setVisibility(View.INVISIBLE);

                webView.setVisibility(View.INVISIBLE);
            } else {
                loadDataStateView.updateView(LoadDataStateView.STATE_LOADED);
                refreshLayout.setVisibility(View.VISIBLE);

                webView.setVisibility(View.VISIBLE);
            }
        } else {
            loadDataStateView.updateView(LoadDataStateView.STATE_LOADED);

            refreshLayout.setVisibility(View.VISIBLE);
            // refreshComplete ends any pull-refresh once loading has stopped without error.
            refreshLayout.refreshComplete();
            webView.setVisibility(View.VISIBLE);
        }
    }

    public void reload() {
        // Calls loadUrl on the current URL rather than WebView.reload, falling back to the start
        // URL when nothing has loaded yet.
        if (webView.getUrl() != null)
            webView.loadUrl(webView.getUrl());
        else
            webView.loadUrl(url);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 20 s after a page starts unless cancelled. It stops the load and routes through
            // onReceivedError, so a timeout shows the same state as a connection failure.
            webView.stopLoading();
            webViewClient.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "The connection to the server was unsuccessful.", webView.getUrl());
        }
    };

    /**
     * URLs handled recently; while a URL is listed, another click on the same link is ignored.
     */
    private List<String> visitedUrls = new ArrayList<>();

    class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!TextUtils.isEmpty(url)) {
                // isTopWindow is false only when the WebView has a URL and its original URL equals
                // the start URL, ignoring case. It decides whether the activity finishes after
                // opening a thread and what the new-window launch is given.
                boolean isTopWindow = !(view.getUrl() != null && view.getOriginalUrl() != null && view.getOriginalUrl().equalsIgnoreCase(WebViewFragment.this.url));
                // Links to the start URL itself are dropped. Because this method always returns
                // true, the WebView never navigates on its own, and every load goes through the
                // branches below.
                if (!WebViewFragment.this.url.equals(url)) {
                    if (!visitedUrls.contains(url)) {
                        visitedUrls.add(url);
                        // E.g. a URL containing thread-123-4-5.html opens ThreadActivity for
                        // thread 123 with no transition animation.
                        Pattern pattern = Pattern.compile("thread-([0-9]+)-([0-9]+)-([0-9]+)\\.html");
                        Matcher matcher = pattern.matcher(url);
                        if (matcher.find()) {
                            int threadId = Integer.valueOf(matcher.group(1));
                            ThreadActivity.start(getActivity(), threadId);
                            getActivity().overridePendingTransition(0, 0);
                            if (isTopWindow) {
                                getActivity().finish();
                            }
                        } else {
                            // With openInNewWindow each link opens a new WebViewActivity, and mall
                            // index URLs get different flags from the rest; otherwise the link
                            // loads in this WebView.
                            if (openInNewWindow) {
                                pattern = Pattern.compile("r=mall/index");
                                matcher = pattern.matcher(url);
                                if (matcher.find()) {
                                    WebViewActivity.start(getContext(), url, null, false, false, true, noRefresh);
                                } else {
                                    WebViewActivity.start(getContext(), url, null, true, true, !isTopWindow, noRefresh);
                                }
                            } else {
                                webView.loadUrl(url);
                            }
                        }
                        scheduleVisitedUrlsClear();
                    }
                }
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(WebViewFragment.class.getSimpleName(), "onPageStarted " + url);
            super.onPageStarted(view, url, favicon);

            // A new page drops the previous page's callbacks and re-arms the 20000 ms timeout,
            // removing any earlier one first so only one is pending.
            loading = true;
            loadError = false;
            scrollCallbacks.clear();
            signCallbacks.clear();
            webView.removeCallbacks(timeoutRunnable);
            webView.postDelayed(timeoutRunnable, 20000);
            updateViewState();

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(WebViewFragment.class.getSimpleName(), "onPageFinished " + url);
            super.onPageFinished(view, url);

            // loadError is left as it is, so a page that failed and then finishes still shows the
            // error.
            loading = false;
            webView.removeCallbacks(timeoutRunnable);
            updateViewState();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(WebViewFragment.class.getSimpleName(), "onReceivedError " + errorCode + " " + description + " " + failingUrl);

            loadError = true;
            webView.removeCallbacks(timeoutRunnable);
            updateViewState();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.v(WebViewFragment.class.getSimpleName(), "onReceivedSslError " + error.toString());
            // The SSL failure cancels the load and shows the same error state as a network error.
            handler.cancel();
            loadError = true;
            webView.removeCallbacks(timeoutRunnable);
            updateViewState();
        }
    }

    class CustomChromeClient extends InjectedChromeClient {

        public CustomChromeClient(String appInterface, Class<?> injectedCls) {
            super(appInterface, injectedCls);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is forwarded to InjectedChromeClient only while no error is recorded.
            if (!loadError) {
                super.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // The page title is adopted only when the toolbar is shown and no title is held yet,
            // so a title from the arguments or an earlier page is never replaced.
            if (showToolbar && TextUtils.isEmpty(WebViewFragment.this.title)) {
                WebViewFragment.this.title = title;
                setTitleText(WebViewFragment.this.title);
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The orientation hint is ignored; setFullscreen always forces landscape.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A request while a view is already shown hides the current one and does not show the
            // new one.
            if (customView != null) {
                onHideCustomView();
            } else {
                customView = view;
                setFullscreen(true);

                toolbar.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);

                customViewContainer.addView(view);
                customViewContainer.bringToFront();

                // The callback is kept so that onHideCustomView can tell the WebView the view was
                // dismissed.
                customViewCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
            // The toolbar comes back only if it was configured visible; clearing customView
            // afterwards makes isCustomViewShowing false again.
            if (customView != null) {
                setFullscreen(false);

                if (showToolbar) {
                    toolbar.setVisibility(View.VISIBLE);
                }
                webView.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);

                customViewContainer.removeView(customView);
                customViewCallback.onCustomViewHidden();

                customView = null;
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            return super.getVideoLoadingProgressView();
        }
    }

    private boolean isCustomViewShowing() {
        return customView != null;
    }

    private void hideCustomView() {
        // chromeClient is assigned in onCreateView; the null check covers calls before that.
        if (chromeClient != null) {
            chromeClient.onHideCustomView();
        }
    }

    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // Entering full screen forces landscape, sets the full-screen and keep-screen-on flags
            // and, on API 14 and above, dims the system bars; leaving forces portrait and clears
            // them.
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 14) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } else {
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 14) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    private void scheduleVisitedUrlsClear() {
        // A 1500 ms timer whose ticks are ignored. Every handled URL starts one, and the first to
        // finish empties the whole list, so duplicates are filtered for at most 1.5 s after the
        // first URL.
        new CountDownTimer(1500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (visitedUrls != null) {
                    visitedUrls.clear();
                }
            }
        }.start();
    }

    public void disableRefresh() {
        // noRefresh is updated too, so the scroll listener's top-of-page check keeps refreshing
        // off.
        noRefresh = true;
        refreshLayout.setEnabled(false);
    }

    public void enableRefresh() {
        // Clearing noRefresh lets the scroll listener re-enable refreshing each time the page
        // returns to the top.
        noRefresh = false;
        refreshLayout.setEnabled(true);
    }
}
