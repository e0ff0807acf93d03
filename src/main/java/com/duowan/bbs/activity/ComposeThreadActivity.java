/*
 * Opens the thread editor in one of two modes chosen by extras. start passes a forum id and an
 * optional list of thread types for a new thread. startForEdit passes a thread id and a post id
 * and expects a result. onCreate builds the matching ComposeThreadFragment, and activity results
 * are forwarded to that fragment.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.bbs.R;

import java.util.LinkedHashMap;

public class ComposeThreadActivity extends BaseFragmentActivity{

    private ComposeThreadFragment fragment;

    public static void start(Context activity, int fid, int typeId, LinkedHashMap<String, String> threadTypes, boolean typeidrequired) {
        Intent intent = new Intent(activity, ComposeThreadActivity.class);
        intent.putExtra("com.duowan.bbs.FID", fid);
        intent.putExtra("com.duowan.bbs.TYPE_ID", typeId);
        if (threadTypes != null) {
            // The map is split into two parallel arrays. A LinkedHashMap iterates its keys and
            // values in the same insertion order, so keys[i] still pairs with values[i]. When
            // threadTypes is null neither extra is set, and the fragment receives null arrays.
            intent.putExtra("com.duowan.bbs.TYPES_KEYS", threadTypes.keySet().toArray(new String[0]));
            intent.putExtra("com.duowan.bbs.TYPES_VALUES", threadTypes.values().toArray(new String[0]));
        }
        intent.putExtra("com.duowan.bbs.TYPE_ID_REQUIRED", typeidrequired);
        activity.startActivity(intent);
    }

    /**
     * The context must be an Activity, since the result for request code 1003 is delivered back to
     * it.
     */
    public static void startForEdit(Context activity, int tid, int pid) {
        Intent intent = new Intent(activity, ComposeThreadActivity.class);
        intent.putExtra("com.duowan.bbs.TID", tid);
        intent.putExtra("com.duowan.bbs.PID", pid);
        ((Activity) activity).startActivityForResult(intent, 1003);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_thread);

        if (savedInstanceState != null) {
            fragment = (ComposeThreadFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            int fid = getIntent().getIntExtra("com.duowan.bbs.FID", 0);
            // A nonzero forum id selects new-thread mode. Otherwise edit mode needs both tid and
            // pid to be nonzero; if either is 0, no fragment is added and the screen stays empty.
            if (fid != 0) {
                int typeId = getIntent().getIntExtra("com.duowan.bbs.TYPE_ID", 0);
                String[] keys = getIntent().getStringArrayExtra("com.duowan.bbs.TYPES_KEYS");
                String[] values = getIntent().getStringArrayExtra("com.duowan.bbs.TYPES_VALUES");
                boolean typeidrequired = getIntent().getBooleanExtra("com.duowan.bbs.TYPE_ID_REQUIRED", false);

                fragment = ComposeThreadFragment.newInstance(fid, typeId, keys, values, typeidrequired);

                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            } else {
                int tid = getIntent().getIntExtra("com.duowan.bbs.TID", 0);
                int pid = getIntent().getIntExtra("com.duowan.bbs.PID", 0);
                if (tid != 0 && pid != 0) {
                    fragment = ComposeThreadFragment.newEditInstance(tid, pid);
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the fragment instead of the base handling; when no fragment exists, the
        // normal path is used.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
