package com.welnonex.communication.pojos.userupdate.email;

/**
 * One operation on the user's e-mail addresses: "U" changes one, "A" adds one, "D" deletes one.
 */
public abstract class UserInformationEmailToSend {
	public String op;

	protected UserInformationEmailToSend(String op) {
		this.op = op;
	}
}
