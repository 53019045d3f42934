package com.welnonex.ring;

import com.welnonex.communication.pojos.EntityUser;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of a ring: one for each ring entry whose contacts have the ring, named by the first
 * two of those contacts.
 */
public class EntityUsers {

	/** The sender of the posts the system writes on a board (no user wrote them). */
	public static final EntityUser SYSTEM = new EntityUser();

	private final List<EntityUser> _ringUsers = new ArrayList<EntityUser>();

	public EntityUsers(RingEntry[] ringEntries) {
		for (RingEntry ringEntry : ringEntries == null ? new RingEntry[0] : ringEntries) {
			EntityUser user = null;
			for (RingEntryContact contact : ringEntry.contacts == null ? new RingEntryContact[0] : ringEntry.contacts) {
				if (!contact.hasRing()) {
					continue;
				}
				if (user == null) {
					user = new EntityUser();
					user.userId = contact.userId;
					user.userNameFirst = contact.title();
					_ringUsers.add(user);
				} else if (user.userNameSecond == null) {
					user.userNameSecond = contact.title();
				}
			}
		}
	}

	public List<EntityUser> getRingUsersList() {
		return _ringUsers;
	}
}
