/*
 * Checks contact search by title in two forms. Over one flat list, each call filters the whole
 * list again rather than narrowing the last call's hits. Over rings keyed by name, the result
 * keeps only the rings that have a match.
 */
package com.welnonex.communication.pojos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SearchContactRulesTest {

	/**
	 * Builds contacts that carry only a title, in the order given.
	 */
	private static List<RingEntryContact> contacts(String... titles) {
		List<RingEntryContact> contacts = new ArrayList<RingEntryContact>();
		for (String title : titles) {
			RingEntryContact contact = new RingEntryContact();
			contact.title = title;
			contacts.add(contact);
		}
		return contacts;
	}

	private static List<String> titles(List<RingEntryContact> contacts) {
		List<String> titles = new ArrayList<String>();
		for (RingEntryContact contact : contacts)
			titles.add(contact.title);
		return titles;
	}

	@Test
	public void aLongerTermThatDoesNotHoldTheLastOneSearchesAllContactsAgain() {
		SearchContact search = new SearchContact(contacts("Dana Levi", "Noa Levi", "Avi Cohen"));
		assertEquals(List.of("Dana Levi", "Noa Levi"), titles(search.searchContactByRingLevel("Levi")));
		assertEquals(List.of("Dana Levi"), titles(search.searchContactByRingLevel("Dana Levi")));
		// "Cohen" does not hold the last term "Dana Levi", and Avi Cohen was not among the last
		// hits, so he is found only because the full list is searched again.
		assertEquals(List.of("Avi Cohen"), titles(search.searchContactByRingLevel("Cohen")));

		Hashtable<String, List<RingEntryContact>> rings = new Hashtable<String, List<RingEntryContact>>();
		rings.put("Family", contacts("Dana Levi", "Avi Cohen"));
		rings.put("Work", contacts("Noa Levi"));
		search = new SearchContact(rings);
		// The key count is the number of rings with a match, so Dana's one ring gives 1.
		assertEquals(1, search.searchContact("Dana").size());
		Hashtable<String, List<RingEntryContact>> found = search.searchContact("Cohen");
		assertEquals(List.of("Avi Cohen"), titles(found.get("Family")));
		assertEquals(1, found.size());
	}
}
