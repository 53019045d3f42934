package com.welnonex.ui.components;

/**
 * Told when the user tries to delete the last item of a list that must keep one.
 */
public interface IOnLastItemDeleteListener {
	void onLastItemDelete();
}
