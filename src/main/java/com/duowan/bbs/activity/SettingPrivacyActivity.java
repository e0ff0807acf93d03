/*
 * Shows privacy settings: a location switch saved straight to "bbs_privacy_location", a row that
 * opens the blacklist screen, and three rows for threads, followers and fans. Each of those three
 * rows opens SettingPrivacyInfoActivity with type 0, 1 or 2 to choose who can see that item. The
 * info screen stores each chosen visibility under its own int key. This screen reads them back in
 * onResume and turns each 0, 1 or 2 into the full, friends-only or nobody label.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;

public class SettingPrivacyActivity extends BaseFragmentActivity {

    /**
     * Shown checked, that is true, when nothing is stored yet.
     */
    private ToggleButton locationToggle;
    private TextView threadsPrivacyText;
    private TextView followersPrivacyText;
    private TextView fansPrivacyText;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingPrivacyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_privacy);

        findViewById(R.id.iv_back).setOnClickListener(clickListener);

        locationToggle = (ToggleButton) findViewById(R.id.btn_location_privacy);
        locationToggle.setOnClickListener(clickListener);
        findViewById(R.id.rl_threads_privacy).setOnClickListener(clickListener);
        findViewById(R.id.rl_followers_privacy).setOnClickListener(clickListener);
        findViewById(R.id.rl_fans_privacy).setOnClickListener(clickListener);
        findViewById(R.id.rl_blacklist).setOnClickListener(clickListener);

        threadsPrivacyText = (TextView) findViewById(R.id.tv_threads_privacy);
        followersPrivacyText = (TextView) findViewById(R.id.tv_followers_privacy);
        fansPrivacyText = (TextView) findViewById(R.id.tv_fans_privacy);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.btn_location_privacy) {
                AppSettings.putBoolean("bbs_privacy_location",
                        locationToggle.isChecked());
            } else if (id == R.id.rl_threads_privacy) {
                // The type number picks which key the info screen reads and writes: 0 uses
                // "bbs_privacy_thread", 1 "bbs_privacy_followers" and 2 "bbs_privacy_fans".
                SettingPrivacyInfoActivity.start(SettingPrivacyActivity.this, 0);
            } else if (id == R.id.rl_followers_privacy) {
                SettingPrivacyInfoActivity.start(SettingPrivacyActivity.this, 1);
            } else if (id == R.id.rl_fans_privacy) {
                SettingPrivacyInfoActivity.start(SettingPrivacyActivity.this, 2);
            } else if (id == R.id.rl_blacklist) {
                // 黑名单
                BlackistActivity.launch(SettingPrivacyActivity.this);
            }
        }
    };

    /**
     * All three visibility keys default to 0, the same default SettingPrivacyInfoActivity uses, so
     * an unset value shows the full-visible label on both screens.
     */
    private void refreshSettings() {
        locationToggle.setChecked(AppSettings.getBoolean("bbs_privacy_location", true));
        showThreadsPrivacy(AppSettings.getInt("bbs_privacy_thread", 0));
        showFollowersPrivacy(AppSettings.getInt("bbs_privacy_followers", 0));
        showFansPrivacy(AppSettings.getInt("bbs_privacy_fans", 0));
    }

    /**
     * Values outside 0 to 2 leave the label's existing text.
     */
    private void showThreadsPrivacy(int privacy) {
        if (privacy == 0) {
            threadsPrivacyText.setText(getString(R.string.privacy_full_visible));
        } else if (privacy == 1) {
            threadsPrivacyText.setText(getString(R.string.privacy_friends_visible));
        } else if (privacy == 2) {
            threadsPrivacyText.setText(getString(R.string.privacy_none_visible));
        }
    }

    /**
     * Same mapping as showThreadsPrivacy, applied to the followers label.
     */
    private void showFollowersPrivacy(int privacy) {
        if (privacy == 0) {
            followersPrivacyText.setText(getString(R.string.privacy_full_visible));
        } else if (privacy == 1) {
            followersPrivacyText.setText(getString(R.string.privacy_friends_visible));
        } else if (privacy == 2) {
            followersPrivacyText.setText(getString(R.string.privacy_none_visible));
        }
    }

    /**
     * Same mapping again, applied to the fans label.
     */
    private void showFansPrivacy(int privacy) {
        if (privacy == 0) {
            fansPrivacyText.setText(getString(R.string.privacy_full_visible));
        } else if (privacy == 1) {
            fansPrivacyText.setText(getString(R.string.privacy_friends_visible));
        } else if (privacy == 2) {
            fansPrivacyText.setText(getString(R.string.privacy_none_visible));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running this in onResume rather than onCreate lets the labels pick up a choice just
        // saved in SettingPrivacyInfoActivity when the user comes back.
        refreshSettings();
    }

}
