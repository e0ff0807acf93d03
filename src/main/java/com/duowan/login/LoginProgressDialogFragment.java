/*
 * Progress dialog shown while a login request runs. newInstance gives it a frameless style, and
 * show(FragmentActivity) adds it under the tag "dialog" in the same transaction that removes any
 * earlier dialog with that tag. The dialog also dismisses itself whenever it is paused.
 */
package com.duowan.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog for showing progress.
 */
public class LoginProgressDialogFragment extends DialogFragment {

    public static LoginProgressDialogFragment newInstance() {
        LoginProgressDialogFragment dialogFragment = new LoginProgressDialogFragment();
        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment_progress_dialog, container, false);
    }

    public void show(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // Removing the older dialog in the same transaction keeps only the newest one with this
        // tag.
        Fragment fragment = manager.findFragmentByTag("dialog");
        if (fragment != null) {
            transaction.remove(fragment);
        }

        // Shown under the tag "dialog" by the transaction that removes the old one.
        this.show(transaction, "dialog");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Allowing state loss lets the dismiss run even after the activity saved its state, so the
        // dialog does not return on resume.
        dismissAllowingStateLoss();
    }

    public void dismissSafely() {
        // Once detached from an activity, the dismiss is skipped.
        if (getActivity() != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is reported as RESULT_CANCELED to the target fragment when one was set;
        // otherwise the dialog just closes.
        Fragment fragment = getTargetFragment();
        if (fragment != null) {
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }
}
