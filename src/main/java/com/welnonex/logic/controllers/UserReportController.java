package com.welnonex.logic.controllers;

import android.content.Context;

import com.welnonex.communication.ControllerRequestData;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.requests.UserReportRequests;
import com.welnonex.db.ReportsRepository;
import com.welnonex.filesystem.FileProvider;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.user.UserManager;
import com.welnonex.utils.Crasher;
import com.welnonex.utils.FeedbackModes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Problem reports: zips the log file with the collected log, queues the zip in ReportsRepository
 * and uploads it; a report sent leaves the queue with its file.
 */
public class UserReportController extends AsynchController {

	private final Context _context;
	private final UserManager _userManager;
	private final ReportsRepository _reportsRepository;

	public UserReportController(Context context, UserManager userManager) {
		_context = context;
		_userManager = userManager;
		_reportsRepository = new ReportsRepository(context);
	}

	/**
	 * Makes a report of the given mode, queues and sends it; the listener hears the server's
	 * answer. A report that fails to go stays queued for the next start.
	 */
	public void sendReport(FeedbackModes mode, IOnDataObjectReady listener) {
		_callbacks = new ArrayList<IOnDataObjectReady>();
		_callbacks.add(listener);

		List<File> files = new ArrayList<File>();
		File logFile = FileProvider.getLogFile(_context);
		if (logFile.exists()) {
			files.add(logFile);
		}
		File collectedLog = FileProvider.createFile(_context, Crasher.collectLog(), FileProvider.LOGCAT_FILE_NAME_TMP);
		if (collectedLog != null) {
			files.add(collectedLog);
		}
		String reportName = _reportsRepository.getReportFileUniqueName();
		File report = FileProvider.getZippedFile(_context, files.toArray(new File[files.size()]), reportName);
		FileProvider.removeFileFromPrivateFilesystem(_context, FileProvider.LOGCAT_FILE_NAME_TMP);

		if (report == null || !_reportsRepository.addReportJob(reportName, mode)) {
			onErrorResponse(new ErrorData(ErrorData.ErrorCode.FAILED_ADDING_REPORT_JOB));
			return;
		}
		send(reportName, mode);
	}

	/**
	 * Sends every report still queued.
	 */
	public void sendQueuedReports() {
		ReportsRepository.ReportJob[] jobs = _reportsRepository.getReportJobs();
		if (jobs != null) {
			for (ReportsRepository.ReportJob job : jobs) {
				send(job.getReportFileName(), job.getFeedbackMode());
			}
		}
	}

	private void send(String reportName, FeedbackModes mode) {
		User user = _userManager.getUser();
		if (user == null) {
			onErrorResponse(new ErrorData(ErrorData.ErrorCode.NO_USER));
			return;
		}
		RequestsQueue.sendAsynchPojoRequest(new UserReportRequests(user.devID, user.uid, user.devToken, reportName, _context, mode),
				this, new ReportRequestData(reportName));
	}

	@Override
	public void dataReady(Pojo pojo, ControllerRequestData requestData) {
		_reportsRepository.deleteReportJob(((ReportRequestData) requestData).getReportName());
		super.dataReady(pojo);
	}

	/**
	 * The report a reply answers.
	 */
	private static class ReportRequestData extends ControllerRequestData {
		private final String _reportName;

		ReportRequestData(String reportName) {
			super(RequestType.USER_REPORT);
			_reportName = reportName;
		}

		String getReportName() {
			return _reportName;
		}
	}
}
