/*
 * Shows an edit field whose right-hand compound drawable acts as a tap target. A touch-down that
 * lands on that drawable, within a tolerance margin, goes to the registered OnClearTextListener,
 * and the listener's return value becomes the touch result. Every other touch follows normal
 * EditText handling.
 */
package com.duowan.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText {
    /**
     * Tolerance in pixels, added on every side of the drawable's area when hit-testing a touch.
     */
    private final int OFFSET = 10;
    private OnClearTextListener onClearTextListener;

    /**
     * 构造方法
     */
    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditText(Context context) {
        super(context);
    }

    public void setOnClearTextListener(OnClearTextListener onClearTextListener) {
        this.onClearTextListener = onClearTextListener;
    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件：
     * 当按下的位置落在右侧图标区域内（上下左右各留 OFFSET 的容差）时，就算点击了图标
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of the compound drawables array is the right-hand drawable. The hit test runs
        // only for a down event, while the field is enabled, with a right drawable present and a
        // listener set.
        Drawable[] compoundDrawables = getCompoundDrawables();
        if ((event.getAction() == MotionEvent.ACTION_DOWN) && isEnabled()
                && compoundDrawables[2] != null && onClearTextListener != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            Rect bounds = compoundDrawables[2].getBounds();
            // Example: a width of 400, a drawable width of 40 and a right padding of 12 give a
            // horizontal hit range of 350 to 398 pixels.
            if (x >= (getWidth() - bounds.width() - OFFSET)
                    && x <= (getWidth() - getPaddingRight() + OFFSET)
                    && y >= (getPaddingTop() - OFFSET)
                    && y <= (getHeight() - getPaddingBottom() + OFFSET)) {
                // Returning here means this down event never reaches the EditText's own touch
                // handling.
                return onClearTextListener.onClearText(this);
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnClearTextListener{
        public boolean onClearText(View view);

    }
}
