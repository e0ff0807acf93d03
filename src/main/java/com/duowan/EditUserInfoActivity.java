/*
 * Edits either the nickname or the signature, chosen by a static mode that start sets before
 * launching the activity. restoreFields shows only the chosen field's layout, filled from
 * preferences. submit sends the value through modifyUserInfo under the key nickname or slogan, but
 * only when it is non-empty and differs from the stored value. A successful ModifyUserInfoEvent
 * closes the screen. The signature is cut to maxLength characters by limitLength, which also shows
 * how many characters remain.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.api.ApiRequests;
import com.duowan.api.event.ModifyUserInfoEvent;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.dwegame.R;
import com.duowan.util.PrefsHelper;
import com.duowan.view.ClearableEditText;

import de.greenrobot.event.EventBus;

public class EditUserInfoActivity extends BaseFragmentActivity
    implements View.OnClickListener {
    /**
     * Any mode other than MODE_NICKNAME, including the default 0, selects the signature editor.
     */
    public static int MODE_NICKNAME  = 1;
    public static int MODE_SIGNATURE = 2;

    private LinearLayout nicknameLayout;
    private LinearLayout signatureLayout;
    private ClearableEditText nicknameEdit;
    private ClearableEditText signatureEdit;
    private TextView countView;

    private int maxLength = 40;

    /**
     * Static, so it is shared by all instances and keeps the value from the last start call until
     * the next one.
     */
    private static int mode;

    public static void start(Context context, int mode) {
        Intent intent = new Intent(context, EditUserInfoActivity.class);
        EditUserInfoActivity.mode = mode;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_userinfo);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.user_info_save).setOnClickListener(this);

        nicknameLayout = (LinearLayout) findViewById(R.id.ll_et_nickname);
        signatureLayout = (LinearLayout) findViewById(R.id.ll_et_signature);
        countView = (TextView) findViewById(R.id.edit_input_count);
        nicknameEdit = (ClearableEditText) findViewById(R.id.edit_nickname);
        signatureEdit = (ClearableEditText) findViewById(R.id.edit_signature);

        nicknameEdit.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
            @Override
            public boolean onClearText(View view) {
                nicknameEdit.setText(null);
                return true;
            }
        });
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int drawableRight = nicknameEdit.getText().length() > 0 ? R.drawable.delete_selector : 0;
                nicknameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
            }
        });
        nicknameEdit.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
            @Override
            public boolean onClearText(View view) {
                nicknameEdit.setText(null);
                return true;
            }
        });
        signatureEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes this watcher so limitLength can detach it while it rewrites the text.
                limitLength(s, this);
            }
        });

        restoreFields();
    }

    /**
     * The remaining count comes from the length before trimming and is floored at 0. Each loop
     * round deletes the character before the selection and steps the selection back, e.g. with
     * maxLength 40, 42 characters and the cursor at 42, it deletes at 41 and then at 40, leaving
     * 40 characters with a count of 0.
     */
    private void limitLength(Editable s, TextWatcher watcher) {
        int editStart = 0;
        int editEnd = 0;
        int length = signatureEdit.getText().length();
        editStart = signatureEdit.getSelectionStart();
        editEnd = signatureEdit.getSelectionEnd();
        int countNum = maxLength - length;
        if (countNum <= 0) {
            countNum = 0;
        }

        // Detached so that the setText below does not fire afterTextChanged and re-enter this
        // method.
        signatureEdit.removeTextChangedListener(watcher);
        while (signatureEdit.getText().length()  > maxLength) {
            s.delete(editStart - 1, editEnd);
            editStart--;
            editEnd--;
        }
        signatureEdit.setText(s);
        signatureEdit.setSelection(editStart);
        signatureEdit.addTextChangedListener(watcher);
        int selectionEnd = signatureEdit.getText().toString().length();
        // This second setSelection overrides the first and always leaves the cursor at the end of
        // the text.
        signatureEdit.setSelection(selectionEnd);
        countView.setText("" + countNum);
    }

    private void restoreFields() {
        if (mode == MODE_NICKNAME) {
            nicknameLayout.setVisibility(View.VISIBLE);
            signatureLayout.setVisibility(View.GONE);
            nicknameEdit.setText(PrefsHelper.getString("user_name"));
        } else {
            nicknameLayout.setVisibility(View.GONE);
            signatureLayout.setVisibility(View.VISIBLE);
            // Setting the signature fires its watcher, so the remaining count is filled in at
            // start.
            signatureEdit.setText(PrefsHelper.getString("user_signature"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ModifyUserInfoEvent event) {
        if (event.isSuccess()) {
            // Success only closes the screen; the stored preference that submit compares against
            // is not changed here.
            finish();
        } else {
            ToastUtil.makeText(this, event.rsp != null ? event.rsp.msg : "修改失败", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.user_info_save:
                submit();
                break;
        }
    }

    private void submit() {
        String value;
        String oldValue;

        if (mode == MODE_NICKNAME) {
            value = nicknameEdit.getText().toString();
            // Missing values default to an empty string, so the first non-empty entry always
            // differs from the stored value.
            oldValue = PrefsHelper.getString("user_name", "");
            if (TextUtils.isEmpty(value)) {
                return;
            }

            if (value.equals(oldValue)) {
                return;
            }

            // The server field name differs from the preference key, and the signature goes out
            // under the key slogan.
            ApiRequests.modifyUserInfo("nickname", value);
        } else {
            value = signatureEdit.getText().toString();
            oldValue = PrefsHelper.getString("user_signature", "");
            if (TextUtils.isEmpty(value) || (value.equals(oldValue))) {
                return;
            }

            ApiRequests.modifyUserInfo("slogan", value);
        }
    }
}
