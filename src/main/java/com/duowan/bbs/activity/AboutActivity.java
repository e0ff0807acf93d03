/*
 * Shows the about screen, whose back arrow closes it through the normal back handling and whose
 * version text comes from AppContext.getVersionName().
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.bbs.AppContext;
import com.duowan.bbs.R;

public class AboutActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Launches the screen with a plain explicit intent and no extras.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, AboutActivity.class);
        context.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.iv_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_app_version)).setText(AppContext.getVersionName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back arrow is registered with this listener, so other ids fall through and
            // do nothing.
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }
}
