package com.welnonex.communication.pojos.userupdate.email;

/**
 * Adds a new address; the server gives it its id.
 */
public class UserInformationEmailAddToSend extends UserInformationEmailToSend {
	public String addr;

	public UserInformationEmailAddToSend(String op, String addr) {
		super(op);
		this.addr = addr;
	}
}
