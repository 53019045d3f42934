/*
 * A HorizontalScrollView that passes each change of its horizontal scroll offset to one optional
 * listener.
 */
package com.welnonex.ui.components.scrollers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that tells its listener each new horizontal scroll position.
 */
public class WelnonexHorisontalScrollerView extends HorizontalScrollView {

	private IOnScrollChanged _onScrollChangedListener;

	public WelnonexHorisontalScrollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(IOnScrollChanged listener) {
		_onScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (_onScrollChangedListener != null) {
			// Only the new left offset l is passed on. The vertical and old offsets are dropped,
			// and the listener runs after the base class has handled the change.
			_onScrollChangedListener.onScrollChanged(l);
		}
	}
}
