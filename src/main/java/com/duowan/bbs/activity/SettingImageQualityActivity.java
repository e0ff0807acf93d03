/*
 * Lets the user pick one of four image-quality modes. A tap marks that row's icon as selected and
 * saves its index under "bbs_image_quality" right away. The saved index is loaded in onCreate and
 * also read by SettingBrowsingActivity to label its image-quality row.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;

public class SettingImageQualityActivity extends BaseFragmentActivity {

    /**
     * The slot index equals the stored value: 0 auto, 1 high, 2 low, 3 closed.
     */
    private ImageView[] qualityIcons = new ImageView[4];

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingImageQualityActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_iamge_quality);

        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.rl_quality_suto).setOnClickListener(clickListener);
        findViewById(R.id.rl_quality_height).setOnClickListener(clickListener);
        findViewById(R.id.rl_quality_low).setOnClickListener(clickListener);
        findViewById(R.id.rl_quality_close).setOnClickListener(clickListener);

        qualityIcons[0] = (ImageView) findViewById(R.id.iv_quality_auto);
        qualityIcons[1] = (ImageView) findViewById(R.id.iv_quality_height);
        qualityIcons[2] = (ImageView) findViewById(R.id.iv_quality_low);
        qualityIcons[3] = (ImageView) findViewById(R.id.iv_quality_close);
        // selectImageQuality also saves, so the first visit with nothing stored writes the default
        // 0 back to AppSettings.
        selectImageQuality(AppSettings.getInt("bbs_image_quality", 0));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.rl_quality_suto) {
                // The number passed for each row is that row's icon slot, so the icon that is
                // marked and the value that is saved always agree.
                selectImageQuality(0);
            } else if (id == R.id.rl_quality_height) {
                selectImageQuality(1);
            } else if (id == R.id.rl_quality_low) {
                selectImageQuality(2);
            } else if (id == R.id.rl_quality_close) {
                selectImageQuality(3);
            }
        }
    };

    /**
     * For 0 to 3, exactly one icon ends up selected. Other values select none and are still
     * stored.
     */
    private void selectImageQuality(int imageQuality) {
        for (int i = 0; i < qualityIcons.length; i ++) {
            qualityIcons[i].setSelected(imageQuality == i);
        }
        AppSettings.putInt("bbs_image_quality", imageQuality);
    }
}
