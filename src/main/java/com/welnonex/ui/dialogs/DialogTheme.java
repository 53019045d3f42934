package com.welnonex.ui.dialogs;

/**
 * The look of the app's dialogs: light text on dark, or dark text on light.
 */
public enum DialogTheme {
	DARK, LIGHT
}
