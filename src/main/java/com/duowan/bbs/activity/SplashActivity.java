/*
 * Shows the splash layout, fading it from 30% to full opacity over one second, then opens the main
 * screen and finishes itself when the fade ends. A badge view is shown only for one build channel,
 * which is read from the app's meta-data.
 */
package com.duowan.bbs.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.duowan.bbs.AppContext;
import com.duowan.bbs.AppSettings;
import com.duowan.bbs.R;

public class SplashActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(this, R.layout.activity_splash, null);
        setContentView(view);
        View shoufa = view.findViewById(R.id.iv_shoufa);
        String channelId = AppContext.getMetaData("UMENG_CHANNEL");
        // The null check comes first because the meta-data lookup may yield no value. Any other
        // channel hides the badge with GONE, so it takes no layout space.
        if (channelId != null && channelId.equals("taobao")) {
            shoufa.setVisibility(View.VISIBLE);
        } else {
            shoufa.setVisibility(View.GONE);
        }
        AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1.0f);
        fadeIn.setDuration(1000);
        view.startAnimation(fadeIn);
        // Only onAnimationEnd does any work, and it drives navigation, so the splash lasts exactly
        // as long as the fade.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                openNextScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void openNextScreen() {
        // 判断是否第一次启动
        if (AppSettings.getBoolean("is_first_start_app", true)) {
            // The main screen shows the guide itself (SplashGuideFragment) on a first start.
            com.duowan.MainActivity.start(this, 2);
        } else {
            com.duowan.MainActivity.start(this, 2);
        }

        finish();
    }
}
