/*
 * A dialog with no title that lists string choices under a header as single-choice rows. The
 * constructor builds everything: the header, a list whose adapter may put an icon beside each row,
 * the checked row, and a click handler. That handler closes the dialog before it passes the click
 * to the caller's listener. Cancelling the dialog goes to the cancel listener instead.
 */
package com.welnonex.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnonex.library.R;

/**
 * A dialog that lists choices under a header; a tap on one closes it and tells the listener.
 * The given index starts checked (-1 for none); icons, when given, go before each choice.
 */
public class Spinner extends Dialog {

	public Spinner(Context context, String header, String[] items, final int[] icons, int selectedIndex,
			final AdapterView.OnItemClickListener onItemClickListener, DialogInterface.OnCancelListener onCancelListener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.spinner_layout);
		setOnCancelListener(onCancelListener);

		((TextView) findViewById(R.id.spinner_header_text_view)).setText(header);

		ListView listView = (ListView) findViewById(R.id.spinner_list_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				if (icons != null) {
					// The icons array is read by row position, so it needs an entry for every
					// item. Each entry is a drawable resource id, drawn left of the text.
					row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
				}
				return row;
			}
		});
		// A negative index leaves no row checked.
		if (selectedIndex >= 0) {
			listView.setItemChecked(selectedIndex, true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before the caller's listener runs, so it is already
				// closing by then.
				dismiss();
				onItemClickListener.onItemClick(parent, view, position, id);
			}
		});
	}
}
