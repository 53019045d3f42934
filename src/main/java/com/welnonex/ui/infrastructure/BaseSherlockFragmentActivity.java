/*
 * Base for fragment screens that use WelnonexService. onCreate creates the connection, but binding
 * starts only when a subclass calls connectToService. Once the service is bound, onServiceReady
 * runs; until then getWelnonexService returns null. onDestroy unbinds. The class also shows error
 * and message dialogs, sets action bar backgrounds and reports the screen's age in seconds.
 */
package com.welnonex.ui.infrastructure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.WelnonexService;
import com.welnonex.ui.dialogs.ErrorDialogs;

/**
 * Base of the app's screens with fragments: binds WelnonexService and calls onServiceReady once it is bound,
 * and shows the common dialogs.
 */
public class BaseSherlockFragmentActivity extends SherlockFragmentActivity {

	protected ProgressDialog _progressDialog;
	private WelnonexServiceConnection _connection;
	private long _startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_startTime = System.currentTimeMillis();
		_connection = new WelnonexServiceConnection(this, new Runnable() {
			@Override
			public void run() {
				onServiceReady();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unbinds and clears the service, so getWelnonexService returns null afterwards.
		_connection.disconnect();
		super.onDestroy();
	}

	/**
	 * Must be called after onCreate, because the connection is created there.
	 */
	protected void connectToService() {
		_connection.connect();
	}

	/**
	 * Called on the main thread once the service is bound.
	 */
	protected void onServiceReady() {
	}

	public WelnonexService getWelnonexService() {
		return _connection.getService();
	}

	public boolean isBoundToWelnonexService() {
		// False before binding completes, and again after the service disconnects or the screen is
		// destroyed.
		return _connection.getService() != null;
	}

	public boolean isNetworkAvailable() {
		return _connection.isNetworkAvailable();
	}

	public void showInternetConnectionError() {
		ErrorDialogs.showInternetConnectionError(this);
	}

	public void showDefaultErrorDialog() {
		ErrorDialogs.showUnknownError(this);
	}

	public void showDialog(String message, String title, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, onClickListener).show();
	}

	protected void setActionBarBackground() {
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
	}

	protected void setActionBarBackgroundTransparent() {
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Seconds from this screen's creation to the given time.
	 */
	protected long getDuration(long now) {
		// Whole seconds, truncated: 2999 ms after creation gives 2.
		return (now - _startTime) / 1000;
	}

	protected void logLifeCycle(String event) {
		// Logs at debug level, with the concrete subclass's simple name followed by the event.
		Logger.log(Logger.LogLevel.DEBUG, getClass().getSimpleName() + " " + event);
	}
}
