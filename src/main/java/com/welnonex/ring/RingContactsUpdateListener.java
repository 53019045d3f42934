package com.welnonex.ring;

/**
 * Told of the contacts of one ring whenever they are read or change.
 */
public abstract class RingContactsUpdateListener {

	private final int _ringIdToListenTo;

	public RingContactsUpdateListener(int ringIdToListenTo) {
		_ringIdToListenTo = ringIdToListenTo;
	}

	public int getRingIdToListenTo() {
		return _ringIdToListenTo;
	}

	public abstract void onRingContactsChanged(RingContacts contacts);
}
