/*
 * Collects a nickname, a gender and an optional invite code, then activates the account and
 * returns it to the caller with RESULT_OK. The start mode comes from the intent. When is_activate
 * is false, as with createIntent, submit first logs in through UdbLogin with the ticket data and
 * then activates the account it gets back. When is_activate is true, submit builds the account
 * from the passed BBS uid, nickname and cookies and activates it directly. Both paths end in
 * activateAccount, and the submitting flag and gender drive updateViewState, which each input
 * change calls.
 */
package com.duowan.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.bbs.activity.BaseFragmentActivity;
import com.duowan.login.thirdparty.EgameApi;
import com.duowan.login.thirdparty.LoginUtils;
import com.duowan.login.thirdparty.UdbLogin;
import com.duowan.view.ClearableEditText;

/**
 * 激活页面
 */
public class ActivateUserActivity extends BaseFragmentActivity implements View.OnClickListener, ClearableEditText.OnClearTextListener {

    /**
     * Chooses the submit path; it is read from the is_activate extra and is false when the extra
     * is absent.
     */
    private boolean isActivate = false;

    /**
     * Like bbsUsername and userCookie, this is filled only by createIntentWithDetails; it feeds
     * buildAccount, and bbsUsername also feeds the nickname prefill.
     */
    private  long bbsUid;
    private String bbsUsername;

    /**
     * Result of EgameApi.activate; the reward passed to onSuccess is shown only when above zero.
     */
    public interface ActivateCallback {
        void onSuccess(int inviteCodeReward);
        void onFailure();
    }

    /**
     * Result of EgameApi.checkInviteCode, used only to set the hint under the code field.
     */
    public interface InviteCodeCallback {
        void onCheckResult(boolean success);
    }

    /**
     * Ticket identity from the YYUID extra, 0 when absent; it is passed to the ticket login or
     * placed into the built account.
     */
    private long yyuid;

    private String udbCookie;
    private String userCookie;

    private ClearableEditText nicknameInput;
    private TextView genderText;
    private ClearableEditText emailInput;
    private ClearableEditText codeInput;
    private TextView codeHint;
    private TextView submitButton;

    /**
     * 0 means not chosen, 1 male and 2 female; submit stays disabled while it is 0.
     */
    private int gender;
    /**
     * True from submit until a failure callback, and it locks the inputs; success finishes the
     * screen, so it is not reset there.
     */
    private boolean submitting;
    private PopupWindow genderPopup;
    private View genderPopupView;

    /**
     * Minimal start: is_activate is absent, so submit logs in by ticket first.
     */
    public static Intent createIntent(Context context, long yyuid, String udbCookie) {
        Intent intent = new Intent(context, ActivateUserActivity.class);
        intent.putExtra("com.duowan.bbs.login.YYUID", yyuid);
        intent.putExtra("com.duowan.bbs.login.UDB_COOKIE", udbCookie);
        return intent;
    }

