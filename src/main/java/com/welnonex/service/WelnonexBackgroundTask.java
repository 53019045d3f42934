package com.welnonex.service;

import com.welnonex.logic.infrastructure.Logger;

/**
 * A named background thread. It runs the given Runnable, or doRun() in a subclass, and logs what
 * escapes it.
 */
public class WelnonexBackgroundTask extends Thread {

	private Runnable _runnable;

	public WelnonexBackgroundTask() {
		super();
	}

	public WelnonexBackgroundTask(Runnable runnable, String name) {
		super(name);
		_runnable = runnable;
	}

	/**
	 * For a task a screen runs for the service; the service may be null while the screen is not
	 * bound yet.
	 */
	public WelnonexBackgroundTask(Runnable runnable, WelnonexService welnonexService, String name) {
		this(runnable, name);
	}

	@Override
	public final void run() {
		try {
			doRun();
		} catch (Exception e) {
			Logger.catchAll(e);
		}
	}

	protected void doRun() {
		if (_runnable != null) {
			_runnable.run();
		}
	}
}
