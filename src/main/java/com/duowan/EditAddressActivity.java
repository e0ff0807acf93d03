/*
 * Edits the username, phone and address kept in preferences and submits them to the server. The
 * fields are filled from preferences at creation. Saving sends all three through
 * ApiRequests.modifyAddressInfo only when none is empty. The ModifyAddressInfoEvent answer,
 * delivered while the activity is started, either writes the submitted values back to preferences
 * and closes the screen, or shows the server's message.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.duowan.api.ApiRequests;
import com.duowan.api.event.ModifyAddressInfoEvent;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.dwegame.R;
import com.duowan.util.PrefsHelper;
import com.duowan.view.ClearableEditText;

import de.greenrobot.event.EventBus;

public class EditAddressActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ClearableEditText usernameEdit;
    private ClearableEditText phoneEdit;
    private ClearableEditText addressEdit;

    public static void start(Context context) {
        Intent intent = new Intent(context, EditAddressActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.user_info_save).setOnClickListener(this);

        usernameEdit = (ClearableEditText) findViewById(R.id.edit_username);
        phoneEdit = (ClearableEditText) findViewById(R.id.edit_phone);
        addressEdit = (ClearableEditText) findViewById(R.id.edit_address_detail);
        // Returning true tells the field the clear was handled here; only the username and phone
        // fields get a clear handler and the delete icon watcher.
        usernameEdit.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
            @Override
            public boolean onClearText(View view) {
                usernameEdit.setText(null);
                return true;
            }
        });
        phoneEdit.setOnClearTextListener(new ClearableEditText.OnClearTextListener() {
            @Override
            public boolean onClearText(View view) {
                phoneEdit.setText(null);
                return true;
            }
        });
        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon shows only while the field has text, and a resource id of 0
                // removes it.
                int drawableRight = usernameEdit.getText().length() > 0 ? R.drawable.delete_selector : 0;
                usernameEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int drawableRight = phoneEdit.getText().length() > 0 ? R.drawable.delete_selector : 0;
                phoneEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
            }
        });

        // Runs after the watchers are attached, so restored non-empty values already show their
        // delete icons.
        restoreFields();
    }

    /**
     * Stores the values from the request rather than the fields, so preferences change only once
     * the server has accepted them.
     */
    private void saveAddress(ModifyAddressInfoEvent.ModifyAddressInfoReq info) {
        PrefsHelper.putString("addr_username", info.username);
        PrefsHelper.putString("addr_phone", info.phone);
        PrefsHelper.putString("addr_detail", info.address);
    }

    private void restoreFields() {
        usernameEdit.setText(PrefsHelper.getString("addr_username"));
        phoneEdit.setText(PrefsHelper.getString("addr_phone"));
        addressEdit.setText(PrefsHelper.getString("addr_detail"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The event is delivered only between onStart and onStop; an answer arriving while the
        // screen is stopped is not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ModifyAddressInfoEvent event) {
        if (event.isSuccess()) {
            // With no request attached the screen still closes, but nothing is saved.
            if (event.req != null) {
                saveAddress(event.req);
            }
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
        String username = usernameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String address = addressEdit.getText().toString();

        // Any empty field makes saving return silently, with no request and no message.
        if (TextUtils.isEmpty(username)
                || TextUtils.isEmpty(phone)
                || TextUtils.isEmpty(address)) {
            return;
        }

        ApiRequests.modifyAddressInfo(username, phone, address);
    }
}
