package com.welnonex.recents;

/**
 * One row of the recents list: what happened, the two lines shown for it, when it last happened,
 * how many times in a row, and the number, address or joined recipients it was with.
 */
public class RecentItem {

	public enum RecentEventType {
		INCOMING_CALL, OUTGOING_CALL, MISSED_CALL, INCOMING_SMS, OUTGOING_SMS, GROUP_SMS, INCOMING_EMAIL,
		OUTGOING_EMAIL, GROUP_EMAIL, CHAT, BOARD
	}

	private final long _id;
	private final RecentEventType _type;
	private final String _firstLine;
	private final String _secondLine;
	private final String _communicationData;
	private final long _relevantObjectId;
	private final long _eventTimeStamp;
	private final int _repeatedEventsCount;
	private final int _newEventsCount;

	RecentItem(long id, RecentEventType type, String firstLine, String secondLine, String communicationData,
			long relevantObjectId, long eventTimeStamp, int repeatedEventsCount, int newEventsCount) {
		_id = id;
		_type = type;
		_firstLine = firstLine;
		_secondLine = secondLine;
		_communicationData = communicationData;
		_relevantObjectId = relevantObjectId;
		_eventTimeStamp = eventTimeStamp;
		_repeatedEventsCount = repeatedEventsCount;
		_newEventsCount = newEventsCount;
	}

	public long getId() {
		return _id;
	}

	public RecentEventType getType() {
		return _type;
	}

	public String getFirstLine() {
		return _firstLine;
	}

	public String getSecondLine() {
		return _secondLine;
	}

	/**
	 * The number, the address, or the group's recipients joined by the group message separator.
	 */
	public String getCommunicationData() {
		return _communicationData;
	}

	/**
	 * The ring, contact, board or chat the event is about.
	 */
	public long getRelevantObjectId() {
		return _relevantObjectId;
	}

	public long getEventTimeStamp() {
		return _eventTimeStamp;
	}

	public int getRepeatedEventsCount() {
		return _repeatedEventsCount;
	}

	public int getNewEventsCount() {
		return _newEventsCount;
	}
}
