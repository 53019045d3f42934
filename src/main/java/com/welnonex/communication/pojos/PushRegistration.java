package com.welnonex.communication.pojos;

/**
 * The id push messages for this device are sent to.
 */
public class PushRegistration extends Pojo {
	public String regid;
}
