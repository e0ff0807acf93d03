/*
 * Hosts a single AtMessageFragment in the fragment container, with a back arrow that closes the
 * screen through the normal back handling.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.duowan.bbs.R;

public class AtMessageActivity extends BaseFragmentActivity {
    private AtMessageFragment fragment;

    public static void start(Context context) {
        Intent i = new Intent(context, AtMessageActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_message);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up rather than added; adding it again would put a second copy in the container.
        if (savedInstanceState != null) {
            fragment = (AtMessageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else {
            fragment = AtMessageFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
