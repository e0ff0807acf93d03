/*
 * Shows a static about screen whose back button closes it and whose three site rows each open a
 * web page. The first row opens its URL in the login web screen, and the other two open theirs in
 * the plain web view screen. Each URL comes from a string resource.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.dwegame.R;
import com.duowan.login.LoginWebActivity;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseFragmentActivity {

    /**
     * Launches this screen from any context with an intent that carries no extras.
     */
    public static void start(Context context){
        context.startActivity(new Intent(context, AboutUsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.ll_egame_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The official site opens in LoginWebActivity rather than WebViewActivity. The
                // null third argument is passed through unchanged.
                LoginWebActivity.start(AboutUsActivity.this, getString(R.string.official_website_url), null);
            }
        });
        findViewById(R.id.ll_duowan_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.start(AboutUsActivity.this, getString(R.string.duowan_website_url), null);
            }
        });
        findViewById(R.id.ll_5253_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.start(AboutUsActivity.this, getString(R.string.shouyou_website_url), null);
            }
        });
    }

}
