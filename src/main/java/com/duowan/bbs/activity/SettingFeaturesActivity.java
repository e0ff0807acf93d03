/*
 * Shows the auxiliary-features settings screen, whose working part reports and clears the app's
 * cached data. The cache size is recomputed in the background each time the screen starts and
 * after every clear. Clearing runs on an AsyncTask behind a progress dialog, then refreshes the
 * size label and dismisses the dialog on the UI thread.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.bbs.AppContext;
import com.duowan.bbs.R;
import com.duowan.bbs.request.ForumApi;
import com.duowan.bbs.util.ImageCompressor;

import java.io.File;

public class SettingFeaturesActivity extends BaseFragmentActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingFeaturesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_features);

        findViewById(R.id.iv_back).setOnClickListener(clickListener);
        findViewById(R.id.rl_clear_cache).setOnClickListener(clickListener);
        findViewById(R.id.rl_clear_chat_record).setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateCacheSize();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String evt = null;
            int id = v.getId();
            if (id == R.id.iv_back) {
                onBackPressed();
            } else if (id == R.id.rl_clear_cache) {
                clearCache();
                evt = "辅助功能页_清除緩存";
            } else if (id == R.id.rl_clear_chat_record) {
                clearChatRecord();
            }
        }
    };


    private void clearChatRecord() {
    }

    /**
     * Kept in a field so that onPostExecute, which runs later on the UI thread, can dismiss the
     * dialog shown in clearCache.
     */
    private ProgressDialogFragment progressDialog;

    private void clearCache() {
        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.show(this);

        // Off the main thread, clears Fresco's image pipeline caches, deletes the directory at the
        // app cache path and clears ForumApi's cache, in that order.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches();
                ImageCompressor.deleteDir(AppContext.getInstance().getCachePath());
                ForumApi.clearCache();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                updateCacheSize();
                // initCacheDirs runs only here, after the background deletion of the cache path
                // has finished, so it cannot overlap that deletion.
                AppContext.getInstance().initCacheDirs();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

        };
        task.execute();
    }

    /**
     * Adds up three sources: the app cache path, Fresco's main disk cache and a "volley" folder
     * under getCacheDir. It then formats the total with ImageCompressor.formatSize and puts the
     * text into tv_cache_size.
     */
    private void updateCacheSize() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                long size = 0;
                // The additions run in order, so a throw keeps the sizes added before it. For
                // example, a failure while reading Fresco's cache still reports the cache-path
                // size alone, and a failure on the first step reports 0.
                try {
                    File cacheDir = new File(AppContext.getInstance().getCachePath());
                    size += ImageCompressor.getDirSize(cacheDir);
                    size += com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory().getMainDiskStorageCache().getSize();
                    File volleyDir = new File(AppContext.getInstance().getCacheDir(), "volley");
                    size += ImageCompressor.getDirSize(volleyDir);
                } catch (Exception e) {
                    // can not get cache size.
                }
                return ImageCompressor.formatSize(size);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Looked up again for each result instead of being held in a field.
                TextView cacheSizeTextView = (TextView) findViewById(R.id.tv_cache_size);
                cacheSizeTextView.setText(result);
            }

        }.execute();
    }
}
