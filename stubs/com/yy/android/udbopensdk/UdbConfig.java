/*
 * Stand-in for the UDB open SDK's settings (com.yy.android.udbopensdk.UdbConfig), which can't be had
 * here. OpenUdbSdk uses the receive time-out for its HTTP calls.
 */
package com.yy.android.udbopensdk;

public enum UdbConfig {
    INSTANCE;

    String appId;
    int rcvTimeOut = 15 * 1000;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRcvTimeOut(int rcvTimeOut) {
        this.rcvTimeOut = rcvTimeOut;
    }
}
