/*
 * Builds the dialog with STYLE_NO_FRAME and theme 0, which lets DialogFragment use its default
 * theme for that style. Callers show it with an activity, as EditUserInfoFragment does.
 */
package com.duowan.bbs.activity;

import android.support.v4.app.DialogFragment;

import com.duowan.login.LoginProgressDialogFragment;

/**
 * The forum's modal progress spinner: the login one under the forum's name. Close it with dismiss()
 * (or dismissAllowingStateLoss()); a cancel by the user reaches the target fragment, if one was
 * set, as onActivityResult(code, RESULT_CANCELED, null).
 */
public class ProgressDialogFragment extends LoginProgressDialogFragment {

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return dialogFragment;
    }
}
