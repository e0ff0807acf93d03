/*
 * Hosts the system message list in a fragment container behind a back button, and is started
 * through start with no extras.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.bbs.R;

/**
 * 系统通知，e.g. 好友添加
 */
public class SystemMessageActivity extends BaseFragmentActivity {

    private SystemMessageFragment fragment;

    public static void start(Context context) {
        Intent intent = new Intent(context, SystemMessageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);
        // The back arrow behaves like the system back key.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by container id. Adding another would stack a second copy.
        if (savedInstanceState != null) {
            fragment = (SystemMessageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            fragment = SystemMessageFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
