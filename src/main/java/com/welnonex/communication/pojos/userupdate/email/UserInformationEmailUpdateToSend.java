package com.welnonex.communication.pojos.userupdate.email;

/**
 * Gives the address with this id a new value.
 */
public class UserInformationEmailUpdateToSend extends UserInformationEmailToSend {
	public int id;
	public String addr;

	public UserInformationEmailUpdateToSend(String op, int id, String addr) {
		super(op);
		this.id = id;
		this.addr = addr;
	}
}
