package com.welnonex.communication.pojos;

/**
 * New entries for a ring, with their contacts.
 */
public class RingEntries extends Pojo {
	public RingEntry[] ringentries;
}
