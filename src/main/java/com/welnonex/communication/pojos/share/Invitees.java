package com.welnonex.communication.pojos.share;

import com.welnonex.communication.pojos.Pojo;

/**
 * Whom the user invites: contacts of rings and others; either may be null.
 */
public class Invitees extends Pojo {
	public ContactsFromRings fromrings;
	public ShareOtherInvitee[] others;
}
