/*
 * Stand-in for the UDB open SDK's device helper (com.yy.android.udbopensdk.utils.CommonUtils), which
 * can't be had here. It reads no phone identity: the device id is an invented constant.
 */
package com.yy.android.udbopensdk.utils;

public class CommonUtils {
    private static final String DEVICE_ID = "354000000000001";

    public static String getImei() {
        return DEVICE_ID;
    }
}
