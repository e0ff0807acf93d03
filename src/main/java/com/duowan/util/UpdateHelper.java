/*
 * Downloads an update APK through the system DownloadManager and opens the installer when it
 * finishes. The id of the current download is kept under DOWNLOAD_ID in the default shared
 * preferences. downloadUpdate starts a new download only when no id is stored, or when the stored
 * download has failed or vanished. checkDownloadStatus runs from downloadUpdate and from onReceive
 * after each download-complete broadcast, and opens the installer once the download has succeeded.
 * onReceive only runs between registerReceiver and unregisterReceiver.
 */
package com.duowan.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.duowan.api.ApiRequests;
import com.duowan.dwegame.R;
import com.duowan.view.PopupDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UpdateHelper extends BroadcastReceiver {

    private final String downloadIdKey = "DOWNLOAD_ID";
    private final String apkMimeType = "application/vnd.android.package-archive";
    private SharedPreferences preferences;
    private DownloadManager downloadManager;
    private Context context;

    public UpdateHelper(Context context) {
        super();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * 下载并自动安装
     */
    public void downloadUpdate(String apkUrl) {
        // 如果没有下载过，则加入下载
        if (!preferences.contains(downloadIdKey)) {
            long downloadId = enqueueDownload(apkUrl);
            preferences.edit().putLong(downloadIdKey, downloadId).commit();
        } else if (!checkDownloadStatus(context)) {     // 检查下载状态
            long downloadId = enqueueDownload(apkUrl);  // checkDownloadStatus失败，则重新加入下载
            // checkDownloadStatus returns false after a failure, a missing row or a null cursor;
            // pending, running or paused downloads are left alone, and a finished one goes to the
            // installer.
            preferences.edit().putLong(downloadIdKey, downloadId).commit();
        }
    }

    /**
     * 开启Android下载管理器，下载apk
     */
    private long enqueueDownload(String url) {
        // The URL is encoded before use, but the file name below comes from the raw URL: the text
        // after its last slash, so .../app.apk gives app.apk.
        Uri source = Uri.parse(buildDownloadUrl(url));
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setMimeType(apkMimeType);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        // Saved in the app's external Downloads folder; the notification stays visible after
        // completion.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                fileName);
        request.setDescription(context.getString(R.string.app_name));
        request.setTitle(context.getString(R.string.app_name));
        return downloadManager.enqueue(request);
    }

    /**
     * 注册广播接收者
     */
    public void registerReceiver(Context context) {
        // Receives every completed download, not just this one; onReceive only looks at the stored
        // id.
        context.registerReceiver(this, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


    /**
     * 反注册广播接收者
     */
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    /**
     * url编码
     */
    private String buildDownloadUrl(String url) {
        // Only the path is encoded; a query keeps its separators.
        String query = url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?'));
        String[] kvs = url.substring(0, url.length() - query.length()).split("/");
        for (int i = 1, len = kvs.length; i < len; i++) {
            try {
                kvs[i] = i > 2 ? URLEncoder.encode(kvs[i], "GB2312") : kvs[i]; // the path only, not "host:port"
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            kvs[0] = kvs[0] + "/" + kvs[i];
        }
        // URLEncoder turns spaces into '+', so they become %20 here; a literal '+' was already
        // encoded as %2B and is kept.
        kvs[0] = kvs[0].replaceAll("\\+", "%20");
        return kvs[0] + query;
    }

    public void checkUpdate(boolean autoCheck) {
        ApiRequests.requestUpdateCheck(autoCheck);
    }

    /**
     * 显示版本升级弹框
     */
    public void showUpdateDialog(Activity activity, final String apkUrl, String version, String content) {
        com.yy.a.a.a_2.a().b(0L, "show_update_dialog");
        PopupDialog updateDialog = new PopupDialog(activity);
        updateDialog.setListener(new PopupDialog.OnDialogListener() {
            @Override
            public void ok() {
                com.yy.a.a.a_2.a().b(0L, "click_update_dialog_item_upgrade");
                // OK starts, rechecks or restarts the download for apkUrl; cancel does nothing.
                downloadUpdate(apkUrl);
            }

            @Override
            public void cancel() {

            }
        });
        // The update_title string takes the version as its format argument; the message shows
        // content as given.
        updateDialog.setTitle(activity.getString(R.string.update_title, version)).setMsg(content)
                .setBtnText(activity.getString(R.string.update_version), null)
                .show(activity.getWindow().getDecorView().getRootView());

    }

    /**
     * 检查下载状态
     *
     * @return 是否顺利启动下载
     */
    private boolean checkDownloadStatus(Context context) {
        boolean result = true;
        DownloadManager.Query query = new DownloadManager.Query();
        // A missing key reads as 0; downloadUpdate only calls this after checking that the key
        // exists.
        long downloadId = preferences.getLong(downloadIdKey, 0);
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c != null) {
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_FAILED:         // 16-下载失败
                        result = false;
                        // Failed or unknown downloads are removed from DownloadManager and their
                        // id is forgotten, so the next downloadUpdate starts afresh; a null cursor
                        // returns false but keeps the id.
                        cancelDownload(downloadId);
                        break;
                    case DownloadManager.STATUS_PAUSED:         // 4-暂停下载
                    case DownloadManager.STATUS_PENDING:        // 1-等待下载
                    case DownloadManager.STATUS_RUNNING:        // 2-正在下载
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:     // 8-下载成功
                        // 已下载，则直接安装
                        openDownloadedFile(context, c);
                        break;
                }
            } else {
                result = false;
                cancelDownload(downloadId);
            }
            c.close();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * 打开下载的安装包
     */
    private void openDownloadedFile(Context context, Cursor c) {
        String downloadUri = c
                .getString(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(downloadUri), apkMimeType);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be the receiver's rather than
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 取消下载进程
     */
    private void cancelDownload(long downloadId) {
        downloadManager.remove(downloadId);
        // Removing the stored key is what lets downloadUpdate enqueue a new download next time.
        preferences.edit().remove(downloadIdKey).commit();
    }

    /**
     * Any finished download triggers a check of the stored one; the result is ignored, since only
     * the installer step matters here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // 检查下载状态
        checkDownloadStatus(context);
    }

}
