package com.welnonex.ui.infrastructure;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.WelnonexService;
import com.welnonex.ui.dialogs.ErrorDialogs;

/**
 * Base of the app's screens: binds WelnonexService and calls onServiceReady once it is bound,
 * and shows the common dialogs.
 */
public class BaseSherlockActivity extends SherlockActivity {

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
		if (isBoundToWelnonexService()) {
			beforeServiceDetached();
		}
		_connection.disconnect();
		super.onDestroy();
	}

	protected void connectToService() {
		_connection.connect();
	}

	/**
	 * Called on the main thread once the service is bound.
	 */
	protected void onServiceReady() {
	}

	/**
	 * Called on the main thread while the service is still bound, before the screen lets it go.
	 */
	protected void beforeServiceDetached() {
	}

	public WelnonexService getWelnonexService() {
		return _connection.getService();
	}

	public boolean isBoundToWelnonexService() {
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

	/**
	 * Tells the user what to do before going on.
	 */
	public void showErrorMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void showDialog(String message, String title, DialogInterface.OnClickListener onClickListener) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, onClickListener).show();
	}

	/**
	 * Whether the text has the form of an e-mail address.
	 */
	public boolean isMailValid(String mail) {
		return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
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
		return (now - _startTime) / 1000;
	}

	protected void logLifeCycle(String event) {
		Logger.log(Logger.LogLevel.DEBUG, getClass().getSimpleName() + " " + event);
	}
}
