/*
 * Hosts a reply-list fragment for one comment, passing the launch extras through as its arguments.
 * On recreation, the fragment restored by the fragment manager is reused. A launch without extras
 * closes the screen at once.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.dwegame.R;

/**
 * 评论列表
 */
public class CommentActivity extends BaseFragmentActivity {

    /**
     * Packs the five string values under the keys that CommentFragment.onAttach reads back, so the
     * keys must match there.
     */
    public static void start(Context context, String commentId, String articleUrl, String sessionId, String contentKey, String flagId) {
        Intent intent = new Intent(context, CommentActivity.class);
        Bundle b = new Bundle();
        b.putString("comment_id", commentId);
        b.putString("article_url", articleUrl);
        b.putString("session_id", sessionId);
        b.putString("content_key", contentKey);
        b.putString("flag_id", flagId);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    private CommentFragment commentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // After recreation the fragment manager has already re-added the fragment. Adding a new
        // one would stack a second copy in the container.
        if (savedInstanceState != null) {
            commentFragment = (CommentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
        } else {
            commentFragment = CommentFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, commentFragment).commit();
        }
    }

}
