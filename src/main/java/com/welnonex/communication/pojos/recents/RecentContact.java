package com.welnonex.communication.pojos.recents;

/**
 * One row of the older Recent table: a contact reached by message, SMS or call.
 */
public class RecentContact {
	public enum ContactRecent {
		MESSAGE, SMS, CALL
	}

	public String _contact;
	public ContactRecent _type;
	public long _time;
	public String _ringTitle;
	public String _title;
}
