package com.welnonex.ui.components.settings;

import android.app.Activity;
import android.view.ViewGroup;

import com.welnonex.board.Board;

/**
 * A board's settings rows. Only builds outside ContactBox make one; in this app a ring's board has
 * no settings, so there are no rows yet.
 */
public class BoardSettingsEditor {

	public BoardSettingsEditor(Activity activity, Board board, boolean editable) {
	}

	public void createSettings(ViewGroup root) {
	}

	public void updateSettingsOnScreen() {
	}
}
