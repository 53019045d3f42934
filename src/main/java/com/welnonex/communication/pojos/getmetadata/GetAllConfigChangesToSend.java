package com.welnonex.communication.pojos.getmetadata;

import com.welnonex.communication.pojos.Pojo;

/**
 * Asks for what changed since the given times: this device's details and one entry per kind of
 * change.
 */
public class GetAllConfigChangesToSend extends Pojo {
	public String locale;
	public String timezone;
	public String clientversion;
	public String osversion;
	public String model;
	public GetAllChangesToSendType[] changerequest;
}
