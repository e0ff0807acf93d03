/*
 * Base activity that tints the status bar once, when the screen starts. On API 19 and up,
 * setStatusBarColor makes the status bar translucent and pushes the layout returned by
 * getContentGroup down by the status bar height, which it reads through reflection. For a positive
 * color resource it also adds a view of that height and color to the top of the window content.
 * Subclasses pick the color through getStatusBarColor and can redirect the padding target by
 * overriding getContentGroup.
 */
package com.duowan.bbs.activity;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.duowan.bbs.R;

import java.lang.reflect.Field;

public class BaseFragmentActivity extends FragmentActivity {
    public static final com.yy.a.a.a_2.b_2 REPORT_POLICY = com.yy.a.a.a_2.b_2.REPORT_ON_FUTURE_RESUME;

    private View statusBarView;
    /**
     * Set once setStatusBarColor has run on API 19+, so later onStart calls do not add the top
     * padding a second time.
     */
    private boolean statusBarApplied;

    @Override
    protected void onStart() {
        super.onStart();
        applyStatusBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.yy.a.a.a_2.a().a(this, REPORT_POLICY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.yy.a.a.a_2.a().a(0L, this);
    }

    public void applyStatusBar() {
        if (!statusBarApplied) {
            setStatusBarColor(getStatusBarColor());
        }
    }

    /**
     * A color resource id; 0 means padding only, with no colored bar view.
     */
    public int getStatusBarColor() {
        return R.color.toolbar_bg;
    }

    public ViewGroup getContentGroup() {
        // The first child of android.R.id.content is the root of the layout passed to
        // setContentView, which is why onStart, after onCreate, is the point where the status bar
        // is applied.
        return (ViewGroup) ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 19) {
            statusBarApplied = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentGroup = getContentGroup();
            int statusBarHeight = getStatusBarHeight();
            // A positive value is used as a resource id; a negative value changes nothing beyond
            // the translucent flag.
            if (color > 0) {
                // 修改背景色
                if (statusBarView != null) {
                    // A later call with another color only recolors the existing bar view and
                    // leaves the padding alone.
                    statusBarView.setBackgroundResource(color);
                } else {
                    // 添加状态栏占据控件
                    contentGroup.setPadding(contentGroup.getPaddingLeft(), contentGroup.getPaddingTop() + statusBarHeight - 10, contentGroup.getPaddingRight(), contentGroup.getPaddingBottom());
                    contentGroup.setFitsSystemWindows(true);

                    // The bar view is MATCH_PARENT wide and exactly statusBarHeight tall, added to
                    // android.R.id.content after the padded layout.
                    statusBarView = new View(this);
                    statusBarView.setBackgroundResource(color);
                    ViewGroup decorContent = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                    decorContent.addView(statusBarView, params);
                }
            }else if (color == 0 && contentGroup != null) {
                contentGroup.setPadding(contentGroup.getPaddingLeft(), statusBarHeight+contentGroup.getPaddingTop()-10, contentGroup.getPaddingRight(), contentGroup.getPaddingBottom());
                contentGroup.setFitsSystemWindows(true);
            }
        }
    }

    /**
     * Reads the platform's internal status_bar_height dimension by reflection and converts it to
     * pixels; any exception is printed and yields 0.
     */
    private int getStatusBarHeight() {
        Class c = null;
        Object obj = null;
        Field field = null;
        int resId = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            resId = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(resId);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return 0;
    }
}
