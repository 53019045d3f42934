/*
 * Builds one check-box row that turns caller ID on or off for a ring, and keeps the shared
 * RingInfo in step with it. A change is written to the RingInfo at once, then sent to the server
 * through the activity's service. On success nothing more happens. On an error, work moves to the
 * main thread, where the RingInfo and the box are set back and an error dialog is shown.
 */
package com.welnonex.ui.components.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.library.R;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.infrastructure.BaseSherlockFragmentActivity;

/**
 * A ring's own settings: whether its contacts are named on incoming calls and messages (caller
 * ID). A change goes to the server at once; when it fails, the row shows the old value again.
 */
public class RingSettingsEditor {

	private final BaseSherlockFragmentActivity _activity;
	private final RingInfo _ringInfo;

	public RingSettingsEditor(BaseSherlockFragmentActivity activity, RingInfo ringInfo) {
		_activity = activity;
		_ringInfo = ringInfo;
	}

	/**
	 * Adds the rows to the root's settings_container.
	 */
	public void createSettings(ViewGroup root) {
		LinearLayout settingsContainer = (LinearLayout) root.findViewById(R.id.settings_container);
		// Inflated with attachToRoot false, so the row is set up fully before it is added at the
		// end.
		View row = LayoutInflater.from(_activity).inflate(R.layout.ring_settings_check_item, settingsContainer, false);
		final CheckBox callerIdCheckBox = (CheckBox) row.findViewById(R.id.ring_settings_check_box);
		callerIdCheckBox.setText(R.string.ring_settings_caller_id);
		callerIdCheckBox.setChecked(_ringInfo.generatecallerid);
		callerIdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// Kept so the same listener can be put back after the rollback below.
				final CompoundButton.OnCheckedChangeListener listener = this;
				// The local value changes before the server answers and is undone only on error.
				_ringInfo.generatecallerid = isChecked;
				_activity.getWelnonexService().sendUpdateRingSettingsRequest(_ringInfo.id, isChecked, new IOnDataObjectReady() {
					@Override
					public void onDataObjectReady(Pojo dataObject) {
					}

					@Override
					public void onErrorResponse(final ErrorData errorData) {
						_activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_ringInfo.generatecallerid = !isChecked;
								// The listener is removed while the box is reset. Otherwise
								// setChecked would fire it again and send a second request.
								callerIdCheckBox.setOnCheckedChangeListener(null);
								callerIdCheckBox.setChecked(!isChecked);
								callerIdCheckBox.setOnCheckedChangeListener(listener);
								// Connection errors get their own dialog; any other error shows
								// the generic one.
								if (errorData.isConnectionError()) {
									_activity.showInternetConnectionError();
								} else {
									_activity.showDefaultErrorDialog();
								}
							}
						});
					}
				});
			}
		});
		settingsContainer.addView(row);
	}
}
