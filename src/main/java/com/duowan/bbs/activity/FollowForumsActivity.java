/*
 * start passes the uid as an int extra. onCreate closes the screen when that extra is absent, sets
 * the title for one's own forums or another user's, and on first creation adds the list fragment
 * with the same extras as its arguments.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.duowan.login.LoginManager;

/**
 * The forums a user follows (uid 0 is oneself), as a FollowForumsFragment that gets this screen's
 * extras as its arguments.
 */
public class FollowForumsActivity extends BaseFragmentActivity implements View.OnClickListener {

    public static void start(Context context, int uid) {
        Intent intent = new Intent(context, FollowForumsActivity.class);
        intent.putExtra("com.duowan.bbs.UID", uid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        // The extra's presence is checked, not its value, so an explicit 0 passes and means
        // oneself.
        if (getIntent() == null || !getIntent().hasExtra("com.duowan.bbs.UID")) {
            finish();
            return;
        }
        int uid = getIntent().getIntExtra("com.duowan.bbs.UID", 0);
        // uid 0, a negative uid, or the signed-in uid all give the "my forums" title.
        boolean mine = uid <= 0 || uid == LoginManager.getInstance().getUid();
        ((TextView) findViewById(R.id.tv_title)).setText(mine ? R.string.my_forums : R.string.ta_forums);
        findViewById(R.id.iv_back).setOnClickListener(this);

        // After recreation the fragment manager has restored the list already.
        if (savedInstanceState == null) {
            FollowForumsFragment fragment = FollowForumsFragment.newInstance();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }
}
