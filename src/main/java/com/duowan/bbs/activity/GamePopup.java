/*
 * Shows a drop-down grid of games, at most three per row, where each cell shows the game's icon
 * and name plus a sign-status mark when the game is flagged signed. Cell widths come from the
 * screen width so a row spans it exactly, and blank padding cells complete the last row and
 * dismiss the popup when tapped. Selection is tracked by id: each real cell's selection overlay is
 * tagged with its Game and kept in cellViews, and refreshSelection shows only the overlay whose
 * game id equals selectedId. Tapping a real cell reports its game to the listener; that click
 * itself does not dismiss.
 */
package com.duowan.bbs.activity;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.duowan.bbs.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class GamePopup {
	private final Context context;
	private final ArrayList<Game> games;
	private final OnGameSelectListener listener;
	private final PopupWindow.OnDismissListener dismissListener;

	private PopupWindow popupWindow;
	/**
	 * Id of the highlighted game; an id that matches no game leaves every overlay hidden.
	 */
	private int selectedId;
	private ArrayList<View> cellViews;

	public static class Game {
		public final int id;
		public final String name, iconUrl;
		public final boolean signed;

		public Game(int id, String name, String iconUrl, boolean signed) {
			this.id = id;
			this.name = name;
			this.iconUrl = iconUrl;
			this.signed = signed;
		}
	}

	public static interface OnGameSelectListener {
		void onGameSelected(Game game);
	}

	public GamePopup(Context context, ArrayList<Game> games, int selectedId, OnGameSelectListener listener, PopupWindow.OnDismissListener dismissListener) {
		this.context = context;
		this.games = games;
		this.selectedId = selectedId;
		this.listener = listener;
		this.dismissListener = dismissListener;
	}

	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
		refreshSelection();
	}

	public void show(View anchorView) {
		dismiss();
		// A null or empty list shows nothing, and also avoids a zero column count in the width and
		// modulo math below.
		if (games == null || games.size() == 0) return;

		LayoutInflater inflater = LayoutInflater.from(context);
		View popupView = inflater.inflate(R.layout.attention_popup_game, null, false);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		TableLayout table = (TableLayout) popupView.findViewById(R.id.attention_popup_game_table);
		TableRow tableRow = null;

		// split the screen width evenly over up to three columns, the last one takes the remainder
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Example: 1000 px with 7 games gives columnCount 3 and widths 333, 333 and 1000 - 333*2 =
		// 334, so the rounding remainder goes to the last column. With 2 games the widths are 500
		// and 500; with 1 game the loop is skipped and that cell takes the full 1000.
		int columnCount = Math.min(games.size(), 3);
		int[] cellWidths = new int[3];
		for (int i = 0; i < columnCount - 1; i++) cellWidths[i] = screenWidth / columnCount;
		cellWidths[columnCount - 1] = screenWidth - cellWidths[0] * (columnCount - 1);
		cellViews = new ArrayList<>();
		int index = 0;
		for (Game game : games) {
			int cellIndex = index % columnCount;
			index++;
			if (cellIndex == 0) {
				tableRow = new TableRow(context);
				table.addView(tableRow);
			}
			View cell = inflater.inflate(R.layout.attention_popup_game_table_cell, tableRow, false);
			cell.getLayoutParams().width = cellWidths[cellIndex];
			tableRow.addView(cell);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onGameSelected(game);
				}
			});
			SimpleDraweeView iconView = (SimpleDraweeView) cell.findViewById(R.id.attention_popup_game_table_cell_image);
			View selected = cell.findViewById(R.id.attention_popup_game_table_cell_selected);
			ImageView status = (ImageView) cell.findViewById(R.id.attention_popup_game_table_cell_sign_status);
			TextView textView = (TextView) cell.findViewById(R.id.attention_popup_game_table_cell_title);
			iconView.setImageURI(game.iconUrl == null ? null : Uri.parse(game.iconUrl));
			// The tag goes on the overlay rather than the cell because refreshSelection toggles
			// the overlay's visibility and reads the game from this tag.
			selected.setTag(game);
			status.setVisibility(game.signed ? View.VISIBLE : View.GONE);
			cellViews.add(selected);
			textView.setText(game.name);
		}
		// Pads the final row with cells whose contents are all hidden, e.g. 4 games in 3 columns
		// add 2 blanks; these get no width override, so they keep the width from the cell layout
		// and are not in cellViews.
		while (index % columnCount != 0) {
			View v = inflater.inflate(R.layout.attention_popup_game_table_cell, tableRow, false);
			tableRow.addView(v);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			SimpleDraweeView iconView = (SimpleDraweeView) v.findViewById(R.id.attention_popup_game_table_cell_image);
			View selected = v.findViewById(R.id.attention_popup_game_table_cell_selected);
			ImageView status = (ImageView) v.findViewById(R.id.attention_popup_game_table_cell_sign_status);
			TextView textView = (TextView) v.findViewById(R.id.attention_popup_game_table_cell_title);
			iconView.setVisibility(View.GONE);
			selected.setVisibility(View.GONE);
			status.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
			index++;
		}

		if (popupWindow == null) {
			popupWindow = new PopupWindow(context);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));
			popupWindow.setFocusable(true);
			popupWindow.setOnDismissListener(dismissListener);
		}
		popupWindow.setContentView(popupView);
		popupWindow.showAsDropDown(anchorView);
		// Runs once the overlays exist so the current selectedId is drawn.
		refreshSelection();
	}

	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
	}

	private void refreshSelection() {
		if (cellViews != null) {
			for (View v : cellViews) {
				Game game = (Game) v.getTag();
				v.setVisibility(selectedId == game.id ? View.VISIBLE : View.GONE);
			}
		}
	}
}
