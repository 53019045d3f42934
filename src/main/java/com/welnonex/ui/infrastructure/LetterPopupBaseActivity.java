package com.welnonex.ui.infrastructure;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnonex.library.R;

/**
 * A screen with a long list that shows, over the list, the first letter of the rows scrolled to.
 */
public class LetterPopupBaseActivity extends BaseSherlockFragmentActivity {

	protected boolean _isFirstScrollEvent = true;
	/** Set once the popup's views exist. */
	protected boolean mReady;
	protected boolean _letterDialogShowing;
	protected char _prevLetter;
	protected View _listPositionContainer;
	protected TextView _letterPopupTextView;
	protected final Handler _letterPopupHandler = new Handler();
	protected final Runnable _letterPopupRemoveWindow = new Runnable() {
		@Override
		public void run() {
			hideLetterView(_listPositionContainer);
		}
	};

	/**
	 * Shows the layout with the letter popup laid over it.
	 */
	protected void setContentViewWithNavigationDrawer(int layoutResId) {
		FrameLayout root = new FrameLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(layoutResId, root, true);
		_listPositionContainer = inflater.inflate(R.layout.letter_popup_layout, root, false);
		_letterPopupTextView = (TextView) _listPositionContainer.findViewById(R.id.letter_popup_text_view);
		root.addView(_listPositionContainer);
		hideLetterView(_listPositionContainer);
		setContentView(root);
		mReady = true;
	}

	protected void showLetterView(View letterView) {
		letterView.setVisibility(View.VISIBLE);
	}

	protected void hideLetterView(View letterView) {
		if (letterView != null) {
			letterView.setVisibility(View.GONE);
		}
		_letterDialogShowing = false;
	}
}
