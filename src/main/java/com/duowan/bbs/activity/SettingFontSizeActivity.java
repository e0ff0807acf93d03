/*
 * Lets the user pick one of three font sizes. A tap marks the chosen row's icon as selected and
 * saves its index under "bbs_font_size" at once. The stored value is read back in onCreate, and
 * SettingBrowsingActivity shows the same index as its summary label.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;

public class SettingFontSizeActivity extends BaseFragmentActivity {

    /**
     * The slot index equals the stored value: 0 large, 1 middle, 2 small.
     */
    private ImageView[] fontSizeIcons = new ImageView[3];

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingFontSizeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_font_size);
        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.rl_font_size_large).setOnClickListener(clickListener);
        findViewById(R.id.rl_font_size_middle).setOnClickListener(clickListener);
        findViewById(R.id.rl_font_size_small).setOnClickListener(clickListener);

        fontSizeIcons[0] = (ImageView) findViewById(R.id.iv_font_size_large);
        fontSizeIcons[1] = (ImageView) findViewById(R.id.iv_font_size_middle);
        fontSizeIcons[2] = (ImageView) findViewById(R.id.iv_font_size_small);

        // selectFontSize also writes the value, so opening the screen with nothing stored persists
        // the default 1.
        selectFontSize(AppSettings.getInt("bbs_font_size", 1));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.rl_font_size_large) {
                // Each row passes the index of its own icon slot, so a tap selects that slot and
                // stores the same number.
                selectFontSize(0);
            } else if (id == R.id.rl_font_size_middle) {
                selectFontSize(1);
            } else if (id == R.id.rl_font_size_small) {
                selectFontSize(2);
            }
        }
    };

    /**
     * Exactly one icon is selected when fontSize is 0 to 2. Any other value clears all three icons
     * yet is still saved.
     */
    private void selectFontSize(int fontSize) {
        for (int i = 0; i < fontSizeIcons.length; i ++) {
            fontSizeIcons[i].setSelected(fontSize == i);
        }
        AppSettings.putInt("bbs_font_size", fontSize);
    }
}
