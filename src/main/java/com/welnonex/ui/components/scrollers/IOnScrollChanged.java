/*
 * Receives the new horizontal scroll position each time it changes.
 */
package com.welnonex.ui.components.scrollers;

public interface IOnScrollChanged {
	void onScrollChanged(int horisontalPosition);
}
