/*
 * Holds one screen's binding to WelnonexService. connect asks Android to bind, creating the
 * service if needed. onServiceConnected stores the service from its local binder and runs the
 * screen's callback, and disconnect unbinds and forgets it. The class also reports whether a
 * network is connected.
 */
package com.welnonex.ui.infrastructure;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.welnonex.service.WelnonexService;

/**
 * A screen's binding to WelnonexService; runs the screen's onServiceReady once bound.
 */
class WelnonexServiceConnection implements ServiceConnection {

	private final Context _context;
	private final Runnable _onServiceReady;
	private WelnonexService _welnonexService;
	private boolean _bindRequested;

	WelnonexServiceConnection(Context context, Runnable onServiceReady) {
		_context = context;
		_onServiceReady = onServiceReady;
	}

	void connect() {
		// bindService's result is kept, so disconnect unbinds only when a bind was accepted.
		_bindRequested = _context.bindService(new Intent(_context, WelnonexService.class), this, Context.BIND_AUTO_CREATE);
	}

	void disconnect() {
		// Calling unbindService without an accepted bind throws IllegalArgumentException.
		if (_bindRequested) {
			_context.unbindService(this);
			_bindRequested = false;
		}
		_welnonexService = null;
	}

	WelnonexService getService() {
		return _welnonexService;
	}

	boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast assumes the service's own local binder, as for a service in the same process.
		_welnonexService = ((WelnonexService.LocalBinder) binder).getService();
		_onServiceReady.run();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		_welnonexService = null;
	}
}
