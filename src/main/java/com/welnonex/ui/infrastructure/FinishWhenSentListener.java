package com.welnonex.ui.infrastructure;

import android.app.ProgressDialog;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.library.R;
import com.welnonex.service.callbacks.IOnDataObjectReady;

/**
 * Shows a progress dialog while a change goes to the server; the screen closes once the server
 * has it, and shows the error otherwise.
 */
public class FinishWhenSentListener extends IOnDataObjectReady {

	private final BaseSherlockActivity _activity;
	private final ProgressDialog _progressDialog;

	public FinishWhenSentListener(BaseSherlockActivity activity) {
		_activity = activity;
		_progressDialog = ProgressDialog.show(activity, activity.getString(R.string.saving),
				activity.getString(R.string.please_wait), true);
	}

	@Override
	public void onDataObjectReady(Pojo dataObject) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_progressDialog.dismiss();
				_activity.finish();
			}
		});
	}

	@Override
	public void onErrorResponse(ErrorData errorData) {
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				_progressDialog.dismiss();
				if (!_activity.isNetworkAvailable()) {
					_activity.showInternetConnectionError();
				} else {
					_activity.showDefaultErrorDialog();
				}
			}
		});
	}
}
