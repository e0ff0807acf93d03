/*
 * Shows the user's collected threads by hosting UserCollectionsFragment under a layout with a back
 * icon.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.bbs.R;

/**
 * 我的收藏页
 */
public class UserCollectionsActivity extends BaseFragmentActivity implements View.OnClickListener {

    private UserCollectionsFragment fragment;

    public static void start(Context context) {
        final Intent intent = new Intent(context, UserCollectionsActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collections);

        findViewById(R.id.iv_back).setOnClickListener(this);

        // Reuses the fragment restored by the fragment manager after recreation, rather than
        // adding a second one.
        if (savedInstanceState != null) {
            fragment = (UserCollectionsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            fragment = UserCollectionsFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        // The back icon is the only view registered with this listener, and it acts like the
        // system back key.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }
}
