/*
 * Settings screen with entries for help, notices, cache clearing, update check and about. At
 * launch it shows the cache size and starts a silent update check. The check's result arrives as a
 * CheckUpdateEvent; the autoCheck flag tells a silent check apart from one the user started, and a
 * silent check changes only the version label. EventBus is registered from onStart to onStop, and
 * the update helper's receiver from onResume to onPause.
 */
package com.duowan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.api.event.CheckUpdateEvent;
import com.duowan.bbs.activity.ThreadActivity;
import com.duowan.bbs.widget.ToastUtil;
import com.duowan.dwegame.R;
import com.duowan.util.CacheManager;
import com.duowan.util.UpdateHelper;

import de.greenrobot.event.EventBus;

public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener {

    private UpdateHelper updateHelper;
    private TextView cacheSizeView;
    private TextView versionView;

    public static void start(Context from) {
        from.startActivity(new Intent(from, SettingActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        updateHelper = new UpdateHelper(this);
        cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);
        versionView = (TextView) findViewById(R.id.setting_version);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_setting_question).setOnClickListener(this);
        findViewById(R.id.ll_setting_notice).setOnClickListener(this);
        findViewById(R.id.ll_setting_cache).setOnClickListener(this);
        findViewById(R.id.ll_setting_update).setOnClickListener(this);
        findViewById(R.id.ll_setting_about_us).setOnClickListener(this);

        refreshCacheSize();

        // The silent check shows no dialog and no "latest" toast. It only puts a newer version's
        // name into the label.
        checkUpdate(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // screen is in the foreground.
        updateHelper.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        updateHelper.unregisterReceiver(this);
        super.onPause();
    }

    public void onEventMainThread(CheckUpdateEvent updateEvent) {
        if(updateEvent.hasUpdate()) {
            // The dialog appears only for a check the user started, and only while the screen is
            // resumed. The version label is updated either way.
            if (resumed && !updateEvent.req.autoCheck) {
                updateHelper.showUpdateDialog(this, updateEvent.rsp.data.version_link,
                        updateEvent.rsp.data.version_name, updateEvent.rsp.data.text);
            }
            versionView.setText(updateEvent.rsp.data.version_name);
        }else{
            // A silent check that finds no update leaves the label and the screen unchanged.
            if (!updateEvent.req.autoCheck) {
                versionView.setText(getString(R.string.version_lastest));
                ToastUtil.makeText(this, getString(R.string.version_lastest), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.ll_setting_question:
                openQuestion();
                break;

            case R.id.ll_setting_notice:
                NoticeActivity.start(this);
                break;

            case R.id.ll_setting_cache:
                clearCache();
                break;

            case R.id.ll_setting_update:
                checkUpdate(false);
                break;

            case R.id.ll_setting_about_us:
                AboutUsActivity.start(this);
                break;
        }
    }

    private void checkUpdate(boolean autoCheck) {
        updateHelper.checkUpdate(autoCheck);
    }

    private void clearCache() {
        CacheManager.getInstance().clearCache(new CacheManager.OnCacheClearListener() {
            @Override
            public void onCleared() {
                // The size is recalculated one second after clearing finishes. Posting on the view
                // runs the refresh on the UI thread.
                cacheSizeView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshCacheSize();
                    }
                }, 1000);
            }
        });
    }

    private void refreshCacheSize() {
        CacheManager.getInstance().calculateCacheSize(new CacheManager.OnCacheSizeListener() {
            @Override
            public void onSizeCalculated(String cacheSize) {
                // The size string from the cache manager is inserted into the formatted label.
                cacheSizeView.setText(getString(R.string.setting_cache_format, cacheSize));
            }
        });
    }

    private void openQuestion() {
        ThreadActivity.start(this, 45065428);
    }

    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so CheckUpdateEvents reach this screen only while
        // it is started.
        EventBus.getDefault().register(this);
    }

    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
