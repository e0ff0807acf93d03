/*
 * Opens one forum thread by id, optionally scrolled to a given post, by placing a thread fragment
 * in its container.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.bbs.R;

public class ThreadActivity extends BaseFragmentActivity {

    private ThreadFragment fragment;

    public static void start(Context context, int tid) {
        Intent intent = new Intent(context, ThreadActivity.class);
        intent.putExtra("com.duowan.bbs.TID", tid);
        context.startActivity(intent);
    }

    public static void startWithPost(Context context, int tid, int scrollToPid) {
        Intent intent = new Intent(context, ThreadActivity.class);
        intent.putExtra("com.duowan.bbs.TID", tid);
        intent.putExtra("com.duowan.bbs.PID", scrollToPid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread);
        int tid = getIntent().getIntExtra("com.duowan.bbs.TID", 0);
        // Without a thread id, the extra's default of 0 ends the activity at once and leaves
        // fragment null.
        if (tid == 0) {
            finish();
        } else {
            // A missing post id reads as 0, and that is the value passed to the fragment when
            // start was used instead of startWithPost.
            int pid = getIntent().getIntExtra("com.duowan.bbs.PID", 0);
            // On recreation the restored fragment is reused instead of adding a second one.
            if (savedInstanceState != null) {
                fragment = (ThreadFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            } else {
                fragment = ThreadFragment.newInstance(tid, pid);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go straight to the fragment, and the activity's own handling is skipped whenever
        // a fragment exists.
        if(fragment != null){
            fragment.onActivityResult(requestCode, resultCode, data);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
