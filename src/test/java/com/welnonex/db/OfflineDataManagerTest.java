/*
 * Exercises the offline ring store on a Robolectric database with one ring of three contacts. The
 * ring is read back as metadata, as ring info with and without properties, and as category maps.
 * It is also reached through text search and through caller ID lookup by normalised number. Saving
 * again without a contact, a sync that deletes a property, and deleting the ring must each clear
 * those same reads. A second test checks the cap and order of search results.
 */
package com.welnonex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welnonex.communication.pojos.CallerIDdata;
import com.welnonex.communication.pojos.LOR;
import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingIdentification;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.service.Category;
import com.welnonex.utils.PhoneUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OfflineDataManagerTest {

	private OfflineDataManager _manager;

	/**
	 * Each test gets a new manager opened before it and closed after it.
	 */
	@Before
	public void setUp() {
		_manager = new OfflineDataManager(RuntimeEnvironment.getApplication());
		_manager.open();
	}

	@After
	public void tearDown() {
		_manager.close();
	}

	@Test
	public void storesReadsUpdatesAndDeletesARing() {
		// Tom has properties of types 21013, 31020 and 60030, Noa two and Dana one; Dana's role is
		// empty.
		RingEntryContact tom = rec(711, "Tom Cohen", "Coach", prop(7111, "21013", "(201) 555-0123"),
				prop(7112, "31020", "tom@example.com"), prop(7113, "60030", "Lions"));
		RingEntryContact noa = rec(721, "Noa Levi", "Kid", prop(7211, "21013", "+1 201 555 0199"),
				prop(7212, "60030", "Lions"));
		RingEntryContact dana = rec(722, "Dana Levi", "", prop(7221, "31020", "dana@example.com"));
		assertTrue(_manager.saveRing(ring(entry(71, tom), entry(72, noa, dana))));

		LOR lor = _manager.getLor();
		assertEquals(1, lor.ringsMetadata.length);
		assertEquals("My soccer", lor.ringsMetadata[0].privatetitle);
		assertEquals("http://share/7", lor.ringsMetadata[0].sharelink);
		assertEquals(3, lor.ringsMetadata[0].ringSharePermission);

		RingInfo shallow = _manager.getRingInfoWithoutProperties("7");
		assertTrue(shallow.generatecallerid);
		assertEquals("Practice on Tuesdays", shallow.info);
		assertEquals(2, shallow.ringentries.length);
		RingEntryContact storedTom = find(shallow, 711);
		assertNull(storedTom.properties);
		// The role stays apart from the server's subtitle.
		assertEquals("server subtitle", storedTom.subtitle);

		// Only the mobile phone and e-mail types come with the group message variant.
		RingInfo withProperties = _manager.getRingInfoGroupMessageProperties("7");
		// Tom's 60030 property is left out, leaving two; Dana's one 31020 property stays.
		assertEquals(2, find(withProperties, 711).properties.length);
		assertEquals(1, find(withProperties, 722).properties.length);

		// The expected list holds -9999 and 60030, the type of the "Lions" values that only Tom
		// and Noa carry.
		assertEquals(Arrays.asList(-9999, 60030), _manager.getValidCategoriesForRing(7));
		Map<Category, Map<String, List<String>>> categories = _manager.getCategoryToRecsMap(7);
		assertEquals(Arrays.asList("711"), categories.get(Category.Role).get("Coach"));
		// Dana's empty role is filed under "Other", while Tom's "Coach" has its own key.
		assertEquals(Arrays.asList("722"), categories.get(Category.Role).get("Other"));
		assertEquals(set(Arrays.asList("711", "721")), set(categories.get(Category.Team).get("Lions")));
		// Contacts with no value for a category sit under the empty key, so with no company data
		// all three land there.
		assertEquals(Arrays.asList("722"), categories.get(Category.Team).get(""));
		assertEquals(3, categories.get(Category.Company).get("").size());

		// Search ignores case and maps the ring, carrying its private title, to the matching
		// contacts.
		HashMap<RingIdentification, List<RingEntryContact>> found = _manager.getContactsBySearch("NOA");
		assertEquals(1, found.size());
		RingIdentification foundRing = found.keySet().iterator().next();
		assertEquals("My soccer", foundRing.title);
		assertEquals(721, found.get(foundRing).get(0).id);
		// A part of Dana's e-mail value finds her, so property values are searched as well as
		// titles.
		assertEquals(722, _manager.getContactsBySearch("dana@").values().iterator().next().get(0).id);

		String tomNumber = PhoneUtil.getNormalizedNumber("201-555-0123", "US");
		assertEquals("+12015550123", tomNumber);
		CallerIDdata caller = _manager.getCallerID(tomNumber).get(7).get(71).get(0);
		assertEquals("Tom Cohen", caller.title);
		assertEquals("My soccer", caller.ringName);
		// Noa's number was stored as "+1 201 555 0199" yet is found by its normalised form.
		assertEquals(1, _manager.getCallerID("+12015550199").size());

		// Saved again without Noa: nothing of her is left.
		assertTrue(_manager.saveRing(ring(entry(71, tom), entry(72, dana))));
		// Her contact, property, caller ID, search and category rows are all gone, while Tom's
		// remain.
		assertNull(_manager.getRingEntryContact(721));
		assertNull(_manager.getProperty(7211));
		assertTrue(_manager.getCallerID("+12015550199").isEmpty());
		assertTrue(_manager.getContactsBySearch("noa").isEmpty());
		categories = _manager.getCategoryToRecsMap(7);
		assertFalse(categories.get(Category.Role).containsKey("Kid"));
		assertEquals(Arrays.asList("711"), categories.get(Category.Team).get("Lions"));
		assertEquals(1, _manager.getCallerID(tomNumber).size());

		// A sync that deletes Tom's team files him under "no team", and Team is no longer offered.
		Map<Integer, ArrayList<Property>> toDelete = new HashMap<Integer, ArrayList<Property>>();
		toDelete.put(711, new ArrayList<Property>(Arrays.asList(prop(7113, "60030", "Lions"))));
		// Only ring 7, entry 71 and the properties to delete, keyed by contact ID 711, are passed;
		// every other change slot is null.
		assertTrue(_manager.updateAllChangesInRingEntry(7, entry(71), null, null, null, null, toDelete,
				null, null));
		// With no 60030 property left in the ring only -9999 remains, and Tom joins Dana under the
		// empty team.
		assertEquals(Arrays.asList(-9999), _manager.getValidCategoriesForRing(7));
		assertEquals(set(Arrays.asList("711", "722")), set(_manager.getCategoryToRecsMap(7).get(Category.Team).get("")));

		assertTrue(_manager.deleteRing(7));
		assertNull(_manager.getLor());
		assertTrue(_manager.getCallerID(tomNumber).isEmpty());
		assertTrue(_manager.getCategoryToRecsMap(7).isEmpty());
	}

	@Test
	public void searchListsAtMost150ContactsOfARingByTitle() {
		// Titles run backwards, index 0 getting "Kid 160" and index 159 "Kid 001", so the expected
		// order can only come from sorting by title.
		RingEntryContact[] recs = new RingEntryContact[160];
		for (int i = 0; i < recs.length; i++) {
			recs[i] = rec(1000 + i, String.format("Kid %03d", recs.length - i), "Kid");
		}
		assertTrue(_manager.saveRing(ring(entry(71, recs))));
		// An empty term matches all 160; the first 150 in title order come back, "Kid 001" to "Kid
		// 150".
		List<RingEntryContact> found = _manager.getContactsBySearch("").values().iterator().next();
		assertEquals(150, found.size());
		assertEquals("Kid 001", found.get(0).title);
		assertEquals("Kid 150", found.get(149).title);
		// "kid 1" matches only "Kid 100" to "Kid 160", which is 61 contacts, under the cap and
		// regardless of case.
		assertEquals(61, _manager.getContactsBySearch("kid 1").values().iterator().next().size());
	}

	/**
	 * Every ring built here has ID 7, so a later save stands in place of the earlier one.
	 */
	private static RingInfo ring(RingEntry... entries) {
		RingInfo ring = new RingInfo();
		ring.id = 7;
		ring.title = "Soccer";
		ring.privatetitle = "My soccer";
		ring.info = "Practice on Tuesdays";
		ring.sharelink = "http://share/7";
		ring.generatecallerid = true;
		ring.ringSharePermission = 3;
		ring.ringentries = entries;
		return ring;
	}

	private static RingEntry entry(int id, RingEntryContact... recs) {
		RingEntry entry = new RingEntry();
		entry.id = id;
		entry.contacts = recs;
		return entry;
	}

	/**
	 * Every contact gets the same subtitle, so the test can tell it apart from the role after a
	 * round trip.
	 */
	private static RingEntryContact rec(int id, String title, String role, Property... properties) {
		RingEntryContact rec = new RingEntryContact();
		rec.id = id;
		rec.title = title;
		rec.subtitle = "server subtitle";
		rec.roleInRing = role;
		rec.properties = properties;
		return rec;
	}

	private static Property prop(int id, String type, String value) {
		Property property = new Property();
		property.id = id;
		property.type = type;
		property.value = value;
		return property;
	}

	/**
	 * Returns null when no entry holds a contact with that ID.
	 */
	private static RingEntryContact find(RingInfo ring, int recId) {
		for (RingEntry entry : ring.ringentries)
			for (RingEntryContact rec : entry.contacts)
				if (rec.id == recId)
					return rec;
		return null;
	}

	private static Set<String> set(List<String> recIds) {
		return new HashSet<String>(recIds);
	}
}
