/*
 * Opens a comment screen for one post of a thread. Both objects travel through the intent as JSON
 * strings, which are passed to the fragment's newInstance as strings.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.bbs.R;
import com.duowan.bbs.comm.ViewThreadVar;
import com.google.gson.Gson;

public class ThreadCommentActivity extends BaseFragmentActivity {

    private ThreadCommentFragment fragment;

    public static void start(Context context, ViewThreadVar.ForumThread thread, ViewThreadVar.ForumPost post, int replyCommentId) {
        Intent intent = new Intent(context, ThreadCommentActivity.class);
        // Gson turns the thread and post into JSON text so they can travel as plain string extras.
        // A null object becomes the text null.
        Gson gson = new Gson();
        intent.putExtra("com.duowan.bbs.THREAD", gson.toJson(thread));
        intent.putExtra("com.duowan.bbs.POST", gson.toJson(post));
        intent.putExtra("com.duowan.bbs.REPLY_COMMENT_ID", replyCommentId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_comment);
        // Reuses the fragment restored by the fragment manager, so recreation does not add a
        // second one.
        if (savedInstanceState != null) {
            fragment = (ThreadCommentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            // The JSON strings are handed over as they are, and a missing reply comment id reads
            // as 0.
            fragment = ThreadCommentFragment.newInstance(
                    getIntent().getStringExtra("com.duowan.bbs.THREAD"),
                    getIntent().getStringExtra("com.duowan.bbs.POST"),
                    getIntent().getIntExtra("com.duowan.bbs.REPLY_COMMENT_ID", 0)
            );
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the fragment, using the default handling only when there is no
        // fragment.
        if(fragment != null){
            fragment.onActivityResult(requestCode, resultCode, data);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
