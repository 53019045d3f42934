/*
 * Receives the position of the list item that was clicked.
 */
package com.welnonex.ui.components.scrollers;

public interface IOnListItemClickListener {
	void onClick(int position);
}
