/*
 * Requests Android runtime permissions through one shared helper and reports the outcome to one
 * callback. getInstance stores the activity in a static field. requestPermissions answers at once
 * below Android 6 or when every permission is already granted; otherwise it starts a system
 * request with code 999. The host must forward that request's result to
 * onRequestPermissionsResult. notifyResult clears the callback, the activity and the fragment
 * after each answer, so getInstance has to be called again before the next request.
 */
package com.duowan.login;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    /**
     * Fixed at 999; results carrying any other code are ignored.
     */
    private final int requestCode;
    private static PermissionHelper instance;
    private static Activity activity;
    private static Fragment fragment;
    private PermissionCallback callback;
    /**
     * Whether a rationale was due before the system dialog appeared; it is used later to compute
     * the "never" flag.
     */
    private boolean pendingRationale;

    /**
     * 判断权限请求是否成功的回调
     */
    public interface PermissionCallback {

        /**
         * 判断权限请求是否成功的方法
         *
         * @param granted 表示请求结果。
         *                <code>true</code>表示成功，
         *                <code>false</code>表示拒绝。
         * @param never   如果此参数为<code>false</code>，表示下次还可以申请这些权限；
         *                如果<code>true</code>则表示这次申请的权限被禁止，并勾选“再也不
         *                询问”
         */
        void onResult(boolean granted, boolean never);
    }

    public PermissionHelper() {
        requestCode = 999;
    }

    public static PermissionHelper getInstance(Activity activity) {
        // Replaces the stored activity on every call, even when the instance already exists.
        PermissionHelper.activity = activity;
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * 异步的权限申请方法，结果须放在回调中处理。
     *
     * @param callback          回调接口
     * @param permissionsNeeded 需要申请的权限名称
     */
    public void requestPermissions(PermissionCallback callback,
                                   String... permissionsNeeded) {
        // An empty request returns without ever calling the callback.
        if (permissionsNeeded == null || permissionsNeeded.length == 0) {
            return;
        }

        this.callback = callback;

        // Below Android 6 permissions are granted at install, so the answer is granted and not
        // blocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                hasAllPermissions(permissionsNeeded)) {
            notifyResult(true, false);
        } else {
            // 动态权限申请方式
            requestRuntimePermissions(permissionsNeeded, requestCode);
        }
    }

    // This method should be called by activity or fragment
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions == null || permissions.length == 0 ||
                grantResults == null || grantResults.length == 0) {
            return;
        }

        if (requestCode == this.requestCode) {
            // A result counts as "never" only when no rationale was due before or after the
            // dialog. Example: a first request that is denied gives false, then true, so never is
            // false; an already blocked permission gives false both times, so never is true.
            notifyResult(allGranted(grantResults),
                    !pendingRationale && !shouldShowRationale(permissions));
        }
    }

    private void notifyResult(boolean granted, boolean never) {
        // Each callback gets at most one answer, because it is cleared right after the call.
        if (callback != null) {
            callback.onResult(granted, never);
            callback = null;
        }
        // 清除界面参数
        activity = null;
        fragment = null;
    }

    private void requestRuntimePermissions(String[] permissions, int requestCode) {
        // Sampled before the system dialog, because the user's answer changes it.
        pendingRationale = shouldShowRationale(permissions);
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else if (fragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    private boolean hasAllPermissions(String[] permissions) {
        // Checks against whichever host is set; with neither set, every permission counts as
        // granted.
        for (String permission : permissions) {
            if (activity != null) {
                int p = ContextCompat.checkSelfPermission(activity, permission);
                if (p != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } else if (fragment != null) {
                int p = ContextCompat.checkSelfPermission(fragment.getContext(), permission);
                if (p != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (activity != null) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            } else if (fragment != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (fragment.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array counts as denied.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
