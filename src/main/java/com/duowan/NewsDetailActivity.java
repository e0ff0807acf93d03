/*
 * Hosts a NewsDetailFragment in a single container. start passes the game id and the article id as
 * extras, and those extras become the fragment's arguments. If the activity is opened with no
 * extras, it closes.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.duowan.dwegame.R;

public class NewsDetailActivity extends BaseFragmentActivity {

    private NewsDetailFragment newsDetailFragment;

    public static void start(Context context, String gameId, String id) {
        Intent intent = new Intent(context, NewsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("game_id", gameId);
        bundle.putString("id", id);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // After recreation the fragment manager has already restored the fragment, so the activity
        // only looks it up. Adding a new one here would stack a second copy.
        if (savedInstanceState != null) {
            newsDetailFragment = (NewsDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        } else {
            if (getIntent() == null || getIntent().getExtras() == null) {
                finish();
            } else {
                // The whole extras bundle is passed through as arguments. The fragment reads
                // "game_id" from it in onAttach.
                newsDetailFragment = NewsDetailFragment.newInstance(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, newsDetailFragment).commit();
            }
        }
    }

    @Override
    public int getStatusBarColor() {
        return R.color.toolbar_bg;
    }

}
