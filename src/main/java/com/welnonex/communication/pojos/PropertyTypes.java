package com.welnonex.communication.pojos;

import com.welnonex.library.R;

/**
 * What the app knows about the server's property type codes (Property.type, a number as text).
 * Phones are 21013, 22013, 22513, 23513, 24013 and 25113; e-mails are 31020, 31520 and 32020;
 * the groupable types (company, department, team, class, room, group) are 60010 to 60060.
 */
public class PropertyTypes {

	private static final String[] GROUPABLE_PROPERTIES = { "60010", "60020",
			"60030", "60040", "60050", "60060" };

	private static final String[] PHONES = { "21013", "22013", "22513", "23513", "24013", "25113" };

	private static final String[] EMAILS = { "31020", "31520", "32020" };

	/** Names of the known types, in the order of TYPE_NAMES. */
	private static final String[] NAMED_TYPES = { "21013", "22013", "22513", "23513", "24013", "25113",
			"31020", "31520", "32020", "60010", "60020", "60030", "60040", "60050", "60060" };

	private static final int[] TYPE_NAMES = { R.string.property_mobile, R.string.property_home_phone,
			R.string.property_work_phone, R.string.property_other_phone, R.string.property_fax, R.string.property_pager,
			R.string.property_email, R.string.property_work_email, R.string.property_other_email,
			R.string.property_company, R.string.property_department, R.string.property_team, R.string.property_class,
			R.string.property_room, R.string.property_group };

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
	 * {title, subtitle} of a contact as the server sends them; the role in ring is kept apart.
	 */
	public static String[] calcContactTitles(RingEntryContact contact) {
		return new String[] { contact.title, contact.subtitle };
	}

	public static boolean isPhone(String type) {
		return contains(PHONES, type);
	}

	public static boolean isEmail(String type) {
		return contains(EMAILS, type);
	}

	/**
	 * The string resource naming the type for the user.
	 */
	public static int getTypeName(String type) {
		for (int i = 0; i < NAMED_TYPES.length; i++) {
			if (NAMED_TYPES[i].equals(type))
				return TYPE_NAMES[i];
		}
		return R.string.property_other;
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
