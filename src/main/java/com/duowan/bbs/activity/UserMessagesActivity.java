/*
 * Shows the user's messages by hosting MessageFragment in the fragment container.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.bbs.R;

/**
 * 我的消息页
 */
public class UserMessagesActivity extends BaseFragmentActivity {
    private MessageFragment fragment;

    public static void start(Context context) {
        context.startActivity(new Intent(context, UserMessagesActivity.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_messages);
        // After recreation the fragment manager restores the fragment, so it is only looked up. A
        // new one is added on first launch.
        if (savedInstanceState != null) {
            fragment = (MessageFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            fragment = MessageFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
