/*
 * Hosts an AttentionFragment built for the forum id passed in the intent. It also points the base
 * class's status bar handling at that fragment's own view group instead of the activity layout.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.duowan.bbs.R;

public class AttentionActivity extends BaseFragmentActivity {
    private AttentionFragment fragment;

    /**
     * The id travels under the same extra key that onCreate reads back.
     */
    public static void start(Context context, int fid) {
        Intent i = new Intent(context, AttentionActivity.class);
        i.putExtra("com.duowan.bbs.FID", fid);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention);

        int fid = getIntent().getIntExtra("com.duowan.bbs.FID", 0);
        // A missing extra reads as 0, and the screen closes at once without creating a fragment.
        if (fid == 0) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            fragment = (AttentionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            fragment = AttentionFragment.newInstance(fid);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public int getStatusBarColor() {
        return 0;
    }

    @Override
    public ViewGroup getContentGroup() {
        // Falls back to the activity layout while the fragment is null or not attached.
        if (fragment != null && fragment.isAdded()) {
            return fragment.getContentGroup();
        } else {
            return super.getContentGroup();
        }
    }

}