    /**
     * Full start for an already known BBS user; bbsUid must fit in an int, because buildAccount
     * casts it.
     */
    public static Intent createIntentWithDetails(Context context, long yyuid, String udbCookie, String userCookie, long bbsUid, String bbsUsername, boolean isActivate) {
        Intent intent = new Intent(context, ActivateUserActivity.class);
        intent.putExtra("com.duowan.bbs.login.YYUID", yyuid);
        intent.putExtra("com.duowan.bbs.login.UDB_COOKIE", udbCookie);
        intent.putExtra("com.duowan.bbs.login.USER_COOKIE", userCookie);
        intent.putExtra("com.duowan.bbs.login.bbs_uid", bbsUid);
        intent.putExtra("com.duowan.bbs.login.bbs_username", bbsUsername);
        intent.putExtra("com.duowan.bbs.login.is_activate", isActivate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_user);
        yyuid = getIntent().getLongExtra("com.duowan.bbs.login.YYUID", 0);
        udbCookie = getIntent().getStringExtra("com.duowan.bbs.login.UDB_COOKIE");
        userCookie = getIntent().getStringExtra("com.duowan.bbs.login.USER_COOKIE");
        bbsUid = getIntent().getLongExtra("com.duowan.bbs.login.bbs_uid", 0);
        bbsUsername = getIntent().getStringExtra("com.duowan.bbs.login.bbs_username");
        isActivate = getIntent().getBooleanExtra("com.duowan.bbs.login.is_activate", false);
        gender = 0;

        // Shared by nickname and email, so each edit refreshes the enabled states and clear icons.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateViewState();
            }
        };

        findViewById(R.id.iv_back).setOnClickListener(this);
        submitButton = (TextView) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        nicknameInput = (ClearableEditText) findViewById(R.id.et_nickname);
        nicknameInput.setOnClearTextListener(this);
        nicknameInput.addTextChangedListener(textWatcher);
        nicknameInput.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));

        genderText = (TextView) findViewById(R.id.tv_gender);
        genderText.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));
        genderText.setOnClickListener(this);

        emailInput = (ClearableEditText) findViewById(R.id.et_email);
        emailInput.setOnClearTextListener(this);
        emailInput.addTextChangedListener(textWatcher);
        emailInput.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));

        codeHint = (TextView) findViewById(R.id.et_error_hint);
        codeInput = (ClearableEditText) findViewById(R.id.et_code);
        codeInput.setOnClearTextListener(this);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each non-empty edit sends a check; on a valid result the field is read again and
                // the hint is hidden if the field is empty by then.
                CharSequence inviteCode = codeInput.getText();
                if (!TextUtils.isEmpty(inviteCode)) {
                    EgameApi.checkInviteCode(inviteCode.toString(), new InviteCodeCallback() {
                        @Override
                        public void onCheckResult(boolean success) {
                            if (!success) {
                                codeHint.setText(getString(R.string.invite_code_hint_invalid));
                                codeHint.setVisibility(View.VISIBLE);
                            } else if (!TextUtils.isEmpty(codeInput.getText()))  {
                                codeHint.setText(getString(R.string.invite_code_hint_valid));
                                codeHint.setVisibility(View.VISIBLE);
                            } else {
                                codeHint.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                } else {
                    codeHint.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Runs last because setText fires the watcher, whose updateViewState touches every view
        // found above.
        fillNickname();
    }

    private void fillNickname() {
        if (!TextUtils.isEmpty(bbsUsername)) {
            nicknameInput.setText(bbsUsername);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            hideKeyboard();
            onBackPressed();
        } else if (id == R.id.tv_gender) {
            hideKeyboard();
            toggleGenderPopup();
        } else if (id == R.id.btn_submit) {
            submit();
        } else if (id == R.id.tv_male) {
            // Choosing a gender sets the code and the label, closes the popup and may enable
            // submit.
            gender = 1;
            genderText.setText(R.string.male);
            toggleGenderPopup();
            updateViewState();
        } else if (id == R.id.tv_female) {
            gender = 2;
            genderText.setText(R.string.female);
            toggleGenderPopup();
            updateViewState();
        } else if (id == R.id.fl_popup || id == R.id.tv_cancel) {
            toggleGenderPopup();
        }
    }

    @Override
    public boolean onClearText(View tv) {
        int id = tv.getId();
        if (id == R.id.et_nickname) {
            nicknameInput.setText(null);
            updateViewState();
        } else if (id == R.id.et_email) {
            emailInput.setText(null);
            updateViewState();
        } else if (id == R.id.et_code) {
            codeInput.setText(null);
            updateViewState();
        }
        return true;
    }

    public int getPageType() {
        return 0;
    }

    /**
     * Built lazily on the first call, after which each call flips between shown and hidden; the
     * options, cancel and the root's fl_popup id all route back through onClick to close it.
     */
    private void toggleGenderPopup() {
        if (genderPopup != null) {
            if (genderPopup.isShowing()) {
                genderPopup.dismiss();
            } else {
                genderPopup.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
            }
        } else {
            genderPopupView = LayoutInflater.from(this).inflate(R.layout.popup_gender, null, false);
            genderPopupView.setOnClickListener(this);
            genderPopupView.findViewById(R.id.tv_male).setOnClickListener(this);
            genderPopupView.findViewById(R.id.tv_female).setOnClickListener(this);
            genderPopupView.findViewById(R.id.tv_cancel).setOnClickListener(this);

            genderPopup = new PopupWindow(genderPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            genderPopup.setTouchable(true);
            genderPopup.setOutsideTouchable(true);
            genderPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.login_popup_bg)));
            genderPopup.showAtLocation(getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, 0, 0);
        }
    }

    /**
     * Locks the form and disables the submit button before any network call, so a second tap does
     * not start another submit.
     */
    private void submit() {
        hideKeyboard();
        submitting = true;
        updateViewState();
        if (!isActivate) {
            // Ticket login with the typed nickname and chosen gender; only onLogin continues to
            // activation, while onLoginStatus unlocks the form and shows the message.
            UdbLogin.loginWithTicket(nicknameInput.getText().toString(), gender, yyuid, udbCookie, new UdbLogin.LoginCallback() {
                @Override
                public void onNeedActivateUid(long yyuid, String cookie) {

                }

                @Override
                public void onLogin(final Account account) {
                    activateAccount(account);
                }

                @Override
                public void onLoginStatus(int type, String msg, String code, byte[] image) {
                    submitting = false;
                    updateViewState();
                    Toast.makeText(ActivateUserActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onNeedActivate(Account account) {
                }
            });
        } else {
            // Already-known user: the login is skipped and an account built from the intent extras
            // is activated.
            Account account = buildAccount();
            activateAccount(account);
        }

    }

    private Account buildAccount() {
        // bbsUid is narrowed to int here, so it must lie within the int range.
        return new Account((int) bbsUid, nicknameInput.getText().toString(), userCookie, yyuid, udbCookie);
    }

    private void activateAccount(final Account account) {
        // Any value but 1 maps to FEMALE; submit is enabled only when gender is above 0, so in
        // practice only 2 reaches that branch.
        String genderStr = gender == 1 ? "MALE" : "FEMALE";
        // The invite code is sent as typed, empty included; it never gates submit.
        EgameApi.activate(account.getCookie(), account.getNickname(), genderStr, codeInput.getText().toString(), account.getUid(), new ActivateCallback() {
            @Override
            public void onSuccess(int inviteCodeReward) {
                // A reward of 50, for example, shows a toast containing 50; a reward of 0 shows
                // nothing.
                if (inviteCodeReward > 0) {
                    String rewardMessage = "使用邀请码获得" + inviteCodeReward + "玩币";
                    Toast.makeText(ActivateUserActivity.this, rewardMessage, Toast.LENGTH_SHORT).show();
                }
                // Returns the activated account to the caller as a LoginUtils intent with
                // RESULT_OK.
                setResult(RESULT_OK, LoginUtils.toIntent(account));
                finish();
            }

            @Override
            public void onFailure() {
                // Unlocks the form so the user can try again.
                submitting = false;
                updateViewState();
                Toast.makeText(ActivateUserActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Derives every enabled state from submitting and shows the clear icon only on a non-empty
     * nickname or email; submit needs a chosen gender and a non-empty nickname.
     */
    private void updateViewState() {
        nicknameInput.setEnabled(!submitting);
        nicknameInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, nicknameInput.getText().length() > 0 ? R.drawable.login_delete : 0, 0);
        genderText.setEnabled(!submitting);
        emailInput.setEnabled(!submitting);
        emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, emailInput.getText().length() > 0 ? R.drawable.login_delete : 0, 0);
        submitButton.setEnabled(!submitting && gender > 0 && !TextUtils.isEmpty(nicknameInput.getText()));
        codeInput.setEnabled(!submitting);
    }
}
