/*
 * Opens a one-to-one chat screen. launch packs the message id, both user ids and the name into
 * extras. onCreate shows the name as the title and hands the same extras to ChatFragment as its
 * arguments, and the detail icon forwards them again to ChatDetailActivity. Without extras the
 * activity closes itself at once.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.bbs.R;

public class ChatActivity extends BaseFragmentActivity {
    private ChatFragment chatFragment;

    private TextView titleView;

    /**
     * One listener serves both header icons, told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.iv_detail) {
                ChatDetailActivity.launch(ChatActivity.this, getIntent().getExtras());
            }
        }
    };

    /**
     * ChatFragment and ChatDetailFragment read these keys back from their arguments, so renaming a
     * key on one side breaks the other.
     */
    public static void launch(Context context, int msgId, int yyuid, int bbsuid, String username) {
        Intent intent = new Intent(context, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.duowan.bbs.msgid", msgId);
        bundle.putInt("com.duowan.bbs.yyuid", yyuid);
        bundle.putInt("com.duowan.bbs.bbsuid", bbsuid);
        bundle.putString("com.duowan.bbs.username", username);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        if (getIntent() != null && getIntent().getExtras() != null) {

            titleView = (TextView) findViewById(R.id.tv_title);

            findViewById(R.id.iv_back).setOnClickListener(clickListener);
            findViewById(R.id.iv_detail).setOnClickListener(clickListener);

            if (getIntent().getExtras().containsKey("com.duowan.bbs.username")) {
                titleView.setText(getIntent().getExtras().getString("com.duowan.bbs.username"));
            }

            // On restore the fragment manager has already re-added the fragment with its
            // arguments, so it is only found again rather than added twice.
            if (savedInstanceState != null) {
                chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            } else {
                chatFragment = ChatFragment.newInstance();
                chatFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, chatFragment).commit();
            }
        } else {
            finish();
        }
    }
}
