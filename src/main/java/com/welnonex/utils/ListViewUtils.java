/*
 * Puts a centred text view in place of an empty list as its empty view and can take that view away
 * again. setEmptyView adds the new view to the list's parent, so the list must already sit in a
 * ViewGroup.
 */
package com.welnonex.utils;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

/**
 * Shows a text in place of a list that has no rows.
 */
public class ListViewUtils {

	public static void setEmptyView(AbsListView listView, String text) {
		// Only a TextView empty view is reused, so calling this again changes the text of the same
		// view instead of adding another.
		TextView emptyView = listView.getEmptyView() instanceof TextView ? (TextView) listView.getEmptyView() : null;
		if (emptyView == null) {
			emptyView = new TextView(listView.getContext());
			emptyView.setGravity(Gravity.CENTER);
			((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			listView.setEmptyView(emptyView);
		}
		emptyView.setText(text);
	}

	public static void removeEmptyView(AbsListView listView) {
		if (listView.getEmptyView() != null) {
			((ViewGroup) listView.getEmptyView().getParent()).removeView(listView.getEmptyView());
			listView.setEmptyView(null);
		}
	}
}
