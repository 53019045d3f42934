package com.welnonex.communication.pojos.share;

import com.welnonex.communication.pojos.Pojo;

/**
 * Contacts ("recs") of one ring, by their ids.
 */
public class ContactsFromRing extends Pojo {
	public int ringid;
	public int[] recs;
}
