/*
 * Hosts the settings screen for one conversation. launch copies the given extras into the intent,
 * and onCreate gives them to a new ChatDetailFragment, or on restore finds the fragment the
 * manager re-created.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.bbs.R;

public class ChatDetailActivity extends BaseFragmentActivity {
    private ChatDetailFragment detailFragment;

    /**
     * extras are ChatActivity's (talker uid and name); they become the fragment's arguments.
     */
    public static void launch(Context context, Bundle extras) {
        Intent intent = new Intent(context, ChatDetailActivity.class);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_detail);

        // Only the first creation adds the fragment; a restored one already carries its arguments.
        if (savedInstanceState != null) {
            detailFragment = (ChatDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            detailFragment = ChatDetailFragment.newInstance();
            detailFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, detailFragment).commit();
        }
    }
}
