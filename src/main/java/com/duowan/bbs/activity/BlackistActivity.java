/*
 * Hosts the blacklist screen: launch starts it, and onCreate wires the back arrow and puts one
 * BlacklistFragment in the container. On a fresh start the fragment is created and added. After a
 * restore the fragment manager has already re-added it, so it is only looked up again.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.duowan.bbs.R;

public class BlackistActivity extends FragmentActivity {
    private BlacklistFragment fragment;

    public static void launch(Context context){
        context.startActivity(new Intent(context,BlackistActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Adding again on restore would stack a second fragment in the same container.
        if (savedInstanceState != null) {
            fragment = (BlacklistFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }  else {
            fragment = BlacklistFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
