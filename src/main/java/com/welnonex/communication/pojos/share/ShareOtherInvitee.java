package com.welnonex.communication.pojos.share;

import com.welnonex.communication.pojos.Pojo;

/**
 * Someone invited who is not a contact of the user's rings, such as an address-book contact, by
 * e-mail addresses or phone numbers (either may be null).
 */
public class ShareOtherInvitee extends Pojo {
	public String name;
	public String[] emails;
	public String[] phones;

	public ShareOtherInvitee(String name, String[] emails, String[] phones) {
		this.name = name;
		this.emails = emails;
		this.phones = phones;
	}
}
