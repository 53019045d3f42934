package com.welnonex.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonex.library.R;

/**
 * One tab of a TabControl: its title and the divider after it; a click selects it in the control.
 */
public class Tab extends LinearLayout {

	private final TextView _titleTextView;
	private final View _divider;

	public Tab(final TabControl tabControl, Context context, String title, final int position) {
		super(context);
		// Every tab fills the control's height, whether or not its divider shows.
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		LayoutInflater.from(context).inflate(R.layout.tab_control_tab_layout, this, true);
		_titleTextView = (TextView) findViewById(R.id.tab_title_text_view);
		_divider = findViewById(R.id.tab_divider);
		_titleTextView.setText(title);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabControl.tabClicked(position);
			}
		});
	}

	/**
	 * The last tab has no divider after it.
	 */
	public void setLast(boolean last) {
		_divider.setVisibility(last ? View.GONE : View.VISIBLE);
	}

	public int getTextWidth() {
		_titleTextView.measure(0, 0);
		return _titleTextView.getMeasuredWidth();
	}

	public void setTextWidth(int width) {
		_titleTextView.setWidth(width);
	}

	public int getTabWidth() {
		measure(0, 0);
		return getMeasuredWidth();
	}

	public int getTabLeftCorner() {
		return getLeft();
	}
}
