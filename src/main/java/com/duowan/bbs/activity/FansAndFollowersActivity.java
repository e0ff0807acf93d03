/*
 * start packs the uid and type into extras. onCreate checks that a type is present and picks one
 * of four titles from whose list it is and which type it is. On first creation it adds the list
 * fragment with that same extras Bundle as its arguments. The back button just calls
 * onBackPressed.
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
 * A user's fans (type "follower") or the users they follow (type "following"); uid 0 is oneself.
 * The list is a FansAndFollowersFragment that gets this screen's extras as its arguments.
 */
public class FansAndFollowersActivity extends BaseFragmentActivity implements View.OnClickListener {

    public static void start(Context context, int uid, String type) {
        Intent intent = new Intent(context, FansAndFollowersActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("com.duowan.bbs.UID", uid);
        bundle.putString("type", type);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        // Only "type" is required. A missing uid reads as 0 and is treated as oneself.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("type")) {
            finish();
            return;
        }
        int uid = getIntent().getExtras().getInt("com.duowan.bbs.UID");
        // uid 0, a negative uid, or the signed-in uid all give the "my" titles. Any other uid
        // gives the other-user titles.
        boolean mine = uid <= 0 || uid == LoginManager.getInstance().getUid();
        // Any type other than "follower", null included, gets the following titles.
        boolean fans = "follower".equals(getIntent().getExtras().getString("type"));
        ((TextView) findViewById(R.id.tv_title)).setText(fans ? (mine ? R.string.my_fans : R.string.ta_fans)
                : (mine ? R.string.my_followers : R.string.ta_followers));
        findViewById(R.id.iv_back).setOnClickListener(this);

        // After recreation the fragment manager has restored the list already.
        if (savedInstanceState == null) {
            FansAndFollowersFragment fragment = FansAndFollowersFragment.newInstance();
            // The fragment gets the same Bundle as the intent's extras, so both use the same keys.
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
