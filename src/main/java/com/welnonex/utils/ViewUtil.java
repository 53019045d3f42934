package com.welnonex.utils;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtil {

	/**
	 * Runs the runnable once, right after the view is next laid out.
	 */
	public static void whatToRunJustAfterViewIsDrawn(final View view, final Runnable runnable) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				runnable.run();
			}
		});
	}
}
