package com.welnonex.communication.pojos;

/**
 * One entry of a ring (a household, a family, a person), holding its contacts.
 */
public class RingEntry extends Pojo {
	public int id;
	public long lastupdate;
	public int status;
	public RingEntryContact[] contacts;
}
