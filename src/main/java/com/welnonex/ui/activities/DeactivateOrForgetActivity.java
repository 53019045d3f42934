/*
 * Picks its mode from the intent in onCreate, which sets the title, message and button text and
 * hides Cancel in forced mode. confirm then branches. Forced mode clears the data at once. The
 * other two modes call DeactivationController with the mode as given, under a progress dialog that
 * the listener or the IOException path dismisses. Success ends in clearAndRestart, which replaces
 * the whole task with a fresh home screen.
 */
package com.welnonex.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.library.R;
import com.welnonex.logic.controllers.DeactivationController;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import java.io.IOException;

/**
 * Deactivates the user or makes the server forget this device, then clears the device's data and
 * starts the app afresh. The home screen's menu opens it to deactivate or forget; a sync whose
 * answer says the user is deactivated opens it forced: the server has let go already, so only the
 * device's data is cleared.
 */
public class DeactivateOrForgetActivity extends BaseSherlockActivity {

	/**
	 * Intent extra that holds one of the three mode values below; if the extra is absent, the mode
	 * is DEACTIVATE.
	 */
	public static final String DEACTIVATE_OR_FORGET_KEY = "deactivate_or_forget_key";
	public static final int DEACTIVATE = 1;
	public static final int FORGET_DEVICE = 2;
	public static final int FORCED_DEACTIVATION = 3;

	private int _mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deactivate_or_forget_layout);
		_mode = getIntent().getIntExtra(DEACTIVATE_OR_FORGET_KEY, DEACTIVATE);

		// The deactivate texts are the default, and the two other modes overwrite all three ids,
		// so any other mode value shows as a deactivation.
		int title = R.string.deactivate_title, message = R.string.deactivate_msg, button = R.string.deactivate_button;
		if (_mode == FORGET_DEVICE) {
			title = R.string.forget_device_title;
			message = R.string.forget_device_msg;
			button = R.string.forget_device_button;
		} else if (_mode == FORCED_DEACTIVATION) {
			title = R.string.forced_deactivation_title;
			message = R.string.forced_deactivation_msg;
			button = R.string.ok;
			// Forced mode offers no way back, so only the OK button stays.
			findViewById(R.id.deactivate_or_forget_cancel_button).setVisibility(View.GONE);
		}
		getSupportActionBar().setTitle(title);
		((TextView) findViewById(R.id.deactivate_or_forget_message_text_view)).setText(message);
		Button confirmButton = (Button) findViewById(R.id.deactivate_or_forget_confirm_button);
		confirmButton.setText(button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		findViewById(R.id.deactivate_or_forget_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		connectToService();
	}

	@Override
	protected void onDestroy() {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private void confirm() {
		// Without the service there is neither the user nor clearLocalData, so a tap does nothing
		// until binding is done.
		if (!isBoundToWelnonexService()) {
			return;
		}
		// Forced mode needs no server call, so it skips the network check too.
		if (_mode == FORCED_DEACTIVATION) {
			clearAndRestart();
			return;
		}
		if (!isNetworkAvailable()) {
			showInternetConnectionError();
			return;
		}
		_progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
		try {
			// The mode goes to the controller as it is, so one call serves both deactivate and
			// forget; the answer comes to _deactivationListener.
			new DeactivationController().deactivate(_mode, this, getWelnonexService().getAppUser(), _deactivationListener);
		} catch (IOException e) {
			Logger.e(e, "Failed to send the deactivation");
			_progressDialog.dismiss();
			showDefaultErrorDialog();
		}
	}

	/**
	 * Clears the device's data and opens the home screen as a new start, which signs in again.
	 */
	private void clearAndRestart() {
		getWelnonexService().clearLocalData();
		Intent intent = new Intent(this, LorActivity.class);
		// NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return to
		// screens that show the cleared data.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * These callbacks come on a background thread, so each one moves to the UI thread before it
	 * touches the dialog.
	 */
	private final IOnDataObjectReady _deactivationListener = new IOnDataObjectReady() {
		@Override
		public void onDataObjectReady(Pojo dataObject) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_progressDialog.dismiss();
					clearAndRestart();
				}
			});
		}

		@Override
		public void onErrorResponse(ErrorData errorData) {
			Logger.e(errorData);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_progressDialog.dismiss();
					showDefaultErrorDialog();
				}
			});
		}
	};
}
