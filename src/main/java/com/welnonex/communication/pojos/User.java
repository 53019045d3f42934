package com.welnonex.communication.pojos;

import com.welnonex.communication.pojos.getuserdetails.UserEmail;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user of this device, as the server knows it.
 */
public class User extends Pojo {
	public String uid;
	public String devToken;
	public String devID;
	public String firstName;
	public String lastName;
	public String email;
	public String phoneNumber;
	public boolean userSignedIn;
	/** The numeric id board posts name their sender by. */
	public int userId;
	/** When the server last changed the user's details. */
	public long lastupdate;
	public List<UserEmail> emails;

	/**
	 * The user's e-mail addresses; empty when the server sent none.
	 */
	public List<UserEmail> getEmails() {
		return emails == null ? new ArrayList<UserEmail>() : emails;
	}
}
