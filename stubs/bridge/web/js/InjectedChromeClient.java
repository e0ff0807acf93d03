/*
 * Stand-in for the JS bridge library's InjectedChromeClient (bridge.web.js), which can't be had here: a
 * WebChromeClient that puts a class's public static methods on the page as one JavaScript object. Every
 * method exposed takes the WebView first; the page calls the rest, e.g. HostApp.setTitle("x"). Once a page
 * has loaded past 25 % the object is injected (again after every new page); a call travels as a prompt()
 * that onJsPrompt answers (see JsCallJava).
 */
package bridge.web.js;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class InjectedChromeClient extends WebChromeClient {
    private final JsCallJava jsCallJava;
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class<?> injectedCls) {
        jsCallJava = new JsCallJava(injectedName, injectedCls);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.loadUrl(jsCallJava.getPreloadInterfaceJs());
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (jsCallJava.isBridgeCall(defaultValue)) {
            result.confirm(jsCallJava.call(view, message));
            return true;
        }
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }
}
