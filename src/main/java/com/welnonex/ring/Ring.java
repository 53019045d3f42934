package com.welnonex.ring;

import com.welnonex.communication.pojos.RingInfo;

/**
 * One ring of the user, as the local database holds it.
 */
public class Ring {

	private final RingInfo _ringInfo;

	public Ring(RingInfo ringInfo) {
		_ringInfo = ringInfo;
	}

	public int getId() {
		return _ringInfo.id;
	}

	public RingInfo ringInfo() {
		return _ringInfo;
	}
}
