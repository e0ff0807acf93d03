/*
 * Screen for notification settings. The match and guess switches send a deny flag to the server
 * and change their local preference only when a successful ModifyUserInfoEvent comes back; after
 * that, the push service is started or stopped. The shake and voice switches are stored locally at
 * once and reapply the notification configuration. EventBus is registered only between onStart and
 * onStop, so results that arrive while the screen is stopped are not handled.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.duowan.api.ApiRequests;
import com.duowan.api.event.ModifyUserInfoEvent;
import com.duowan.dwegame.R;
import com.duowan.util.NotificationConfigurer;
import com.duowan.util.PrefsHelper;

import de.greenrobot.event.EventBus;

public class NoticeActivity extends BaseFragmentActivity {

    private CheckBox matchCheckBox;
    private CheckBox guessCheckBox;
    private CheckBox shakeCheckBox;
    private CheckBox voiceCheckBox;

    public static void start(Context context) {
        context.startActivity(new Intent(context, NoticeActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        matchCheckBox = (CheckBox)findViewById(R.id.notice_match);
        // An unset preference counts as on. updatePushService uses the same default.
        matchCheckBox.setChecked(PrefsHelper.getBoolean("notice_match", true));
        matchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A checked box sends deny flag "0", an unchecked one "1". The local
                    // preference is left for the event handler to write.
                    saveSetting("deny_match_begin_msg", "0");
                }else{
                    saveSetting("deny_match_begin_msg", "1");
                }
            }
        });

        guessCheckBox = (CheckBox)findViewById(R.id.notice_guess);
        guessCheckBox.setChecked(PrefsHelper.getBoolean("notice_guess", true));
        guessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveSetting("deny_guess_result_msg", "0");
                }else{
                    saveSetting("deny_guess_result_msg", "1");
                }
            }
        });

        shakeCheckBox = (CheckBox)findViewById(R.id.notice_shake);
        shakeCheckBox.setChecked(PrefsHelper.getBoolean("notice_shake", true));
        shakeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written before the notification configuration is reapplied.
                PrefsHelper.putBoolean("notice_shake", isChecked);
                NotificationConfigurer.configurePushNotification(NoticeActivity.this);
            }
        });

        voiceCheckBox = (CheckBox)findViewById(R.id.notice_voice);
        voiceCheckBox.setChecked(PrefsHelper.getBoolean("notice_voice", true));
        voiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsHelper.putBoolean("notice_voice", isChecked);
                NotificationConfigurer.configurePushNotification(NoticeActivity.this);
            }
        });
    }


    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void updatePushService() {
        // Push stays on while either match or guess notices are enabled. It stops only when both
        // are off.
        if (PrefsHelper.getBoolean("notice_guess", true)
                || PrefsHelper.getBoolean("notice_match", true)) {
            // Push: 以apikey的方式登录
            PushManager.startWork(getApplicationContext(),
                    0,
                    EgameApplication.getMetaData("api_key"));
        } else {
            PushManager.stopWork(getApplicationContext());
        }
    }

    /**
     * On success, the request's key selects which notice preference, if any, is written, and then
     * push is re-evaluated from both preferences. On failure a toast appears and no preference
     * changes.
     */
    public void onEventMainThread(ModifyUserInfoEvent setUserinfoEvent) {
        if (setUserinfoEvent.isSuccess()) {
            boolean isChecked = setUserinfoEvent.req.val != "1";
            if (setUserinfoEvent.req.key == "deny_match_begin_msg") {
                PrefsHelper.putBoolean("notice_match", isChecked);
            } else if (setUserinfoEvent.req.key == "deny_guess_result_msg") {
                PrefsHelper.putBoolean("notice_guess", isChecked);
            }
            updatePushService();
        } else {
            Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveSetting(String key, String value) {
        // Only sends the request. Its result arrives later as a ModifyUserInfoEvent.
        ApiRequests.modifyUserInfo(key, value);
    }
}
