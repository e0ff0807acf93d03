/*
 * Stand-in for the UDB open SDK's listener (com.yy.android.udbopensdk.callback.OnResultListener),
 * which can't be had here. Both methods are called on the main thread.
 */
package com.yy.android.udbopensdk.callback;

public interface OnResultListener {
    /** The sign-in service answered; the answer's resCode says how. */
    void onResult(IUdbResult result);

    /** The sign-in service could not be reached or its answer could not be read. */
    void onFail(String message);
}
