/*
 * Screen that hosts the message list fragment in its message_fm container, with a back button that
 * acts like the system back key.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.dwegame.R;

/**
 * 消息列表页面
 */
public class MessageActivity extends BaseFragmentActivity implements View.OnClickListener {
    private MessageFragment messageFragment;

    public static void start(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        findViewById(R.id.iv_back).setOnClickListener(this);
        // On recreation the framework has restored the fragment, so it is found by container id
        // instead of a second one being added.
        if (savedInstanceState != null) {
            messageFragment = (MessageFragment) getSupportFragmentManager().findFragmentById(R.id.message_fm);
        } else {
            messageFragment = MessageFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.message_fm, messageFragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
