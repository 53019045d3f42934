/*
 * Central logging. Each line gets a caller-derived tag, is kept in a bounded in-memory queue, and
 * is appended to the log file on a background thread. It is also written to logcat: errors always,
 * other levels only while DISPLAY_LOGS is true. Tags and method names are taken from fixed stack
 * depths, so the public entry points must call getTag directly. cleanupLogFileIfRequired deletes
 * the file once it grows past the size limit.
 */
package com.welnonex.logic.infrastructure;

import android.content.Context;
import android.util.Log;

import com.welnonex.WelnonexApplication;
import com.welnonex.communication.ErrorData;
import com.welnonex.filesystem.FileProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class Logger {

	private static final String LOG_FILE_NEW_LINE = "\n";
	/**
	 * Prefixes the calling method's name, as in "onMessage:text".
	 */
	private static final String LOG_MESSAGE_FORMAT_WHEN_APPLICATION_TAG_DOESNT_EXIST = "%s:%s";
	/**
	 * The queue never holds more than this many lines once an add completes; the oldest is dropped
	 * first.
	 */
	private static final int MAX_QUEUE_SIZE = 500;
	private static final boolean QUEUE_ENABLED = true;
	/**
	 * For example, thread 12 logging "loaded" at DEBUG with tag Board gives
	 * "[12](DEBUG)Board:loaded", before the time prefix is added.
	 */
	private static final String QUEUE_MESSAGE = "[%d](%s)%s:%s"; /*
																	 * thread
																	 * id
																	 * (
																	 * log level
																	 * )tag:
																	 * message
																	 */

	public static boolean DISPLAY_LOGS = true;
	/**
	 * 400 * 1000 is 400,000 bytes, the size checked in cleanupLogFileIfRequired.
	 */
	private static long MAX_LOG_FILE_SIZE = (long) (400 * 1000); /*
																 * maximum size
																 * of log file
																 * (in bytes)
																 */

	public static String HOCKEY_APP_APP_ID = "YOUR_HOCKEYAPP_APP_ID"; /* The id of the app on HockeyApp */

	/* Please make sure you are consistent with all your usage of different log levels and handling */
	public enum LogLevel {
		VERBOSE, DEBUG, INFO, WARNING, ERROR;
	}

	/**
	 * Vector synchronizes each single add, remove and copy; the argument is only the initial
	 * capacity.
	 */
	private static final Vector<String> logQueue = new Vector<String>(MAX_QUEUE_SIZE);
	public static String FLURRY_CLIENT_KEY = "YOUR_FLURRY_API_KEY";

	/**
	 * Returns the simple class name of the frame at index 4. For example,
	 * "com.welnonex.board.Board" gives "Board", and a name with no dot is returned whole because
	 * lastIndexOf returns -1. Calling it through an extra helper would shift the frame and give
	 * the wrong class.
	 */
	public static String getTag() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StackTraceElement callingStackTraceElement = trace[4]; /*
																 * index of the
																 * caller's
																 * frame, past
																 * the logging
																 * methods in
																 * between
																 */
		String callingClassName = callingStackTraceElement.getClassName();
		return callingClassName.substring(callingClassName.lastIndexOf('.') + 1);
	}

	/**
	 * Called from GCMIntentService.onMessage with "x", this logs tag "GCMIntentService" and
	 * message "onMessage:x".
	 */
	public static void log(LogLevel logLevel, String message) {
		String tag = getTag();
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// Index 3 here matches index 4 in getTag, because this method reads the stack itself
		// rather than through an extra call.
		StackTraceElement callingStackTraceElement = trace[3];
		String methodTag = callingStackTraceElement.getMethodName();
		message = String.format(LOG_MESSAGE_FORMAT_WHEN_APPLICATION_TAG_DOESNT_EXIST, methodTag, message);
		log(logLevel, tag, message);
	}

	public static void log(LogLevel logLevel, String tag, String message) {
		// Every level is queued and written to the file; only the logcat output below depends on
		// level and DISPLAY_LOGS.
		addToQueue(logLevel, tag, message);

		switch (logLevel) {
		case ERROR:
			// Errors reach logcat even when DISPLAY_LOGS is false.
			Log.e(tag, message);
			break;
		case WARNING:
			if (DISPLAY_LOGS) {
				Log.w(tag, message);
			}
			break;
		case INFO:
			if (DISPLAY_LOGS) {
				Log.i(tag, message);
			}
			break;
		case DEBUG:
			if (DISPLAY_LOGS) {
				Log.d(tag, message);
			}
			break;
		case VERBOSE:
			if (DISPLAY_LOGS) {
				Log.v(tag, message);
			}
			break;
		}
	}

	public static void e(ErrorData errorData) {
		// With the empty message, the line starts with " - Welnonex service error".
		Logger.e("", errorData);

	}

	public static void e(String message, ErrorData errorData) {
		String tag = getTag();
		// With message "Sync", error code 7, a connection error and error message "timeout", this
		// gives "Sync - Welnonex service error (7) connection error: timeout".
		String errorLog = message + " - Welnonex service error (" + errorData.getErrorCode() + ")";
		if (errorData.isConnectionError()) {
			errorLog += " connection error";
		}
		errorLog += ": " + errorData.getMessage();
		addToQueue(LogLevel.ERROR, tag, errorLog);
		Log.e(tag, errorLog);
	}

	/**
	 * A null exception logs the message alone. Otherwise the exception message and the full stack
	 * trace are appended.
	 */
	public static void e(Exception e, String message) {
		String tag = getTag();
		if (e != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			message = message + ": " + e.getMessage() + ": " + stacktrace;
		}
		addToQueue(LogLevel.ERROR, tag, message);
		Log.e(tag, message);
	}

	/**
	 * Uses the caller's tag as given, with no stack walk; catchAll(Exception) passes its own tag
	 * here.
	 */
	public static void e(String tag, Exception e, String message) {
		if (e != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			message = message + ": " + e.getMessage() + ": " + stacktrace;
		}
		addToQueue(LogLevel.ERROR, tag, message);
		Log.e(tag, message);
	}

	public static void w(Exception e, String message) {
		String tag = getTag();
		if (e != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stacktrace = sw.toString();
			message = message + ": " + e.getMessage() + ": " + stacktrace;
		}
		addToQueue(LogLevel.WARNING, tag, message);
		if (DISPLAY_LOGS) {
			Log.w(getTag(), message);
		}
	}

	public static void d(String tag, String message) {
		addToQueue(LogLevel.DEBUG, tag, message);
		if (DISPLAY_LOGS) {
			Log.d(tag, message);
		}
	}

	/**
	 * For example, message "count" and value 3 give "count: 3".
	 */
	public static void d(String tag, String message, int value) {
		addToQueue(LogLevel.DEBUG, tag, message + ": " + value);
		if (DISPLAY_LOGS) {
			Log.d(tag, message + ": " + value);
		}
	}

	public static void addToQueue(LogLevel logLevel, String message) {
		addToQueue(logLevel, getTag(), message);
	}

	/*
	 * This method adds a log to the queue and to the log file,
	 * then threads will be able to access it when logs are sent
	 * with need
	 */
	public static void addToQueue(LogLevel logLevel, String tag, String message) {
		// Tags the line with the calling thread's id and the level before the timestamp is added.
		message = String.format(QUEUE_MESSAGE, Thread.currentThread().getId(), logLevel, tag, message);
		addToQueue(message);
	}

	public static void addToQueue(String message) {
		// The timestamp goes first, so queue entries and file lines start with the time.
		message = Time.getLogFormattedTime() + " " + message;

		logQueue.add(message);

		// A single removal is enough, because each add grows the queue by one line only.
		if (logQueue.size() > MAX_QUEUE_SIZE) {
			/*
			 * Queue Size is currently MAX_QUEUE_SIZE - Time to clean it up.
			 * Remove first element
			 */
			logQueue.remove(0);
		}

		writeLogLineToFile(message);
	}

	public static ArrayList<String> getLogQueue() {
		// Returns a copy, so callers can iterate while other threads keep logging.
		return new ArrayList<String>(logQueue);
	}

	public static void catchAll(Exception e) {
		// Includes the full stack trace.
		Logger.e(getTag(), e, "*** UNEXPECTED CATACH ALL ***");
	}

	public static void catchAll(Throwable e) {
		// Only the throwable's message is logged, without a stack trace.
		Logger.log(LogLevel.ERROR, getTag(), "*** UNEXPECTED CATACH ALL *** " + e.getMessage());
	}

	private static void writeLogLineToFile(final String line) {
		final Context context = WelnonexApplication.getApplication();
		// Each line is appended on its own new thread, so callers never wait on file I/O, and the
		// file order of lines logged close together is not fixed.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean success = FileProvider.appendToFile(context, line + LOG_FILE_NEW_LINE, FileProvider.LOGCAT_FILE_NAME);
					// A failure goes to logcat only, as logging it here would write to the file again.
					if (!(success)) {
						Log.i("Logger", "Failed to add log line (" + line + ") to log file");
					}
				} catch (Exception e) {
					Log.e("Logger", "Error writting to log file", e);
				}

			}
		}, "WriteLineToLog").start();
	}

	/*
	 * This method checks the size of the log file and removes it if it got too
	 * large.
	 */
	public static void cleanupLogFileIfRequired() {
		Context context = WelnonexApplication.getApplication();
		// The whole file is deleted rather than trimmed, and a marker line then starts the new
		// file.
		long fileSize = FileProvider.getLogFile(context).length();
		if (fileSize > MAX_LOG_FILE_SIZE) {
			FileProvider.removeFilesFromFilesystem(context, new String[] { FileProvider.LOGCAT_FILE_NAME });
			writeLogLineToFile("---------- OLD LOG FILE REMOVED @ " + new Date().toString() + " ----------");
		}

	}

	public static String stackTraceAsString(StackTraceElement[] stackTrace) {
		// Each element is preceded by a newline, so a non-empty result starts with "\n" and an
		// empty array gives "".
		StringBuffer out = new StringBuffer();
		for (StackTraceElement ste : stackTrace) {
			out.append("\n" + ste.toString());
		}

		return out.toString();
	}

}
