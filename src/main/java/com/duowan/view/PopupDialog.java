/*
 * Shows a full-screen PopupWindow built from an inflated dialog layout with a title, a message and
 * OK and cancel buttons. The setters return this so calls can be chained before show(parent). A
 * click on either button or on the dimmed backdrop dismisses the window, and only the two buttons
 * then notify the OnDialogListener if one is set. The container's empty click listener keeps
 * clicks inside the dialog box from reaching the backdrop's listener.
 */
package com.duowan.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.dwegame.R;

public class PopupDialog {
    private PopupWindow window;
    public View mView;
    private TextView titleView;
    private TextView msgView;
    private OnDialogListener mListener;

    public PopupDialog(final Activity context) {
        window = new PopupWindow(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.popup_dialog, null);
        // The window resizes for the soft keyboard and keeps it hidden when the popup opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        titleView = (TextView) mView.findViewById(R.id.dialog_title);
        msgView = (TextView) mView.findViewById(R.id.dialog_msg);
        // The root view is the dimmed backdrop; its id matches no case in OnClickListener unless
        // the layout gives it one, so a tap on it goes to the default branch and only dismisses.
        mView.setOnClickListener(new OnClickListener());
        mView.findViewById(R.id.dialog_cancel).setOnClickListener(
                new OnClickListener());
        mView.findViewById(R.id.dialog_ok).setOnClickListener(
                new OnClickListener());
        mView.findViewById(R.id.dialog_container).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Consume clicks inside the dialog so they don't dismiss it
                    }
                });
        // Both dimensions match the parent, so the backdrop covers the screen and taps beside the
        // dialog box land on mView instead of outside the window.
        window.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        window.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
    }

    public PopupDialog setTitle(String value) {
        // An empty title hides the view. A non-empty one shows it again with the text.
        if (!TextUtils.isEmpty(value)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(value);
        } else {
            titleView.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Works like setTitle: a null or empty message hides the message view.
     */
    public PopupDialog setMsg(String value) {
        if (!TextUtils.isEmpty(value)) {
            msgView.setVisibility(View.VISIBLE);
            msgView.setText(value);
        } else {
            msgView.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Puts the cursor at the end of the message only when its text is Spannable; with any other
     * text it does nothing.
     */
    public PopupDialog setSelection() {
        CharSequence text = msgView.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
        return this;
    }

    public PopupDialog setListener(OnDialogListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Returns null only when the layout had no dialog_msg view.
     */
    public CharSequence getMsg() {
        return msgView != null ? msgView.getText() : null;
    }

    /**
     * A null or empty string leaves that button's current text, e.g. setBtnText("Delete", null)
     * changes only the OK label.
     */
    public PopupDialog setBtnText(String okStr, String cancelStr) {
        TextView okView = (TextView) mView.findViewById(R.id.dialog_ok);
        TextView cancelView = (TextView) mView.findViewById(R.id.dialog_cancel);
        if (!TextUtils.isEmpty(okStr)) {
            okView.setText(okStr);
        }
        if (!TextUtils.isEmpty(cancelStr)) {
            cancelView.setText(cancelStr);
        }
        return this;
    }

    /**
     * The content view is set again on every show, so the setters may be called before or between
     * shows; focusable lets the popup take key input, including back.
     */
    public void show(View parent) {
        window.setContentView(mView);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // Black at alpha 0x33 (about 20% opaque) dims whatever is behind the dialog.
        ColorDrawable dw = new ColorDrawable(0x33000000);
        window.setBackgroundDrawable(dw);
        window.setAnimationStyle(android.R.style.Animation_Dialog);
        window.update();
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Dismisses without calling the listener, unlike the two buttons.
     */
    public void hide() {
        window.dismiss();
    }

    public class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Every case dismisses first; only cancel and ok then call the matching listener
            // method, so a backdrop tap closes the dialog silently.
            switch (v.getId()) {
                case R.id.dialog_cancel:
                    window.dismiss();
                    if (mListener != null) {
                        mListener.cancel();
                    }
                    break;
                case R.id.dialog_ok:
                    window.dismiss();
                    if (mListener != null) {
                        mListener.ok();
                    }
                    break;
                case R.id.dialog_container:
                    window.dismiss();
                    break;
                default:
                    window.dismiss();
                    break;
            }
        }
    }

    public static interface OnDialogListener {
        public void cancel();

        public void ok();
    }
}
