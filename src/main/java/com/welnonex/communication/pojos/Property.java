package com.welnonex.communication.pojos;

/**
 * One value of a contact, such as a phone number or an e-mail address. The type is the server's
 * numeric code as text (see PropertyTypes).
 */
public class Property extends Pojo {
	public int id;
	public String type;
	public String value;
}
