/*
 * Shows a drop-down popup under a given view that offers either an edit action or a report action,
 * chosen by the editable flag given at construction. Each show call closes any popup still open,
 * inflates a fresh layout, wires its clicks and puts it into one PopupWindow that is created on
 * the first show and reused after that. Tapping an item closes the popup before the listener is
 * called, and tapping elsewhere on the content just closes it.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.duowan.bbs.R;

public class ThreadMoreMenu
{
    private final Context context;
    private final MoreMenuListener itemListener;
    private final PopupWindow.OnDismissListener dismissListener;
    /**
     * Null until the first show, so calling dismiss before that does nothing.
     */
    private PopupWindow popupWindow;
    /**
     * Set only in the constructor: true shows the edit item and hides report, false does the
     * reverse.
     */
    private boolean editable;

    public interface MoreMenuListener
    {
        // 举报
    	void onReport();
    	
        // 编辑
    	void onEdit();
    }

    public ThreadMoreMenu(Context context, boolean editable, MoreMenuListener itemListener, 
    		PopupWindow.OnDismissListener dismissListener){
        this.context = context;
        this.editable = editable;
        this.itemListener = itemListener;
        this.dismissListener = dismissListener;
    }

    /**
     * 显示弹出式菜单
     */
    public void show(View parent){
        // Closes a window left open by an earlier call before its content view is replaced.
        dismiss();

        View contentView = LayoutInflater.from(this.context).inflate(R.layout.thread_popup_more_menu, null, false);
        
        contentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // popupWindow is never null here, because show assigns it before the content can
                // be displayed and clicked.
                popupWindow.dismiss();
            }
        });

        View editView = contentView.findViewById(R.id.edit);
        View reportView = contentView.findViewById(R.id.report);
        if(editable){
        	editView.setVisibility(View.VISIBLE);
        	editView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                	// PopupWindow.dismiss runs the dismiss listener, so dismissListener fires
                	// before onEdit.
                	dismiss();
                	if(itemListener != null){
                		itemListener.onEdit();
                	}
                }
            });
        	
        	reportView.setVisibility(View.GONE);
        }else{
        	editView.setVisibility(View.GONE);
        	reportView.setVisibility(View.VISIBLE);
        	
        	contentView.findViewById(R.id.report).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                	dismiss();
                	if(itemListener != null){
                		itemListener.onReport();
                	}
                }
            });
        }
        
        // The window settings, including the dismiss listener, are applied only once, so later
        // calls only swap the content view.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(this.context);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.transparent));
            // Focusable lets the window take input focus, so it gets key events such as back.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(dismissListener);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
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
