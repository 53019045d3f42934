/*
 * Wraps an Android PopupWindow that closes itself on a touch outside it, through a touch
 * interceptor installed at construction. Callers give it a view with setContentView, and
 * subclasses call preShow before showing it. preShow fails if no view was given, then applies
 * transparent, wrap-content, focusable and outside-touchable settings. The window manager is
 * fetched here for subclasses to use.
 */
package com.welnonex.ui.activities.contacts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup window over the screen with its own content view; touching outside closes it.
 */
public class PopupWindows {

	protected Context mContext;
	protected PopupWindow mWindow;
	private View mRootView;
	protected WindowManager mWindowManager;

	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
		mWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside touches reach this handler because preShow sets the window
				// outside-touchable; returning true consumes them, and false lets other touches
				// reach the content.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Readies the window before it is shown; the content view must be set.
	 */
	protected void preShow() {
		if (mRootView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		// Colour 0 is fully transparent, so only the content view itself is visible.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
