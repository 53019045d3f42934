package com.welnonex.communication.pojos.recents;

/**
 * A run of recents of the same contact and type, with how many there were.
 */
public class RecentContactAggrigated {
	public RecentContact _recentContact;
	public int _count;

	public RecentContactAggrigated(RecentContact recentContact, int count) {
		_recentContact = recentContact;
		_count = count;
	}
}
