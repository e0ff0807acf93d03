/*
 * Stand-in for the JS bridge library's JsCallJava (bridge.web.js), which can't be had here: it builds the
 * page-side object for the public static methods of one class (first parameter a WebView) and runs the
 * calls that come back. The page sends {"method":name,"args":[...]} through prompt(json, injectedName);
 * a function argument travels as {"__cb":id} and arrives as a JsCallback. The answer is
 * {"code":200,"result":...}, or code 500 with the error text, which the page side throws.
 */
package bridge.web.js;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class JsCallJava {
    private final String injectedName;
    // "name_argCount" (the WebView not counted) -> method
    private final Map<String, Method> methods = new HashMap<>();
    private final String preloadJs;

    public JsCallJava(String injectedName, Class<?> injectedCls) {
        this.injectedName = injectedName;
        Set<String> names = new LinkedHashSet<>();
        for (Method method : injectedCls.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers())
                    && types.length > 0 && types[0] == WebView.class) {
                methods.put(method.getName() + "_" + (types.length - 1), method);
                names.add(method.getName());
            }
        }
        StringBuilder js = new StringBuilder("javascript:(function(w){if(w." + injectedName + "&&w."
                + injectedName + ".__bridge)return;var o={__bridge:true,queue:{},next:1,"
                + "call:function(m,a){a=Array.prototype.slice.call(a,0);for(var i=0;i<a.length;i++){"
                + "if(typeof a[i]=='function'){var id=o.next++;o.queue[id]=a[i];a[i]={__cb:id};}}"
                + "var r=JSON.parse(prompt(JSON.stringify({method:m,args:a}),'" + injectedName + "'));"
                + "if(r.code!=200)throw r.result;return r.result;},"
                + "callback:function(id,args){var f=o.queue[id];delete o.queue[id];"
                + "if(f)return f.apply(o,args);}};");
        for (String name : names) {
            js.append("o.").append(name).append("=function(){return o.call('").append(name).append("',arguments);};");
        }
        js.append("w.").append(injectedName).append("=o;})(window)");
        preloadJs = js.toString();
    }

    public String getPreloadInterfaceJs() {
        return preloadJs;
    }

    /** Whether a prompt with this default value is a call of this bridge. */
    public boolean isBridgeCall(String promptDefault) {
        return injectedName.equals(promptDefault);
    }

    /** Runs one call from the page; returns the answer as JSON. */
    public String call(WebView webView, String json) {
        try {
            JSONObject request = new JSONObject(json);
            JSONArray args = request.optJSONArray("args");
            int count = args == null ? 0 : args.length();
            Method method = methods.get(request.getString("method") + "_" + count);
            if (method == null) {
                return answer(500, "no method " + request.getString("method") + " with " + count + " arguments");
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            values[0] = webView;
            for (int i = 0; i < count; i++) {
                values[i + 1] = convert(webView, types[i + 1], args.get(i));
            }
            return answer(200, method.invoke(null, values));
        } catch (InvocationTargetException e) {
            return answer(500, String.valueOf(e.getCause()));
        } catch (Exception e) {
            return answer(500, String.valueOf(e));
        }
    }

    private Object convert(WebView webView, Class<?> type, Object arg) throws JSONException {
        if (arg == JSONObject.NULL) {
            return type.isPrimitive() ? convert(webView, type, type == boolean.class ? (Object) false : (Object) 0) : null;
        }
        if (type == String.class) return String.valueOf(arg);
        if (type == int.class || type == Integer.class) return ((Number) arg).intValue();
        if (type == long.class || type == Long.class) return ((Number) arg).longValue();
        if (type == double.class || type == Double.class) return ((Number) arg).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) arg).floatValue();
        if (type == boolean.class || type == Boolean.class) return (Boolean) arg;
        if (type == JsCallback.class) return new JsCallback(webView, injectedName, ((JSONObject) arg).getInt("__cb"));
        return arg;
    }

    private static String answer(int code, Object result) {
        try {
            JSONObject answer = new JSONObject();
            answer.put("code", code);
            answer.put("result", result == null ? JSONObject.NULL : JSONObject.wrap(result));
            return answer.toString();
        } catch (Exception e) {
            return "{\"code\":500,\"result\":null}";
        }
    }
}
