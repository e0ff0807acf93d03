/*
 * Stand-in for the JS bridge library's JsCallback (bridge.web.js), which can't be had here: a JavaScript
 * function the page passed to a bridge method. apply(args) calls it on the page (on the WebView's thread);
 * it is dropped after the first call.
 */
package bridge.web.js;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class JsCallback {
    private final WeakReference<WebView> webViewRef;
    private final String injectedName;
    private final int index;

    public JsCallback(WebView webView, String injectedName, int index) {
        this.webViewRef = new WeakReference<>(webView);
        this.injectedName = injectedName;
        this.index = index;
    }

    /** Calls the page's function with these arguments; false when the page is gone. */
    public boolean apply(Object... args) {
        final WebView webView = webViewRef.get();
        if (webView == null) {
            return false;
        }
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg == null ? JSONObject.NULL : JSONObject.wrap(arg));
        }
        final String js = "javascript:" + injectedName + ".callback(" + index + "," + array + ");";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js);
            }
        });
        return true;
    }
}
