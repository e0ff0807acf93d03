/*
 * Shows the browsing settings screen: a night-mode switch that is written straight to AppSettings,
 * plus rows that open the image-quality and font-size pickers. The current choices are read back
 * from AppSettings in onResume. So after a picker activity saves a new value and the user returns,
 * the summary texts and the switch show it. One shared click listener picks the action by view id.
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

public class SettingBrowsingActivity extends BaseFragmentActivity {

    /**
     * Its checked state is loaded from "bbs_night_mode" on each resume and saved on each click.
     */
    private ToggleButton nightModeToggle;
    private TextView imageQualityText;
    private TextView fontSizeText;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingBrowsingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_browsing);
        findViewById(R.id.iv_back).setOnClickListener(clickListener);

        nightModeToggle = (ToggleButton) findViewById(R.id.btn_night_mode);
        imageQualityText = (TextView) findViewById(R.id.tv_image_quality);
        fontSizeText = (TextView) findViewById(R.id.tv_font_size);

        nightModeToggle.setOnClickListener(clickListener);
        findViewById(R.id.rl_image_quality_setting).setOnClickListener(clickListener);
        findViewById(R.id.rl_font_size_setting).setOnClickListener(clickListener);
    }
    /**
     * Assigned during field initialization, before onCreate runs, so it is already non-null when
     * onCreate registers it on the views.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.rl_image_quality_setting) {
                SettingImageQualityActivity.start(SettingBrowsingActivity.this);
            } else if (id == R.id.rl_font_size_setting) {
                SettingFontSizeActivity.start(SettingBrowsingActivity.this);
            } else if (id == R.id.btn_night_mode) {
                // isChecked already holds the new state here, because a ToggleButton flips itself
                // before it calls its click listener.
                AppSettings.putBoolean("bbs_night_mode",
                        nightModeToggle.isChecked());
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        refreshSettings();
    }

    /**
     * The defaults here, font size 1 and quality 0, are the same ones SettingFontSizeActivity and
     * SettingImageQualityActivity use, so a value that was never set shows the same choice on both
     * screens.
     */
    private void refreshSettings() {
        nightModeToggle.setChecked(AppSettings.getBoolean("bbs_night_mode", false));
        showFontSize(AppSettings.getInt("bbs_font_size", 1));
        showImageQuality(AppSettings.getInt("bbs_image_quality", 0));
    }

    /**
     * Maps the stored index to a label: 0 large, 1 middle, 2 small. Any other value leaves the
     * previous text in place.
     */
    private void showFontSize(int fontSize) {
        if (fontSize == 0) {
            fontSizeText.setText(getString(R.string.font_size_large));
        } else if (fontSize == 1) {
            fontSizeText.setText(getString(R.string.font_size_middle));
        } else if (fontSize == 2) {
            fontSizeText.setText(getString(R.string.font_size_small));
        }
    }

    /**
     * Index 0 is auto, 1 high, 2 low and 3 closed, matching the icon order in
     * SettingImageQualityActivity. Other values leave the text unchanged.
     */
    private void showImageQuality(int qualityType) {
        if (qualityType == 0) {
            imageQualityText.setText(getString(R.string.quality_auto));
        } else if (qualityType == 1) {
            imageQualityText.setText(getString(R.string.quality_height));
        } else if (qualityType == 2) {
            imageQualityText.setText(getString(R.string.quality_low));
        } else if (qualityType == 3) {
            imageQualityText.setText(getString(R.string.quality_close));
        }
    }
}
