/*
 * A bare View that adds nothing to View; its one constructor only passes the context and
 * attributes on.
 */
package com.duowan.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The section index strip of the friend picker. Its host only looks it up.
 */
public class SectionView extends View {

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
