/*
 * Shows a drop-down popup under a given view with a read-order item and a share item, reporting
 * taps through MenuItemListener with an int code. The read-order item's label comes from the
 * reverseRead flag fixed at construction. Each show call closes any popup still open, inflates a
 * fresh layout and reuses one PopupWindow created on the first show. Item taps do not close the
 * popup here, so the listener decides whether to call dismiss, while a tap elsewhere on the
 * content closes it.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.bbs.R;

public class ThreadPopupMenu
{
    private final Context context;
    /**
     * Fixed at construction, so a menu must be rebuilt to show a different read-order label.
     */
    private final boolean  reverseRead;
    private PopupWindow popupWindow;
    private final MenuItemListener itemListener;
    private final PopupWindow.OnDismissListener dismissListener;

    public interface MenuItemListener
    {
        /**
         * Codes passed to onMenuItemSelected to tell which item was tapped.
         */
        static final int REVERSE_READ = 0x1;
        static final int SHARE = 0x2;

        void onMenuItemSelected(int menuItem);
    }

    public ThreadPopupMenu(Context context, boolean reverseRead, MenuItemListener itemListener, PopupWindow.OnDismissListener dismissListener)
    {
        this.context = context;
        this.reverseRead = reverseRead;
        this.itemListener = itemListener;
        this.dismissListener = dismissListener;
    }

    /**
     * 显示弹出式菜单
     */
    public void show(View parent)
    {
        // Closes a window left open by an earlier call before its content view is replaced.
        dismiss();

        View contentView = LayoutInflater.from(this.context).inflate(R.layout.thread_popup_menu, null, false);
        
        contentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                popupWindow.dismiss();
            }
        });

        TextView reverseReadTextView = (TextView) contentView.findViewById(R.id.thread_popup_menu_reverse_read);
        // True shows thread_menu_reverse_read and false shows thread_menu_normal_read, and either
        // way the tap reports REVERSE_READ.
        reverseReadTextView.setText(this.reverseRead ? R.string.thread_menu_reverse_read : R.string.thread_menu_normal_read);
        reverseReadTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemListener != null) {
                	itemListener.onMenuItemSelected(MenuItemListener.REVERSE_READ);
                }
            }
        });
        
        contentView.findViewById(R.id.thread_popup_menu_share).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (itemListener != null) {
                    itemListener.onMenuItemSelected(MenuItemListener.SHARE);
                }
            }
        });

        // Size, background, focus and the dismiss listener are set once, and later calls only
        // replace the content view.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(this.context);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.transparent));
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(dismissListener);
        }
        popupWindow.setContentView(contentView);
        popupWindow.showAsDropDown(parent);
    }

    public void dismiss()
    {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }
}
