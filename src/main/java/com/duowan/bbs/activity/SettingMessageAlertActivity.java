/*
 * Shows the message-alert screen: a master switch stored under "bbs_message_alert", where true
 * means alerts are muted, two delivery toggles for voice and vibration, and four toggles for
 * replies, @-mentions, new fans and chat. Each toggle click writes its checked state to
 * AppSettings. The master switch and the voice/vibration pair are kept in step: changing the
 * master reloads the screen from storage, while changing voice or vibration recomputes the master
 * through updateAlertState. NotificationUtil is told after either change whether alerts are
 * enabled.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;
import com.duowan.bbs.util.NotificationUtil;

public class SettingMessageAlertActivity extends BaseFragmentActivity {

    /**
     * Checked means muted: this toggle mirrors the "bbs_message_alert" flag, not an enabled flag.
     */
    private ToggleButton muteToggle;
    private ToggleButton voiceToggle;
    private ToggleButton vibrationToggle;
    private ToggleButton replyToggle;
    private ToggleButton atToggle;
    private ToggleButton newFanToggle;
    private ToggleButton chatToggle;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingMessageAlertActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_message_alert);
        findViewById(R.id.iv_back).setOnClickListener(clickListener);

        muteToggle = (ToggleButton) findViewById(R.id.btn_message_alert);
        muteToggle.setOnClickListener(clickListener);
        voiceToggle = (ToggleButton) findViewById(R.id.btn_message_alert_voice);
        voiceToggle.setOnClickListener(clickListener);
        vibrationToggle = (ToggleButton) findViewById(R.id.btn_message_alert_vibration);
        vibrationToggle.setOnClickListener(clickListener);
        replyToggle = (ToggleButton) findViewById(R.id.btn_message_alert_reply);
        replyToggle.setOnClickListener(clickListener);
        atToggle = (ToggleButton) findViewById(R.id.btn_message_alert_at);
        atToggle.setOnClickListener(clickListener);
        newFanToggle = (ToggleButton) findViewById(R.id.btn_message_alert_new_fan);
        newFanToggle.setOnClickListener(clickListener);
        chatToggle = (ToggleButton) findViewById(R.id.btn_message_alert_chat);
        chatToggle.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.btn_message_alert) {
                // saveAlertMuted reloads every toggle, so voice and vibration are reset from
                // their stored values right after this click.
                saveAlertMuted(muteToggle.isChecked());
                // Alerts are enabled exactly when the mute switch is unchecked.
                NotificationUtil.setAlertEnabled(SettingMessageAlertActivity.this, !muteToggle.isChecked());
                if (muteToggle.isChecked()) {
                }
            } else if (id == R.id.btn_message_alert_voice) {
                AppSettings.putBoolean("bbs_message_alert_voice",
                        voiceToggle.isChecked());
                // Runs after the store, so the mute flag is recomputed from both toggles' current
                // state. For example, with vibration unchecked, turning voice off leaves both off,
                // so mute becomes checked and alerts are disabled.
                updateAlertState();
                if (voiceToggle.isChecked()) {
                }
            } else if (id == R.id.btn_message_alert_vibration) {
                AppSettings.putBoolean("bbs_message_alert_vibration",
                        vibrationToggle.isChecked());
                updateAlertState();
                if (vibrationToggle.isChecked()) {
                }
            } else if (id == R.id.btn_message_alert_reply) {
                // The four per-type toggles only store their own flags and touch neither the mute
                // state nor NotificationUtil.
                AppSettings.putBoolean("bbs_message_alert_reply",
                        replyToggle.isChecked());
            } else if (id == R.id.btn_message_alert_at) {
                AppSettings.putBoolean("bbs_message_alert_at",
                        atToggle.isChecked());
            } else if (id == R.id.btn_message_alert_new_fan) {
                AppSettings.putBoolean("bbs_message_alert_new_fan",
                        newFanToggle.isChecked());
            } else if (id == R.id.btn_message_alert_chat) {
                AppSettings.putBoolean("bbs_message_alert_chat",
                        chatToggle.isChecked());
            }
        }
    };

    /**
     * While muted, voice and vibration are shown unchecked, but their stored values are not
     * overwritten, so unmuting brings them back. For example, with stored voice true, vibration
     * false and muted true, both show off; after unmuting, voice shows on and vibration off. The
     * per-type toggles default to true and the mute flag defaults to false.
     */
    private void refreshToggles() {
        boolean muted = AppSettings.getBoolean("bbs_message_alert", false);
        muteToggle.setChecked(muted);
        if (muted) {
            voiceToggle.setChecked(false);
            vibrationToggle.setChecked(false);
        } else {
            voiceToggle.setChecked(AppSettings.getBoolean("bbs_message_alert_voice", true));
            vibrationToggle.setChecked(AppSettings.getBoolean("bbs_message_alert_vibration", true));
        }
        replyToggle.setChecked(AppSettings.getBoolean("bbs_message_alert_reply", true));
        atToggle.setChecked(AppSettings.getBoolean("bbs_message_alert_at", true));
        newFanToggle.setChecked(AppSettings.getBoolean("bbs_message_alert_new_fan", true));
        chatToggle.setChecked(AppSettings.getBoolean("bbs_message_alert_chat", true));
    }

    /**
     * Saving and then refreshing makes the voice and vibration toggles follow the new mute state
     * at once.
     */
    private void saveAlertMuted(boolean muted) {
        AppSettings.putBoolean("bbs_message_alert", muted);
        refreshToggles();
    }

    /**
     * The master key (a mute switch) gets true exactly when voice and vibration are both
     * unchecked, and NotificationUtil the opposite. For example, voice off and vibration on gives
     * false (alerts stay enabled).
     */
    private void updateAlertState() {
        boolean isOff = !voiceToggle.isChecked() && !vibrationToggle.isChecked();

        if (isOff) {
            muteToggle.setChecked(true);
            AppSettings.putBoolean("bbs_message_alert", true);
        } else {
            muteToggle.setChecked(false);
            AppSettings.putBoolean("bbs_message_alert", false);
        }
        NotificationUtil.setAlertEnabled(this, !isOff);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so the toggles match storage even if it changed while the screen
        // was hidden.
        refreshToggles();
    }

}
