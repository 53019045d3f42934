package com.welnonex.ui.components.settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.welnonex.board.Board;
import com.welnonex.library.R;

/**
 * The settings rows of one board, put into the settings_container of a settings screen. A
 * change is saved on the server at once; without the right to edit, the rows only show.
 */
public class BoardSettingsEditor {

	private final Activity _activity;
	private final Board _board;
	private final boolean _editable;
	private CheckBox _notificationsCheckBox;

	public BoardSettingsEditor(Activity activity, Board board, boolean editable) {
		_activity = activity;
		_board = board;
		_editable = editable;
	}

	/**
	 * Adds the rows under the root's settings_container.
	 */
	public void createSettings(ViewGroup root) {
		ViewGroup container = (ViewGroup) root.findViewById(R.id.settings_container);
		LayoutInflater.from(_activity).inflate(R.layout.board_settings_layout, container, true);
		_notificationsCheckBox = (CheckBox) container.findViewById(R.id.board_notifications_check_box);
		_notificationsCheckBox.setEnabled(_editable);
		updateSettingsOnScreen();
		_notificationsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked != _board.isNotificationsOn()) {
					_board.setNotificationsOn(isChecked);
				}
			}
		});
	}

	/**
	 * Shows the board's settings as they are now.
	 */
	public void updateSettingsOnScreen() {
		if (_notificationsCheckBox != null) {
			_notificationsCheckBox.setChecked(_board.isNotificationsOn());
		}
	}
}
