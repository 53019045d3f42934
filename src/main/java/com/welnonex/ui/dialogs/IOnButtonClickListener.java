/*
 * A single callback with no arguments and no result, which implementers supply for a caller to
 * invoke.
 */
package com.welnonex.ui.dialogs;

public interface IOnButtonClickListener {
	void onButtonClick();
}
