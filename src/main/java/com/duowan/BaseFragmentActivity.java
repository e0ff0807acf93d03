package com.duowan;

/**
 * 基础Activity, 记录统计等常用操作
 */
public class BaseFragmentActivity extends com.duowan.bbs.activity.BaseFragmentActivity {

    /**
     * True only between onResume and the next onPause, set after the super calls.
     */
    public boolean resumed;

    @Override
    protected void onPause() {
        super.onPause();
        com.yy.a.a.a_2.a().a(this, REPORT_POLICY);
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.yy.a.a.a_2.a().a(0L, this);
        resumed = true;
    }
}
