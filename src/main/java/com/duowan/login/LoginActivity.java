/*
 * Sign-in screen where the account and password fields enable a login button, and each login goes
 * through UdbLogin with the shared loginCallback. A server status can switch the screen into an
 * extra verification step: a picture code, mobile token, hardware token or SMS code. showCodeInput
 * stores that step in loginType and codeToken so that the next doLogin picks the matching UdbLogin
 * call. Third-party buttons first get a code or token from ThirdPartyLogin and then send it
 * through the same callback. A valid account is saved and returned with RESULT_OK; activation
 * flows open ActivateUserActivity with request code 1 and come back through onActivityResult.
 */
package com.duowan.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.login.thirdparty.LoginUtils;
import com.duowan.login.thirdparty.ThirdPartyLogin;
import com.duowan.login.thirdparty.UdbLogin;
import com.duowan.view.ClearableEditText;

import duowan.com.sharesdk.BaseThirdPartActivity;

/**
 * 登录界面
 */
public class LoginActivity extends BaseThirdPartActivity implements View.OnClickListener,
        ClearableEditText.OnClearTextListener {

    private ClearableEditText accountInput;
    private ClearableEditText passwordInput;
    private TextView loginButton;
    /**
     * Most recent progress dialog; showProgress replaces it, and dismissProgress closes it only if
     * one was ever shown.
     */
    private LoginProgressDialogFragment progressDialog;
    private View codeLayout;
    private EditText codeInput;
    private ImageView codeImage;
    private TextView sendCodeButton;
    /**
     * True from showProgress until a status message, a failed result or the return from
     * activation; updateButtons reads it to lock both fields and the login button.
     */
    private boolean loading;
    /**
     * Verification kind from the last status: 2 picture code, 3 mobile token, 4 hardware token, 5
     * SMS code; 0 and 1 mean no extra step, and doLogin treats any value outside 2 to 5 as a plain
     * password login.
     */
    private int loginType;
    /**
     * Token from the last status, sent back with the typed picture code in a type-2 login; every
     * showCodeInput call overwrites it, with null when the account text changes.
     */
    private String codeToken;

    /**
     * Builds the intent for callers that want a result; on success the activity finishes with
     * RESULT_OK and an intent built by LoginUtils.toIntent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * Launches without asking for a result, so the success intent set in onLoginResult does not
     * reach the caller.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 绑定触碰事件
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        findViewById(R.id.iv_wechat).setOnClickListener(this);
        findViewById(R.id.iv_weibo).setOnClickListener(this);
        findViewById(R.id.iv_qq).setOnClickListener(this);
        loginButton = (TextView) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);

        //设置账号栏
        accountInput = (ClearableEditText) findViewById(R.id.et_account);
        accountInput.setOnClearTextListener(this);
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the account drops any pending verification step: type 0 hides the code
                // row and clears the type, the token and the typed code, so the next login is a
                // plain password login again.
                showCodeInput(0, null, null);
                updateButtons();
            }
        });
        accountInput.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));

        //设置密码栏
        passwordInput = (ClearableEditText) findViewById(R.id.et_password);
        passwordInput.setOnClearTextListener(this);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A password change only refreshes the buttons and keeps any verification step
                // that is showing.
                updateButtons();
            }
        });
        passwordInput.setHintTextColor(getResources().getColor(R.color.register_login_hint_color));

        // 设置验证码
        codeLayout = findViewById(R.id.ll_code);
        codeInput = (EditText) findViewById(R.id.et_code);
        codeImage = (ImageView) findViewById(R.id.iv_code);
        codeImage.setOnClickListener(this);
        sendCodeButton = (TextView) findViewById(R.id.tv_code);
        sendCodeButton.setOnClickListener(this);

        // With both fields still empty, this leaves the login button disabled and shows no clear
        // icons.
        updateButtons();

        UdbLogin.init(this, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the code used to launch ActivateUserActivity from loginCallback; the
        // returned intent is turned back into an Account, and onLoginResult either finishes the
        // screen or re-enables the form.
        if (requestCode == 1) {
            loading = false;
            updateButtons();
            onLoginResult(LoginUtils.fromIntent(data));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_register) {
            // Registration and password recovery run in LoginWebActivity, not in this screen.
            LoginWebActivity.start(LoginActivity.this,
                    "https://register.login.example/reg/wap/reg4Wap.do?appid=APP_ID&mode=wap&action=2",
                    getString(R.string.register));
        } else if (id == R.id.btn_login) {
            doLogin();
        } else if (id == R.id.tv_forget_password) {
            LoginWebActivity.start(LoginActivity.this, "https://security.login.example/p/pwd/fgt/m/index.do",
                    getString(R.string.forget_password));
        } else if (id == R.id.iv_code) {
            refreshCaptcha();
        } else if (id == R.id.tv_code) {
            requestSmsCode();
        } else if (id == R.id.iv_wechat) {
            loginWithWechat();
        } else if (id == R.id.iv_weibo) {
            loginWithWeibo();
        } else if (id == R.id.iv_qq) {
            loginWithQq();
        }
    }

    @Override
    public int getBackgroundRes() {
        return R.color.login_bg;
    }

    @Override
    public boolean onClearText(View view) {
        // The matching field is emptied and the buttons are refreshed; true is returned for every
        // view, including ids it does not handle.
        int id = view.getId();
        if (id == R.id.et_account) {
            accountInput.setText(null);
            updateButtons();
        } else if (id == R.id.et_password) {
            passwordInput.setText(null);
            updateButtons();
        }
        return true;
    }

    private void hideKeyboard() {
        // The window token comes from the focused view, so nothing happens when no view has focus.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputBoard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputBoard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shared by password, verification and third-party logins, so every path ends in one of these
     * four outcomes.
     */
    UdbLogin.LoginCallback loginCallback = new UdbLogin.LoginCallback() {
        @Override
        public void onLogin(Account account) {
            onLoginResult(account);
        }

        @Override
        public void onLoginStatus(int type, String msg,
                                 String code, byte[] image) {
            // A status ends the request: the dialog closes, the type and token choose the visible
            // verification step, the form unlocks and the server message is shown.
            dismissProgress();
            showCodeInput(type, code, image);
            loading = false;
            updateButtons();
            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNeedActivateUid(long uid, String cookie) {
            // loading stays true here, so the form stays locked until onActivityResult with
            // request code 1 clears it.
            dismissProgress();
            Intent intent = ActivateUserActivity.createIntent(LoginActivity.this,
                    uid, cookie);
            startActivityForResult(intent, 1);
        }

        @Override
        public void onNeedActivate(Account account) {
            dismissProgress();
            // The last argument is true when the activate flag is positive.
            Intent intent = ActivateUserActivity.createIntentWithDetails(LoginActivity.this,
                    account.getYyuid(),
                    account.getUdbCookie(),
                    account.getCookie(),
                    account.getActivateFlag(),
                    account.getNickname(),
                    account.getActivateFlag() > 0);
            startActivityForResult(intent, 1);
        }
    };

    private void loginWithWechat() {
        // The third-party step only yields a code; the progress dialog appears once a non-empty
        // code arrives, and an empty one leaves the form untouched.
        ThirdPartyLogin.wechatLoginWithActivity(LoginActivity.this, new ThirdPartyLogin.ToastLoginListener() {
            @Override
            public void onLoginSuccess(String code) {
                if (!TextUtils.isEmpty(code)) {
                    showProgress();
                    ThirdPartyLogin.wechatLogin(code, loginCallback);
                }
            }
        });
    }

    private void loginWithQq() {
        // Same pattern as loginWithWechat: a non-empty token starts the progress dialog and is
        // sent to newQqLogin.
        ThirdPartyLogin.newQqLoginWithActivity(this, new ThirdPartyLogin.ToastLoginListener() {
            @Override
            public void onLoginSuccess(String token) {
                if (!TextUtils.isEmpty(token)) {
                    showProgress();
                    ThirdPartyLogin.newQqLogin(token, loginCallback);
                }
            }
        });
    }

    private void loginWithWeibo() {
        // Same pattern again, with the token sent to sinaLogin.
        ThirdPartyLogin.sinaLoginWithActivity(this, new ThirdPartyLogin.ToastLoginListener() {
            @Override
            public void onLoginSuccess(String token) {
                if (!TextUtils.isEmpty(token)) {
                    showProgress();
                    ThirdPartyLogin.sinaLogin(token, loginCallback);
                }
            }
        });
    }

    /**
     * The dialog's own show removes any earlier dialog with the same tag, so only the newest one
     * stays on screen.
     */
    private void showProgress() {
        hideKeyboard();
        progressDialog = LoginProgressDialogFragment.newInstance();
        progressDialog.show(this);
        // Set after the dialog is shown so that updateButtons locks both fields and the button for
        // the whole request.
        loading = true;
        updateButtons();
    }

    /**
     * Picks the UdbLogin call from loginType as set by the last status. Example: after a type-5
     * status only the typed SMS code goes to loginWithSmsCode, and after type 2 the account,
     * password, typed code and codeToken all go to loginWithPasswordAndCode.
     */
    private void doLogin() {
        showProgress();
        switch (loginType) {
            case 2:
                UdbLogin.loginWithPasswordAndCode(accountInput.getText().toString(),
                        passwordInput.getText().toString(), codeInput.getText().toString(),
                        codeToken, loginCallback);
                break;
            case 3:
                UdbLogin.loginWithMobileToken(codeInput.getText().toString(),
                        loginCallback);
                break;
            case 4:
                UdbLogin.loginWithHwToken(codeInput.getText().toString(),
                        loginCallback);
                break;
            case 5:
                UdbLogin.loginWithSmsCode(codeInput.getText().toString(),
                        loginCallback);
                break;
            default:
                UdbLogin.loginWithPassword(accountInput.getText().toString(),
                        passwordInput.getText().toString(), loginCallback);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismissSafely();
        }
    }

    private void onLoginResult(Account account) {
        dismissProgress();
        // A null or invalid account only unlocks the form. A valid one is saved through the login
        // manager before the result intent is set, and then the activity finishes.
        if (account != null && account.isValid()) {
            LoginIntents.getManager().saveAccount(account);
            Intent intent = LoginUtils.toIntent(account);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            loading = false;
            updateButtons();
        }
    }

    private void refreshCaptcha() {
        // A new captcha arrives through onLoginStatus. showCodeInput then resets the type and token
        // and clears the typed code.
        UdbLogin.refreshPicCode(new UdbLogin.LoginCallback() {
            @Override
            public void onLogin(Account account) {
            }

            @Override
            public void onLoginStatus(int type, String msg,
                                     String code, byte[] image) {
                showCodeInput(type, code, image);
            }

            @Override
            public void onNeedActivateUid(long uid, String cookie) {
            }

            @Override
            public void onNeedActivate(Account account) {
            }
        });
    }

    private void requestSmsCode() {
        // Asks for an SMS code with the current account and password and only shows the returned
        // message; loginType stays 5, so the next doLogin sends the typed code.
        UdbLogin.requestSmsCode(accountInput.getText().toString(),
                passwordInput.getText().toString(), new UdbLogin.LoginCallback() {
                    @Override
                    public void onLogin(Account account) {
                    }

                    @Override
                    public void onNeedActivateUid(long uid, String cookie) {
                    }

                    @Override
                    public void onNeedActivate(Account account) {
                    }

                    @Override
                    public void onLoginStatus(int type, String msg,
                                             String code, byte[] image) {
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showCodeInput(int type, String code, byte[] image) {
        loginType = type;
        codeToken = code;
        // The typed code is cleared on every call, so a refreshed picture or a new status never
        // keeps an old entry.
        codeInput.setText("");

        switch (type) {
            case 2:
                // 图片验证码
                codeInput.setHint(R.string.code_hint);
                // 通过byte[]得到其Bitmap，通过ImageView来进行显示
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                codeImage.setImageBitmap(bitmap);
                codeImage.setVisibility(View.VISIBLE);
                sendCodeButton.setVisibility(View.GONE);
                break;
            case 3:
                // 手机令牌
                codeInput.setHint(R.string.code_mobile_token_hint);
                codeImage.setVisibility(View.GONE);
                sendCodeButton.setVisibility(View.GONE);
                break;
            case 4:
                // 硬件令牌
                codeInput.setHint(R.string.code_hw_token_hint);
                codeImage.setVisibility(View.GONE);
                sendCodeButton.setVisibility(View.GONE);
                break;
            case 5:
                // 短信验证码
                codeInput.setHint(R.string.code_sms_hint);
                codeImage.setVisibility(View.GONE);
                sendCodeButton.setVisibility(View.VISIBLE);
                break;
        }
        // Types 0 and 1 hide the whole code row. Any other type shows it, including one with no
        // case above, which keeps the previous hint and visibilities.
        codeLayout.setVisibility(type == 0 ||
                type == 1 ? View.GONE : View.VISIBLE);
    }

    private void updateButtons() {
        // Each field shows its clear icon only when it has text. Login needs both fields non-empty
        // and no request running; for example, account "a" with an empty password shows one clear
        // icon and a disabled button.
        accountInput.setEnabled(!loading);
        accountInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                accountInput.getText().length() > 0 ? R.drawable.login_delete_selector : 0, 0);
        passwordInput.setEnabled(!loading);
        passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                passwordInput.getText().length() > 0 ? R.drawable.login_delete_selector : 0, 0);
        loginButton.setEnabled(!loading && !TextUtils.isEmpty(accountInput.getText()) &&
                !TextUtils.isEmpty(passwordInput.getText()));
    }
}
