package com.welnonex.communication.pojos.userupdate.email;

/**
 * Deletes the address with this id.
 */
public class UserInformationEmailDeleteToSend extends UserInformationEmailToSend {
	public int id;

	public UserInformationEmailDeleteToSend(String op, int id) {
		super(op);
		this.id = id;
	}
}
