/*
 * Lets the user choose one of three visibility levels, full, friends-only or none, for one item
 * picked by the int extra "com.duowan.bbs.type": 0 threads, 1 followers, 2 fans. onCreate sets the
 * title, loads the stored level for that item and marks it. Each row tap marks the new level and
 * saves it under that item's key at once. Without the extra, the activity finishes straight away.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;

public class SettingPrivacyInfoActivity extends BaseFragmentActivity {

    /**
     * The slot order matches the stored level: 0 full, 1 friends, 2 none.
     */
    private ImageView[] optionIcons = new ImageView[3];
    private TextView titleText;
    /**
     * Set once in onCreate; selectPrivacy uses it to choose which key to write.
     */
    private int privacyType;

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, SettingPrivacyInfoActivity.class);
        intent.putExtra("com.duowan.bbs.type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_privacy_info);
        // Views and listeners are set up only in this branch. When the extra is absent, finish is
        // called and none of them are wired.
        if (getIntent() != null && getIntent().hasExtra("com.duowan.bbs.type")) {
            titleText = (TextView) findViewById(R.id.tv_title);
            findViewById(R.id.iv_back).setOnClickListener(clickListener);
            findViewById(R.id.rl_privacy_full_visible).setOnClickListener(clickListener);
            findViewById(R.id.rl_privacy_friends_visible).setOnClickListener(clickListener);
            findViewById(R.id.rl_privacy_none_visible).setOnClickListener(clickListener);

            optionIcons[0] = (ImageView) findViewById(R.id.iv_privacy_full_visible);
            optionIcons[1] = (ImageView) findViewById(R.id.iv_privacy_friends_visible);
            optionIcons[2] = (ImageView) findViewById(R.id.iv_privacy_none_visible);

            // A type outside 0 to 2 leaves the title unset, marks no icon and stores nothing here.
            // Later taps still mark icons but save under no key.
            privacyType = getIntent().getIntExtra("com.duowan.bbs.type", 2);
            if (privacyType == 0) {
                titleText.setText(getString(R.string.my_threads));
                selectPrivacy(AppSettings.getInt("bbs_privacy_thread", 0));
            } else if (privacyType == 1) {
                titleText.setText(getString(R.string.my_followers));
                selectPrivacy(AppSettings.getInt("bbs_privacy_followers", 0));
            } else if (privacyType == 2) {
                titleText.setText(getString(R.string.my_fans));
                selectPrivacy(AppSettings.getInt("bbs_privacy_fans", 0));
            }
        } else {
            finish();
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.rl_privacy_full_visible) {
                selectPrivacy(0);
            } else if (id == R.id.rl_privacy_friends_visible) {
                selectPrivacy(1);
            } else if (id == R.id.rl_privacy_none_visible) {
                selectPrivacy(2);
            }
        }
    };

    /**
     * Saves under the key that matches privacyType. Because onCreate calls this while loading,
     * opening the fans screen with nothing stored persists 0 under "bbs_privacy_fans".
     */
    private void selectPrivacy(int privacyState) {
        for (int i = 0; i < optionIcons.length; i ++) {
            optionIcons[i].setSelected(privacyState == i);
        }
        if (privacyType == 0) {
            AppSettings.putInt("bbs_privacy_thread", privacyState);
        } else if (privacyType == 1) {
            AppSettings.putInt("bbs_privacy_followers", privacyState);
        } else if (privacyType == 2) {
            AppSettings.putInt("bbs_privacy_fans", privacyState);
        }
    }
}
