package com.welnonex.ringify;

import android.content.Context;

import com.welnonex.communication.ControllerRequestData;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.RequestsQueue;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.ringify.RingifyResponse;
import com.welnonex.communication.pojos.ringify.RingifySetMetaDataToSend;
import com.welnonex.communication.requests.RingifySetMetaDataRequest;
import com.welnonex.communication.requests.RingifyUploadImageRequest;
import com.welnonex.db.RingifyRepository;
import com.welnonex.db.RingifyRepository.RingifyJob;
import com.welnonex.logic.controllers.AsynchController;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.ring.RingsManager;
import com.welnonex.user.UserManager;

/**
 * Sends the queued ringify jobs, oldest first and one at a time: the metadata, which makes the
 * ring on the server, then each page in order. A job sent whole leaves the queue with its files,
 * and the list of rings is asked for again so the new ring shows. A job that fails stays queued.
 */
public class RingifyManager extends AsynchController {

	private final RingifyRepository _ringifyRepository;
	private final UserManager _userManager;
	private final RingsManager _ringsManager;
	/** The job on its way, null while none is. */
	private RingifyJob _job;
	private int _ringId;
	/** Index of the page on its way. */
	private int _page;

	public RingifyManager(Context context, UserManager userManager, RingsManager ringsManager) {
		_ringifyRepository = new RingifyRepository(context);
		_userManager = userManager;
		_ringsManager = ringsManager;
	}

	/**
	 * Queues the job and sends the queue; false when the job could not be queued.
	 */
	public boolean addRingifyJob(RingifySetMetaDataToSend metadata, String[] files) {
		boolean added = _ringifyRepository.addRingifyJob(metadata, files);
		sendRingifyJobs();
		return added;
	}

	/**
	 * Sends the oldest queued job unless one is on its way; each job sent leads to the next.
	 */
	public synchronized void sendRingifyJobs() {
		User user = _userManager.getUser();
		if (_job != null || user == null) {
			return;
		}
		_job = _ringifyRepository.getNextRingifyJob();
		if (_job != null) {
			RequestsQueue.sendAsynchPojoRequest(new RingifySetMetaDataRequest(user.devID, user.uid, user.devToken),
					_job.getMetadata(), this);
		}
	}

	/**
	 * The server made the ring; its pages go next.
	 */
	@Override
	public synchronized void dataReady(Pojo pojo) {
		_ringId = ((RingifyResponse) pojo).ringid;
		_page = -1;
		sendNextPage();
	}

	/**
	 * A page is in.
	 */
	@Override
	public synchronized void dataReady(Pojo pojo, ControllerRequestData requestData) {
		sendNextPage();
	}

	@Override
	public synchronized void onErrorResponse(ErrorData errorData) {
		Logger.e("Ringify job not sent", errorData);
		_job = null;
	}

	private void sendNextPage() {
		String[] files = _job.getFilesToSend();
		_page++;
		if (files != null && _page < files.length) {
			User user = _userManager.getUser();
			RequestsQueue.sendAsynchPojoRequest(new RingifyUploadImageRequest(user.devID, user.uid, user.devToken, _ringId,
					_page, files[_page]), this, new ControllerRequestData(ControllerRequestData.RequestType.RINGIFY_PAGE));
			return;
		}
		_ringifyRepository.deleteRingifyJob(_job);
		_job = null;
		_ringsManager.sendGetLORRequest();
		sendRingifyJobs();
	}
}
