/*
 * Shows a frameless dialog that fills the screen and lets the user pick a report reason from a
 * radio group, optionally add free text, and pass the combined string to an OnReportListener. The
 * radio group's listener keeps `reason` equal to the checked button's label, and the report button
 * reads that value together with the text field. showInActivity first removes any dialog already
 * shown under the same tag. Both buttons hide the soft keyboard before acting. A cancel through
 * the dialog reports RESULT_CANCELED to a target fragment if one was set.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.duowan.bbs.R;

public class ReportPopupMenu extends DialogFragment implements OnClickListener {
    private EditText reportInput;
    /**
     * Label of the checked radio button; a report click may extend it with ",<typed text>".
     */
    private String reason;
    private OnReportListener listener;

    /**
     * Must be set before reporting does anything, because onClick returns without dismissing while
     * it is null.
     */
    public void setListener(OnReportListener listener) {
         this.listener = listener;
    }

    public static ReportPopupMenu newInstance() {
        ReportPopupMenu f = new ReportPopupMenu();
        // STYLE_NO_FRAME with theme 0 drops the dialog frame; onActivityCreated then makes the
        // window transparent and full-screen.
        f.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.report_view, container, false);
        // A no-op listener makes the root view consume taps, so tapping the content area neither
        // dismisses the dialog nor passes the tap through.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //no op
            }
        });
        RadioGroup group = (RadioGroup) view.findViewById(R.id.rg_report);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Finds the button by its checked id and stores its visible label as the reason.
                reason = ((RadioButton) group.findViewById(checkedId)).getText().toString();
            }
        });
        // Checked after the listener is attached so `reason` already holds the first item's label
        // before any click.
        group.check(R.id.btn_report_item_1);

        reportInput = (EditText) view.findViewById(R.id.et_report);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_report).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Window settings are applied here because the dialog and its window exist by this point
        // of the lifecycle, unlike in onCreateView.
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void showInActivity(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Removing an earlier instance with the same tag in the same transaction keeps at most one
        // report dialog; the back stack entry lets Back pop it.
        Fragment prev = fragmentManager.findFragmentByTag("report_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        this.show(ft, "report_dialog");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a fragment registered with setTargetFragment is told, with the request code it was
        // registered with.
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismissAllowingStateLoss();
        } else if (id == R.id.btn_report) {
            // With no listener the click is ignored and the dialog stays open.
            if (listener == null) {
                return;
            }
            // Example: checked label "Spam" and typed "ads" give "Spam,ads"; an empty field leaves
            // "Spam".
            if (!TextUtils.isEmpty(reportInput.getText())) {
                reason = reason + "," + reportInput.getText().toString();
            }
            dismissAllowingStateLoss();
            listener.onReport(reason);
        }

    }

    public void hideKeyboard() {
        // getContext is null once detached, so the keyboard step is skipped; the cast requires the
        // host to be an Activity.
        Activity activity = (Activity) getContext();
        if (activity != null) {
            reportInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(reportInput.getWindowToken(), 0);
        }
    }

    /**
     * Receives the final reason string after the dialog has been dismissed.
     */
    public interface OnReportListener {
        void onReport(String reason);
    }
}
