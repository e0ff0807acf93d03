/*
 * Keeps the app's picture cache folders, and clears or measures all of its caches. init builds the
 * single instance and its three folders: cache/, with .img/ and .thumb/ inside it. They sit under
 * the app's external pictures folder or, when that is unavailable, its internal files folder.
 * getInstance returns null until init has run. clearCache and calculateCacheSize work on an
 * AsyncTask background thread and call their listener on the main thread. Clearing goes through
 * Fresco, ApiRequests, the own folder tree and the WebView cache; sizing sums the folder tree,
 * Fresco's main disk cache, the volley folder and the WebView cache.
 */
package com.duowan.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.duowan.api.ApiRequests;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 缓存管理器
 */
public class CacheManager {

    private static CacheManager instance;

    /**
     * synchronized together with the null check so concurrent first calls build only one instance;
     * later calls keep the first context.
     */
    public static synchronized void init(Context ctx) {
        if (instance == null) {
            instance = new CacheManager(ctx);
        }
    }

    public static CacheManager getInstance() {
        return instance;
    }

    private Context context;
    private String cacheDir;
    private String imageDir;
    private String thumbDir;

    private CacheManager(Context ctx) {
        this.context = ctx;
        initDirs();
    }

    private void initDirs() {
        String root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Null when the app's external folder can't be had; the internal one serves then.
            root = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : context.getFilesDir().getAbsolutePath();
        } else {
            root = context.getFilesDir().getAbsolutePath();
        }
        if (root != null) {
            // Example: a root of /data/x gives /data/x/cache/, /data/x/cache/.img/ and
            // /data/x/cache/.thumb/; imageDir and thumbDir sit inside cacheDir, so deleting
            // cacheDir removes all three.
            this.cacheDir = root.concat(File.separator) + "cache/";
            this.imageDir = root.concat(File.separator) + "cache/.img/";
            this.thumbDir = root.concat(File.separator) + "cache/.thumb/";
        }
        // mkdirs also creates missing parents and leaves existing folders alone, so initDirs can
        // run again after a clear.
        File dir = new File(this.cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(this.imageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dir = new File(this.thumbDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * 获取缩略图缓存文件目录
     */
    public String getThumbDir() {
        return thumbDir;
    }

    /**
     * 清除所有缓存
     */
    public void clearCache(final OnCacheClearListener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches();

                ApiRequests.clearCache();

                // Removes cacheDir itself, together with .img and .thumb inside it.
                deleteRecursively(cacheDir);

                clearWebViewCache();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Recreates the folders deleted above before the listener hears of it, so
                // getThumbDir points to an existing folder again by the time onCleared runs.
                initDirs();
                if (listener != null) {
                    listener.onCleared();
                }
            }
        }.execute();
    }

    /**
     * 计算缓存大小
     */
    public void calculateCacheSize(final OnCacheSizeListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                long size = 0;
                try {
                    // Any failure is swallowed and the sum reached so far is reported; for
                    // example, if the Fresco lookup throws, only the cacheDir size is shown.
                    size = getDirSize(cacheDir);
                    // 1. fresco图片缓存
                    size += com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory().getMainDiskStorageCache().getSize();
                    // 2. volley请求缓存
                    size += getFileSize(new File(context.getCacheDir(), "volley"));
                    // 3. webview缓存
                    size += getWebViewCacheSize();
                } catch (Exception e) {
                }
                return formatSize(size);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (listener != null) {
                    listener.onSizeCalculated(s);
                }
            }
        }.execute();
    }

    /**
     * 获取webview cache大小
     */
    private long getWebViewCacheSize() {
        long size = 0;
        try {
            // WebView keeps its disk cache in a different place per Android version:
            // org.chromium.android_webview in the cache folder from API 23, app_webview/Cache
            // beside the cache folder from 19 to 22, and two webviewCacheChromium folders before
            // that; clearWebViewCache deletes the same paths.
            if (Build.VERSION.SDK_INT >= 23) {
                size += getFileSize(new File(context.getCacheDir(), "org.chromium.android_webview"));
            } else if (Build.VERSION.SDK_INT >= 19) {
                size += getFileSize(new File(context.getCacheDir().getParent(), "app_webview/Cache"));
            } else {
                size += getFileSize(new File(context.getCacheDir(), "webviewCacheChromium"));
                size += getFileSize(new File(context.getCacheDir(), "webviewCacheChromiumStaging"));
            }
        } catch (Exception ignored) {
        }
        return size;
    }

    /**
     * 清除webview cache
     */
    private void clearWebViewCache() {
        if (Build.VERSION.SDK_INT >= 23) {
            deleteRecursively(new File(context.getCacheDir(), "org.chromium.android_webview").getAbsolutePath());
        } else if (Build.VERSION.SDK_INT >= 19) {
            deleteRecursively(new File(context.getCacheDir().getParent(), "app_webview/Cache").getAbsolutePath());
        } else {
            deleteRecursively(new File(context.getCacheDir(), "webviewCacheChromium").getAbsolutePath());
            deleteRecursively(new File(context.getCacheDir(), "webviewCacheChromiumStaging").getAbsolutePath());
        }
    }

    /**
     * 获取目录大小
     */
    private long getDirSize(String filePath) {
        File f = new File(filePath);
        return getFileSize(f);
    }

    /**
     * 获取文件大小
     */
    public static long getFileSize(File f) {
        // Sums file lengths recursively; a missing path counts as 0, a plain file as its own
        // length, and folders themselves add nothing.
        long size = 0;
        if (f.exists()) {
            if (!f.isDirectory()) {
                size = f.length();
            } else {
                File flist[] = f.listFiles();
                for (int i = 0; i < flist.length; i++) {
                    if (flist[i].isDirectory()) {
                        size = size + getFileSize(flist[i]);
                    } else {
                        size = size + flist[i].length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * 删除文件夹中所有文件，包括子文件夹
     */
    public static void deleteRecursively(String filePath) {
        File f = new File(filePath);
        if (f.exists()) { // 判断文件是否存在
            if (!f.isDirectory()) { // 判断是否是文件
                f.delete(); // 删除文件
            } else { // 否则如果它是一个目录
                File[] files = f.listFiles(); // 声明目录下所有的文件 files[];
                for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
                    // Sub-folders are emptied first, because File.delete only removes an empty
                    // folder; the folder f itself is deleted last.
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i].getAbsolutePath());
                    }
                    files[i].delete();
                }
                f.delete();
            }
        }
    }

    /**
     * 格式化大小
     */
    public static String formatSize(long size) {
        // Under 1024 bytes the result is "0 K"; otherwise it is one decimal in the largest unit
        // below the next threshold, for example 1536 gives "1.5 K" and 5242880 gives "5.0 M".
        DecimalFormat df = new DecimalFormat("###.0");
        if (size < 1024) {
            return "0 K";
        } else if (size < 1024 * 1024) {
            float kbsize = size / 1024f;
            return df.format(kbsize) + " K";
        } else if (size < 1024 * 1024 * 1024) {
            float mbsize = size / 1024f / 1024f;
            return df.format(mbsize) + " M";
        } else {
            float gbsize = size / 1024f / 1024f / 1024f;
            return df.format(gbsize) + " G";
        }

    }

    public interface OnCacheSizeListener {
        void onSizeCalculated(String size);
    }

    public interface OnCacheClearListener {
        void onCleared();
    }

}
