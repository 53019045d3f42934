package com.welnonex.communication.pojos;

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
	public long userId;
}
