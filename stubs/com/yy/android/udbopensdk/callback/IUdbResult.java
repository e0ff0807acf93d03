/*
 * Stand-in for the UDB open SDK's result type (com.yy.android.udbopensdk.callback.IUdbResult), which
 * can't be had here: the common type of the answers handed to an OnResultListener.
 */
package com.yy.android.udbopensdk.callback;

public interface IUdbResult {
}
