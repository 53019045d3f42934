package com.welnonex.communication.pojos;

/**
 * A contact of a ring entry ("rec"), with its properties.
 */
public class RingEntryContact extends Pojo {
	public int id;
	public long lastupdate;
	public String relation;
	public String roleInRing;
	public String title;
	public String subtitle;
	public boolean hasring;
	public boolean hasringya;
	public int userId;
	public Property[] properties;

	/**
	 * The contact's shown title; never null, so titles can be compared.
	 */
	public String title(RingEntryContact contact) {
		return contact.title == null ? "" : contact.title;
	}

	public String subTitle(RingEntryContact contact) {
		return contact.subtitle == null ? "" : contact.subtitle;
	}

	public boolean hasRing() {
		return hasring;
	}

	public boolean hasWelnonex() {
		return hasringya;
	}
}
