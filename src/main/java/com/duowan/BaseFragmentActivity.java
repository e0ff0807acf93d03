/*
 * Adds a resumed flag to the shared base activity. The flag is true between onResume and onPause
 * and false otherwise.
 */
package com.duowan;

/**
 * 基础Activity, 记录统计等常用操作
 */
public class BaseFragmentActivity extends com.duowan.bbs.activity.BaseFragmentActivity {

    /**
     * Starts false and is set only by the lifecycle callbacks below.
     */
    public boolean resumed;

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
