/*
 * Checks user problem reports and the logger's handling of its own failures. A report chosen from
 * the menu reaches the stub server as a zip of the log files, then leaves the report queue along
 * with its zip. A log file that cannot be written must not echo its failure into the in-app log
 * queue.
 */
package com.welnonex.logic.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.welnonex.AppHost;
import com.welnonex.db.ReportsRepository;
import com.welnonex.filesystem.FileProvider;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserReportControllerTest {

	@Test
	public void aReportReachesTheServerAsAZipOfTheLogsAndLeavesTheQueue() throws Exception {
		StubServer server = AppHost.startServer("stubs/seed.json");
		try {
			Activity home = AppHost.launchHome();

			shadowOf(home).clickMenuItem(R.id.menu_report_problem);
			assertTrue(AppHost.waitFor(() -> server.feedbackZips().size() == 1));

			Map<String, String> entries = new HashMap<String, String>();
			// Reads every entry of the received zip into a map of name to UTF-8 text.
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.feedbackZips().get(0)))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			// The logs hold a server call, and the temporary log holds a device header with the
			// user's ID.
			assertTrue(entries.get("logs.txt").contains("ring/getLOR"));
			assertTrue(entries.get("logstmp.txt").contains("Device Logs"));
			assertTrue(entries.get("logstmp.txt").contains("User ID: u1"));

			Context context = RuntimeEnvironment.getApplication();
			// Once sent, the zip leaves the files folder and the report queue reads as null.
			assertTrue(AppHost.waitFor(() -> !context.getFileStreamPath("report1.zip").exists()));
			assertNull(new ReportsRepository(context).getReportJobs());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aLogFileThatCantBeWrittenLogsItsFailureOnlyToLogcat() throws Exception {
		File logFile = FileProvider.getLogFile(RuntimeEnvironment.getApplication());
		logFile.delete();
		// A folder at the log file's path makes writing to that path fail.
		assertTrue(logFile.mkdirs());
		Logger.d("Test", "a line for a log file that is a folder");
		// Waits before reading the queue, so a failure line written late would still be seen.
		Thread.sleep(500);
		for (String line : Logger.getLogQueue()) {
			assertFalse(line, line.contains("to log file"));
		}
	}
}
