package com.welnonex.ring;

import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;

import java.util.HashSet;
import java.util.Set;

/**
 * The entries of one ring with their contacts.
 */
public class RingContacts {

	private final RingEntry[] _entries;

	public RingContacts(RingEntry[] entries) {
		_entries = entries;
	}

	public RingEntry[] getEntries() {
		return _entries;
	}

	/**
	 * How many different contacts the ring holds; one contact under several entries counts once.
	 */
	public int contactsCount() {
		Set<Integer> ids = new HashSet<Integer>();
		if (_entries != null) {
			for (RingEntry entry : _entries) {
				if (entry != null && entry.contacts != null) {
					for (RingEntryContact contact : entry.contacts) {
						ids.add(contact.id);
					}
				}
			}
		}
		return ids.size();
	}
}
