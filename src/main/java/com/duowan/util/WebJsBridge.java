/*
 * Static handlers that each take a WebView as their first argument and act on the screen hosting
 * it. Handlers that touch the page's fragment read it from the view's tag, so every WebView using
 * them must carry its WebViewFragment as its tag, or the cast fails. Other handlers start
 * activities from the view's context, copy text, or post SignEvent and RefreshEvent on the default
 * EventBus for whatever subscribers are registered.
 */
package com.duowan.util;

import android.webkit.WebView;

import com.duowan.MainActivity;
import com.duowan.NewsDetailActivity;
import com.duowan.UserInfoActivity;
import com.duowan.WebViewFragment;
import com.duowan.bbs.util.ClipboardUtil;
import com.duowan.login.LoginActivity;
import com.duowan.share.ShareActivity;

import bridge.web.js.JsCallback;

public class WebJsBridge {

    public static void goBack(WebView view) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.getActivity().onBackPressed();
    }

    public static void setTitle(WebView view, String title) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.setTitle(title);
    }

    public static void toNewsDetail(WebView view, String id, String title) {
        NewsDetailActivity.start(view.getContext(), "", id);
    }

    public static void login(WebView view) {
        LoginActivity.start(view.getContext());
    }

    public static void share(WebView view) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.share();
    }

    /**
     * Goes through com.duowan.share.ShareActivity, so the share reward callback is sent; no image
     * is passed.
     */
    public static void share(WebView view, String title, String content, String url) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        ShareActivity.startShare(f.getActivity(), title, content, url, null);
    }

    public static void reload(WebView view) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.reload();
    }

    public static void toComplete(WebView view) {
        UserInfoActivity.start(view.getContext());
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.onDestroy();
    }

    public static void toMain(WebView view) {
        MainActivity.start(view.getContext(), 0);
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.onDestroy();
    }

    public static void redirect(WebView view, String url, String title) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.loadUrl(url);
        f.setTitle(title);
    }

    public static void copy(WebView view, String content) {
        ClipboardUtil.copyToClipboard(view.getContext(), content);
    }

    /**
     * The fragment keeps the callback under methodName, so it can be found later by that name.
     */
    public static void registerSignEvent(WebView view, String methodName, JsCallback callback) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.putSignCallback(methodName, callback);
    }

    public static void registerScrollEvent(WebView view, String methodName, JsCallback callback) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.putScrollCallback(methodName, callback);
    }

    /**
     * Every EventBus subscriber for SignEvent receives signProcess as its message; view is not
     * used.
     */
    public static void postSignEvent(WebView view, String signProcess) {
        de.greenrobot.event.EventBus.getDefault().post(new SignEvent(signProcess));
    }

    public static void postRefreshEvent(WebView view) {
        de.greenrobot.event.EventBus.getDefault().post(new RefreshEvent());
    }

    public static void offRefresh(WebView view) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.disableRefresh();
    }

    public static void onRefresh(WebView view) {
        WebViewFragment f = (WebViewFragment) view.getTag();
        f.enableRefresh();
    }

    /**
     * Event carrying the sign progress text given to postSignEvent.
     */
    public static class SignEvent {
        public final String message;

        public SignEvent(String message) {
            this.message = message;
        }
    }

    /**
     * Carries no data; its type alone signals a refresh request.
     */
    public static class RefreshEvent {
    }

}
