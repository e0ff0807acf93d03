/*
 * Shows a full-screen dimmed menu at the top-left of the activity window, with one text row per
 * string in items. Each row is tagged with its position in the array and reports that index to the
 * listener before the popup closes; tapping the mask outside the rows only closes it. The
 * PopupWindow is created on the first show and reused, while the rows are rebuilt on each show.
 */
package com.duowan.bbs.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.bbs.R;

public class MenuPopup {
	private final Context context;
	private final String[] items;
	private final OnMenuItemClickListener listener;
	private final PopupWindow.OnDismissListener dismissListener;

	private PopupWindow popupWindow;

	public static interface OnMenuItemClickListener {
		void onMenuItemClick(int index);
	}

	public MenuPopup(Context context, String[] items, OnMenuItemClickListener listener, PopupWindow.OnDismissListener dismissListener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
		this.dismissListener = dismissListener;
	}

	public void show() {
		dismiss();
		// A null or empty item array shows nothing, after closing any popup still open.
		if (items == null || items.length == 0) return;

		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout popupView = (LinearLayout) inflater.inflate(R.layout.basic_popup_menu, null, false);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		int index = 0;
		for (String item : items) {
			TextView view = (TextView) inflater.inflate(R.layout.basic_popup_menu_item, popupView, false);
			view.setText(item);
			// Example: items {A, B, C} tag the rows 0, 1 and 2, and that tag is the index handed
			// to onMenuItemClick.
			view.setTag(index++);
			view.setOnClickListener(itemClickListener);
			popupView.addView(view);
		}
		if (popupWindow == null) {
			popupWindow = new PopupWindow(context);
			// With clipping off the window is allowed to extend beyond the screen bounds.
			popupWindow.setClippingEnabled(false);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.mask)));
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setOnDismissListener(dismissListener);
			popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		popupWindow.setContentView(popupView);
		// The cast needs an Activity context to reach its decor view.
		popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 0);
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
	}

	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onMenuItemClick((Integer) v.getTag());
			}
			// The item callback runs before dismissal, so the dismiss listener fires after
			// onMenuItemClick.
			dismiss();
		}
	};
}
