package com.welnonex.communication.pojos.userupdate;

import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.userupdate.email.UserInformationEmailToSend;

/**
 * The user's new first and last name, and the operations on the user's e-mail addresses.
 */
public class UpdateUserInformationToSend extends Pojo {
	public String firstName;
	public String lastName;
	public UserInformationEmailToSend[] emails;

	public UpdateUserInformationToSend(String firstName, String lastName, UserInformationEmailToSend[] emails) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.emails = emails;
	}
}
