/*
 * Callback told that a step has ended, and whether it succeeded.
 */
package com.welnonex.utils;

public interface WhenDoneListener {
	void whenDone(boolean success);
}
