package com.welnonex.logic.controllers;

import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingIdentification;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.service.WelnonexBackgroundTask;

import java.util.HashMap;
import java.util.List;

/**
 * Searches the contacts of all rings in the local database, off the caller's thread.
 */
public class SearchController {

	public interface OnSearchReady {
		void onSearchReady(HashMap<RingIdentification, List<RingEntryContact>> searchResult, long searchIdentifier);
	}

	private final OfflineDataManager _offlineDataManager;

	public SearchController(OfflineDataManager offlineDataManager) {
		_offlineDataManager = offlineDataManager;
	}

	/**
	 * Hands the contacts matching the term, per ring, to the listener with the search's
	 * identifier; an empty term finds every contact.
	 */
	public void search(final String term, final OnSearchReady listener, final long searchIdentifier) {
		new WelnonexBackgroundTask(new Runnable() {
			@Override
			public void run() {
				listener.onSearchReady(_offlineDataManager.getContactsBySearch(term), searchIdentifier);
			}
		}, "Search").start();
	}
}
