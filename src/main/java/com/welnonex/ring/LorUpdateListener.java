package com.welnonex.ring;

import com.welnonex.communication.pojos.LOR;

/**
 * Told of the list of rings whenever it is read or changes; null when the user has no rings.
 */
public abstract class LorUpdateListener {

	public abstract void onLorChanged(LOR lor);
}
