package com.welnonex.communication.pojos;

/**
 * Names a ring in search results: its shown title, id and sharing status.
 */
public class RingIdentification {
	public String title;
	public int id;
	public int sharingstatus;
}
