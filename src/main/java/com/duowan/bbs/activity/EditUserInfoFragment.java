/*
 * Shows an edit box filled from the "signature" argument and, on save, sends the trimmed text
 * through ForumApi.editProfile behind a progress dialog. The answer comes back later as an
 * AvatarUploadEvent on EventBus. The fragment is subscribed only while its view exists, from
 * onViewCreated to onDestroyView. A non-null progressDialog marks a save from this screen that is
 * still waiting. Success shows a toast and closes the activity, an answer that needs a login opens
 * the login screen, and any other failure shows the server's message or a fixed fallback text.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.duowan.bbs.R;
import com.duowan.bbs.event.AvatarUploadEvent;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.login.LoginIntents;

import de.greenrobot.event.EventBus;

/**
 * Edits the forum signature (argument "signature"; the profile keeps it in its nickname field).
 * Saving sends editProfile(text, null); the AvatarUploadEvent it posts also updates the user
 * centre, and on success this screen closes.
 */
public class EditUserInfoFragment extends BaseFragment implements View.OnClickListener {
    private EditText signatureEdit;
    private String signature;
    /**
     * Non-null only from a send until its answer. The event handler uses this field as its
     * in-flight flag.
     */
    private ProgressDialogFragment progressDialog;

    public static EditUserInfoFragment newInstance() {
        return new EditUserInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_user_info, container, false);
        // Without arguments the signature is null and the box starts empty.
        signature = getArguments() != null ? getArguments().getString("signature") : null;
        signatureEdit = (EditText) view.findViewById(R.id.et_signature);
        // Only on first creation, so text the user typed that the EditText restores after
        // recreation is not overwritten.
        if (savedInstanceState == null && signature != null) {
            signatureEdit.setText(signature);
            signatureEdit.setSelection(signatureEdit.length());
        }
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration is tied to the view's lifetime, so an answer that comes while the view is
        // destroyed is never handled and the dialog stays open.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.btn_save) {
            String text = signatureEdit.getText().toString().trim();
            // An unchanged signature needs no request.
            if (text.equals(signature == null ? "" : signature.trim())) {
                getActivity().finish();
                return;
            }
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.show(getActivity());
            ForumApi.editProfile(text, null);
        }
    }

    public void onEventMainThread(AvatarUploadEvent ev) {
        // Only the answer to this screen's save, which sends no avatar.
        if (getActivity() == null || progressDialog == null || ev.data.avatar != null) return;
        // Cleared before the outcome is handled, so a second event for the same save is ignored.
        progressDialog.dismiss();
        progressDialog = null;
        if (ev.isSuccess()) {
            // The server's message is preferred. If there is none, a fixed success text is shown.
            ToastUtil.makeText(getActivity(), ev.rsp.Message != null && ev.rsp.Message.messagestr != null
                    ? ev.rsp.Message.messagestr : "修改成功", R.drawable.pic_success, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else if (ev.rsp != null && ev.rsp.needLogin()) {
            // The login screen is opened for a result with request code 1. The save is not sent
            // again here.
            startActivityForResult(LoginIntents.createLoginIntent(getActivity()), 1);
        } else if (ev.rsp != null && ev.rsp.Message != null && !TextUtils.isEmpty(ev.rsp.Message.messagestr)) {
            ToastUtil.makeText(getActivity(), ev.rsp.Message.messagestr, R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
        } else {
            ToastUtil.makeText(getActivity(), "修改失败", R.drawable.pic_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
