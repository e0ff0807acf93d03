/*
 * Hosts UserCenterFragment for the user id passed in the intent, and closes the screen on
 * swipe-back. The fragment is created only on first launch and is looked up again after
 * recreation. Once it is attached, its toolbar serves as the content group.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.duowan.bbs.R;
import com.duowan.bbs.widget.SwipeBackView;

public class UserCenterActivity extends BaseFragmentActivity {

    private UserCenterFragment fragment;

    /**
     * The uid extra is required; onCreate finishes the activity when it is missing.
     */
    public static void start(Context context, int uid) {
        final Intent intent = new Intent(context, UserCenterActivity.class);
        intent.putExtra("com.duowan.bbs.UID", uid);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center);

        if (getIntent() == null || !getIntent().hasExtra("com.duowan.bbs.UID")) {
            finish();
            return;
        }

        ((SwipeBackView) findViewById(R.id.swipe_back_view)).setOnSwipeBackListener(
                new SwipeBackView.OnSwipeBackListener() {
                    @Override
                    public void onSwipeBack() {
                        finish();
                    }
                });


        // After recreation the fragment manager has already restored the fragment, so it is only
        // looked up rather than added a second time.
        if (savedInstanceState != null) {
            fragment = (UserCenterFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
        } else {
            fragment = UserCenterFragment.newInstance(
                    getIntent().getIntExtra("com.duowan.bbs.UID", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public int getStatusBarColor() {
        return 0;
    }

    @Override
    public ViewGroup getContentGroup() {
        // Before the fragment is attached, falls back to the base content group.
        if (fragment != null && fragment.isAdded()) {
            return fragment.getToolBar();
        } else {
            return super.getContentGroup();
        }
    }
}
