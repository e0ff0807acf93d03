/*
 * Hosts a WebView for a url passed in the intent, with a toolbar whose back button walks the page
 * history and whose close button finishes at once. Urls whose host is neither the ApiConfig base
 * host nor under a trusted suffix are handed to an outside app, both for the first url and for
 * every link followed. A WebChromeClient subclass swaps the toolbar and WebView for a full-screen
 * custom view, which the back key, onStop or a second show take down through onHideCustomView.
 * WebView pause and resume are invoked by reflection in the matching lifecycle calls.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.bbs.config.ApiConfig;
import com.duowan.login.LoginIntents;

public class WebActivity extends BaseFragmentActivity {

	private FrameLayout customViewContainer;
	private WebView webView;
	/**
	 * The starting url; following a link that differs from it reveals the close button.
	 */
	private String url;
	private View toolbar;
	private View toolbarBack;
	private View toolbarClose;
	/**
	 * Non-null exactly while a custom view is shown; isCustomViewShowing reads only this.
	 */
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private FullscreenChromeClient chromeClient;

	public static void start(Context context, String url, String title) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		toolbar = findViewById(R.id.web_toolbar);
		toolbarBack = findViewById(R.id.web_toolbar_back);
		toolbarBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		toolbarClose = findViewById(R.id.web_toolbar_close);
		toolbarClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.web_toolbar_title)).setText(title);
		}

		webView = (WebView) findViewById(R.id.web_view);
		customViewContainer = (FrameLayout) findViewById(R.id.web_custom);
		url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}
		// A first url that is not trusted is offered to an outside app and this activity closes
		// without loading anything.
		if (handleExternalUrl(url)) {
			finish();
			return;
		}
		webView.getSettings().setJavaScriptEnabled(true);
		removeUnsafeJavascriptInterfaces();
		webView.getSettings().setSupportZoom(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!TextUtils.isEmpty(url)) {
					// The login-finish url closes the activity instead of being loaded.
					if (LoginIntents.isLoginFinishUrl(url)) {
						finish();
					} else if (handleExternalUrl(url)) {
						return true;
					} else {
						// Nothing hides the close button again, so it stays visible after going
						// back to the starting page.
						if (!WebActivity.this.url.equals(url)) {
							toolbarClose.setVisibility(View.VISIBLE);
						}
						webView.loadUrl(url);
					}
				}
				// Returning true in every case means the WebView never loads a link on its own;
				// trusted links are loaded explicitly above.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Full-screen flags follow the requested orientation: portrait clears them, any other
		// value sets them.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resume the WebView reflectively so older API levels do not fail
		try {
			Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first closes a custom view, before onBackPressed would step back in the
		// page history.
		if (keyCode == KeyEvent.KEYCODE_BACK && isCustomViewShowing()) {
			hideCustomView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A custom view still open when the activity stops is removed and the toolbar and WebView
		// return.
		if (isCustomViewShowing()) {
			hideCustomView();
		}
	}

	private void removeUnsafeJavascriptInterfaces() {
		if (Build.VERSION.SDK_INT >= 11) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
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

	/**
	 * Opens urls outside the trusted hosts in an external app.
	 * Returns true unless the url's host is trusted.
	 */
	private boolean handleExternalUrl(String url) {
		// Starts true, so a url with no host, such as 'about:blank' or a relative path, returns
		// true without launching anything and callers then finish or drop the link.
		boolean handled = true;
		Uri uri = Uri.parse(url);
		if (uri.getHost() != null) {
			// The forum's own server (ApiConfig's host, such as the sign calendar's) is trusted too.
			handled = !uri.getHost().equals(Uri.parse(ApiConfig.baseUrl).getHost());
			for (String host : trustedHosts) {
				// Suffix match including the leading dot: host 'm.example.org' passes for
				// '.example.org'.
				if (uri.getHost().endsWith(host)) {
					handled = false;
					break;
				}
			}
			if (handled) {
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// An app is started only when one resolves the intent; an unresolved url is still
				// reported as handled, so it is neither loaded here nor opened.
				if (i.resolveActivity(getPackageManager()) != null) {
					startActivity(i);
				}
			}
		}
		return handled;
	}

	private static final String[] trustedHosts = {".5253.com", ".duowan.com", ".duowan.cn", ".yy.com", ".huya.com"};

	class FullscreenChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second custom view first removes the current one, which also notifies its
			// callback.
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
			if (customView != null) {
				toolbar.setVisibility(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				customViewContainer.removeView(customView);
				// Tells the page the custom view is gone before the field is cleared, which ends
				// isCustomViewShowing.
				customViewCallback.onCustomViewHidden();
				customView = null;
			}
		}
	}
}
