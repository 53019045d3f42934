/*
 * Callback with no arguments, run when a view has been created.
 */
package com.welnonex.ui.components.scrollers;

public interface IOnViewCreatedListener {
	void onCreated();
}
