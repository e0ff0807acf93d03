/*
 * Builds a drop-down filter panel from a list of named groups, each laid out as a table of item
 * cells with a fixed number of columns. show() inflates the panel, adds one group view per group
 * and collects every item cell in cellViews, and refreshSelection() then marks cells whose item
 * key is in selectedKeys. Tapping a cell passes its FilterItem to the listener without dismissing,
 * while tapping outside the panel dismisses. The selection set belongs to the caller:
 * setSelectedKeys swaps it and re-marks the cells already built.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.duowan.bbs.R;

import java.util.ArrayList;
import java.util.HashSet;

public class FilterPopup {
	private final Context context;
	private final int columns;
	private final ArrayList<FilterGroup> groups;
	private final OnFilterItemClickListener itemListener;
	private final PopupWindow.OnDismissListener dismissListener;

	private PopupWindow popupWindow;
	/**
	 * Item cells from the latest show(); while null, refreshSelection does nothing, so
	 * setSelectedKeys before the first show only stores the set.
	 */
	private ArrayList<TextView> cellViews;
	private HashSet<String> selectedKeys;

	public static class FilterItem {
		public final String key, label;

		public FilterItem(String key, String label) {
			this.key = key;
			this.label = label;
		}
	}

	public static class FilterGroup {
		public String name;
		public ArrayList<FilterItem> items;
	}

	public static interface OnFilterItemClickListener {
		void onFilterItemClick(FilterItem item);
	}

	public FilterPopup(Context context, int columns, ArrayList<FilterGroup> groups, HashSet<String> selectedKeys, OnFilterItemClickListener itemListener, PopupWindow.OnDismissListener dismissListener) {
		this.context = context;
		this.columns = columns;
		this.groups = groups;
		// Kept by reference; edits the caller makes to this set appear on screen only after the
		// next show() or setSelectedKeys.
		this.selectedKeys = selectedKeys;
		this.itemListener = itemListener;
		this.dismissListener = dismissListener;
	}

	public void setSelectedKeys(HashSet<String> selectedKeys) {
		this.selectedKeys = selectedKeys;
		refreshSelection();
	}

	public void show(View anchorView) {
		dismiss();
		// A null or empty group list shows nothing; any popup still open was already closed by the
		// line above.
		if (groups == null || groups.size() == 0) return;

		LayoutInflater inflater = LayoutInflater.from(context);
		View popupView = inflater.inflate(R.layout.attention_popup_filter, null, false);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the root, outside the filter panel, close the popup.
				popupWindow.dismiss();
			}
		});
		LinearLayout filter = (LinearLayout) popupView.findViewById(R.id.attention_popup_filter);
		// consume clicks on the filter panel so they do not dismiss the popup
		filter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Recreated on each show so cells from an earlier layout are no longer marked by
		// refreshSelection.
		cellViews = new ArrayList<>();
		for (FilterGroup group : groups) {
			View groupView = inflater.inflate(R.layout.attention_popup_filter_group, filter, false);
			filter.addView(groupView);
			TextView groupNameView = (TextView) groupView.findViewById(R.id.attention_popup_filter_group_name);
			TableLayout table = (TableLayout) groupView.findViewById(R.id.attention_popup_filter_group_table);
			groupNameView.setText(group.name);
			addGroupRows(inflater, table, group);
		}
		if (popupWindow == null) {
			popupWindow = new PopupWindow(context);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));
			popupWindow.setFocusable(true);
			popupWindow.setOnDismissListener(dismissListener);
			popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		popupWindow.setContentView(popupView);
		popupWindow.showAsDropDown(anchorView);
		// Runs after the cells are built so the initial selection is drawn.
		refreshSelection();
	}

	public void dismiss() {
		if (popupWindow != null) popupWindow.dismiss();
	}

	private void addGroupRows(LayoutInflater inflater, TableLayout table, FilterGroup group) {
		int rowPaddingTop = context.getResources().getDimensionPixelOffset(R.dimen.attention_popup_filter_table_row_padding_top);
		TableRow tableRow = null;
		int index = 0;
		for (FilterItem item : group.items) {
			// Example with columns = 3 and 7 items: items 0, 3 and 6 start new rows, giving rows
			// of 3, 3 and 1, and the loop below pads the last row with 2 invisible cells so every
			// row holds 3. columns must be above zero or this modulo throws; an empty item list
			// adds no row and no padding.
			int cellIndex = index % columns;
			index++;
			if (cellIndex == 0) {
				tableRow = new TableRow(context);
				tableRow.setPadding(0, rowPaddingTop, 0, 0);
				table.addView(tableRow);
			}
			TextView cell = (TextView) inflater.inflate(R.layout.attention_popup_filter_group_table_cell, tableRow, false);
			cell.setText(item.label);
			cell.setTag(item);
			cell.setOnClickListener(cellClickListener);
			tableRow.addView(cell);
			cellViews.add(cell);
		}
		// fill the last row with invisible cells
		while (index % columns != 0) {
			View v = inflater.inflate(R.layout.attention_popup_filter_group_table_cell, tableRow, false);
			v.setVisibility(View.INVISIBLE);
			tableRow.addView(v);
			index++;
		}
	}

	private void refreshSelection() {
		if (cellViews != null) {
			for (TextView textView : cellViews) {
				FilterItem item = (FilterItem) textView.getTag();
				// A cell is selected only when its item's key is in the set; a null set clears
				// every cell.
				textView.setSelected(selectedKeys != null && selectedKeys.contains(item.key));
			}
		}
	}

	private View.OnClickListener cellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (itemListener != null) {
				itemListener.onFilterItemClick((FilterItem) v.getTag());
			}
		}
	};
}
