package com.welnonex.communication.pojos;

/**
 * What the app knows about the server's property type codes (Property.type, a number as text).
 * Phones are 21013, 22013, 22513, 23513, 24013 and 25113; e-mails are 31020, 31520 and 32020;
 * the groupable types (company, department, team, class, room, group) are 60010 to 60060.
 */
public class PropertyTypes {

	private static final String[] GROUPABLE_PROPERTIES = { "60010", "60020",
			"60030", "60040", "60050", "60060" };

	private static final String[] SEARCH_CRITERIAS = { "21013", "22013",
			"22513", "23513", "24013", "25113", "31020", "31520", "32020" };

	/**
	 * True for the types contacts can be grouped by.
	 */
	public static boolean isPropertyGroupable(String type) {
		return contains(GROUPABLE_PROPERTIES, type);
	}

	public static String[] getGroupableProperties() {
		return GROUPABLE_PROPERTIES.clone();
	}

	/**
	 * True for the types whose values a contact can be searched by: phones and e-mails.
	 */
	public static boolean isInSearchCriterias(String type) {
		return contains(SEARCH_CRITERIAS, type);
	}

	/**
	 * {title, subtitle} of a contact: the title as the server sends it, and the role in ring as
	 * the subtitle, or the server's subtitle when the contact has no role.
	 */
	public static String[] calcContactTitles(RingEntryContact contact) {
		String subtitle = contact.roleInRing;
		if (subtitle == null || subtitle.length() == 0)
			subtitle = contact.subtitle;
		return new String[] { contact.title, subtitle };
	}

	private static boolean contains(String[] types, String type) {
		if (type == null)
			return false;
		for (String t : types) {
			if (t.equals(type))
				return true;
		}
		return false;
	}
}
