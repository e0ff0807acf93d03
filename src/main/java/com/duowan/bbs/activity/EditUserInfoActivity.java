/*
 * Hosts the user-info editing fragment and passes the uid and signature given to start on as that
 * fragment's arguments.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.bbs.R;

public class EditUserInfoActivity extends BaseFragmentActivity {
    private EditUserInfoFragment editFragment;

    public static void start(Context context, int uid, String signature) {
        Intent intent = new Intent(context, EditUserInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        bundle.putString("signature", signature);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_user_info);

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up rather than added again as a second copy.
        if (savedInstanceState != null) {
            editFragment = (EditUserInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            editFragment = EditUserInfoFragment.newInstance();
            editFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, editFragment).commit();
        }
    }
}
