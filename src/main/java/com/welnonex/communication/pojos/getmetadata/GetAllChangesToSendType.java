package com.welnonex.communication.pojos.getmetadata;

/**
 * One kind of change asked for ("config", "notifs", "boards" or "user") and the time of the last
 * one the device holds.
 */
public class GetAllChangesToSendType {
	public String infotype;
	public long lastupdate;
}
