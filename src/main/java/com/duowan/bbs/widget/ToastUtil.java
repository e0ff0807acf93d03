/*
 * Wraps Toast.makeText with overloads that take a string or a string resource, with or without an
 * icon. Resource ids are resolved to text first and passed on to the CharSequence forms. None of
 * the overloads shows the toast.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.bbs.R;

/**
 * Toasts for the forum and the games screens; the callers call show() on the result. With an icon
 * (pic_success / pic_failed) the text is shown beside it.
 */
public class ToastUtil {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    public static Toast makeText(Context context, int resId, int iconRes, int duration) {
        return makeText(context, context.getString(resId), iconRes, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int iconRes, int duration) {
        // The stock toast supplies the duration. Its view is then replaced by the inflated icon
        // layout, which carries the text again.
        Toast toast = Toast.makeText(context, text, duration);
        View view = LayoutInflater.from(context).inflate(R.layout.toast_icon_view, null);
        ((ImageView) view.findViewById(R.id.iv_toast_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.tv_toast_text)).setText(text);
        toast.setView(view);
        return toast;
    }
}
