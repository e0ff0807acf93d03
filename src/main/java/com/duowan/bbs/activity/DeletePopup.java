/*
 * Shows a full-screen dimmed popup holding a single text button. Tapping that text dismisses the
 * popup and then calls the delete listener, while tapping anywhere else on the popup only
 * dismisses it. show() rebuilds the content view on every call but creates the PopupWindow only
 * once, so its size, mask background and dismiss listener are set on the first show and reused
 * afterwards.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.bbs.R;

/**
 * Desc : 删除操作的popup
 */

public class DeletePopup implements View.OnClickListener {
    private final Context context;
    private final OnDeleteClickListener listener;
    private final PopupWindow.OnDismissListener dismissListener;
    private PopupWindow popupWindow;
    private String text;

    public static interface OnDeleteClickListener {
        void onDeleteClick();
    }

    public DeletePopup(Context context, String text, OnDeleteClickListener listener, PopupWindow.OnDismissListener dismissListener) {
        this.context = context;
        this.listener = listener;
        this.dismissListener = dismissListener;
        this.text = text;
    }

    public void show() {
        // Closes a popup that is still showing before its content is replaced, so show() can be
        // called again while open.
        dismiss();
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.delete_popup_menu, null, false);
        popupView.setOnClickListener(this);
        popupView.findViewById(R.id.tv_text).setOnClickListener(this);
        ((TextView) popupView.findViewById(R.id.tv_text)).setText(text);
        if (popupWindow == null) {
            popupWindow = new PopupWindow(context);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.mask)));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setOnDismissListener(dismissListener);
        }
        popupWindow.setContentView(popupView);
        // Anchors at the top-left of the activity's decor view; the context given to the
        // constructor must be an Activity or this cast throws.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses first; the delete listener is reached only when the click came
        // from the text view, not from the surrounding mask.
        dismiss();
        if (v.getId() == R.id.tv_text) {
            if (listener != null) {
                listener.onDeleteClick();
            }
        }
    }
}
