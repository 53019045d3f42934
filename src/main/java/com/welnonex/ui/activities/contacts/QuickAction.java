/*
 * Shows a caller-supplied view in a popup placed just above or below an anchor view, on whichever
 * side has more screen room. setPopupContent wraps the content in a vertical LinearLayout that
 * becomes the popup's content view, so it must be called before show(). show() measures that
 * wrapper, picks horizontal and vertical screen coordinates from the anchor's on-screen rectangle
 * and the display size, chooses an enter/exit animation, and opens the window. The instance is its
 * own dismiss listener: it clears isShow and forwards to the caller's listener unless the popup
 * was closed through dismissAsAction().
 */
package com.welnonex.ui.activities.contacts;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welnonex.library.R;

/**
 * Popup window that shows custom content positioned relative to an anchor
 * view.
 * 
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {

	/**
	 * Vertical LinearLayout built by setPopupContent around the caller's view; show() dereferences
	 * it, so content must be set first.
	 */
	private View mRootView;
	private QuickAction.OnDismissListener mDismissListener;
	/**
	 * The caller's own view; show() caps its layout height when the popup would not fit on the
	 * chosen side.
	 */
	private View mContentContainer;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private final LayoutInflater mInflater;
	/**
	 * Reset to false by each show() and set by dismissAsAction(); onDismiss() skips the caller's
	 * listener when it is true.
	 */
	private boolean mDidAction;
	private boolean isShow;

	/**
	 * Zero means not measured yet; the first show() stores the measured width and every later
	 * show() reuses it.
	 */
	private int rootWidth = 0;

	public enum PopupAnimation {
		ANIM_GROW_FROM_LEFT,
		ANIM_GROW_FROM_RIGHT,
		ANIM_GROW_FROM_CENTER,
		ANIM_REFLECT,
		ANIM_AUTO
	}

	private PopupAnimation mAnimStyle = PopupAnimation.ANIM_AUTO;

	/**
	 * Constructor.
	 * 
	 * @param context Context
	 */
	public QuickAction(Context context) {
		super(context);

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every dismissal clears isShow, also with no listener set.
		setOnDismissListener(this);
		
	}

	public void setPopupContent(int resId) {
		setPopupContent(mInflater.inflate(resId, null));
	}

	/**
	 * Each call builds a new wrapper and replaces the window's content, so earlier wrappers are
	 * dropped.
	 */
	public void setPopupContent(View view) {
		mRootView = new LinearLayout(mContext);
		((LinearLayout) mRootView).setOrientation(LinearLayout.VERTICAL);

		((LinearLayout) mRootView).addView(view);
		mContentContainer = view;
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(mRootView);
	}

	public ImageView getArrowDown() {
		return mArrowDown;
	}

	public ImageView getArrowUp() {
		return mArrowUp;
	}

	public View getRootView() {
		return mRootView;
	}

	public void setAnimStyle(PopupAnimation mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or
	 * bottom of anchor view.
	 * 
	 */
	public void show(View anchor) {
		preShow();

		mDidAction = false;
		isShow = true;
		
		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Anchor bounds in screen coordinates, the same space the x and y offsets for
		// showAtLocation are computed in.
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight = mRootView.getMeasuredHeight();

		
		if(rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}
		DisplayMetrics dm = new DisplayMetrics();

		mWindowManager.getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;

		int screenHeight = dm.heightPixels;

		int xPos;

		int arrowPos;

		int yPos;

		// Popup would run past the right edge: right-align it with the anchor, clamped at 0. E.g.
		// screen 480, anchor left 400 width 60, rootWidth 200: 600 > 480, so xPos = 400 - 140 =
		// 260 and both right edges sit at 460.
		if (anchorRect.left + rootWidth > screenWidth) {

			xPos = anchorRect.left - (rootWidth - anchor.getWidth());

			xPos = (xPos < 0) ? 0 : xPos;
			
			arrowPos = anchorRect.centerX() - xPos;

		} else {
			
			// Anchor wider than the popup: centre on it, e.g. anchor 0..300, rootWidth 200 gives
			// xPos = 150 - 100 = 50; otherwise the popup goes to the screen's left edge.
			if (anchor.getWidth() > rootWidth) {
				
				xPos = anchorRect.centerX() - (rootWidth / 2);

			} else {
				
				xPos = 0;
			}

			arrowPos = anchorRect.centerX() - xPos;
		}
		
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// Above only when there is strictly more room above; a tie places it below.
		boolean onTop = (dyTop > dyBottom) ? true : false;
		
		if (onTop) {
			// Too tall for the room above: the popup is pinned at y 15 and the content height is
			// cut to the space above minus the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = mContentContainer.getLayoutParams();
				l.height = dyTop - anchor.getHeight();

			} else {
				yPos = anchorRect.top - rootHeight;
			}

		} else {
			// Below the anchor, the content height is cut to the remaining screen height when it
			// would overflow.
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mContentContainer.getLayoutParams();
				l.height = dyBottom;
			}
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {

		// ANIM_AUTO uses the same styles as ANIM_GROW_FROM_RIGHT; each case picks the pop-up or
		// pop-down variant from onTop.
		switch (mAnimStyle) {
			
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left: R.style.Animations_PopDownMenu_Left);
			break;
			
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right: R.style.Animations_PopDownMenu_Right);
			break;
			
		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center: R.style.Animations_PopDownMenu_Center);
			break;
			
		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right: R.style.Animations_PopDownMenu_Right);
			break;
		}
	}

	/**
	 * Set listener for window dismissed. This listener will only be fired if
	 * the popup was not dismissed through dismissAsAction().
	 * 
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		isShow = false;
		// Dismissal through dismissAsAction() does not reach the caller's listener.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Flag is set before dismissing so that the onDismiss() callback sees it.
	 */
	public void dismissAsAction() {
		mDidAction = true;
		dismiss();
	}

	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	public boolean isShow() {
		return isShow;
	}
}
