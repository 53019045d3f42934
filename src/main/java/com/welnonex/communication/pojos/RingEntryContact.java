package com.welnonex.communication.pojos;

import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;

/**
 * A contact of a ring entry ("rec"), with its properties. Contacts sort by their shown title.
 */
public class RingEntryContact extends Pojo implements Comparable<RingEntryContact> {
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
	public String title() {
		return title == null ? "" : title;
	}

	public String subTitle() {
		return subtitle == null ? "" : subtitle;
	}

	public boolean hasRing() {
		return hasring;
	}

	public boolean hasWelnonex() {
		return hasringya;
	}

	/**
	 * Whether the contact has a property whose type code ends with typeIndex: "21013" is the
	 * mobile phone, "20" ends every e-mail type.
	 */
	public boolean containsProperty(String typeIndex, GroupMessageType type, String separator) {
		return propertyValueByType(typeIndex, type, separator) != null;
	}

	/**
	 * The value of the contact's properties whose type code ends with typeIndex, or null when it
	 * has none. A text message goes to each such number, joined by the separator; an e-mail goes
	 * to the first address only, as it is written under the contact's name.
	 */
	public String propertyValueByType(String typeIndex, GroupMessageType type, String separator) {
		StringBuilder values = new StringBuilder();
		for (Property property : properties == null ? new Property[0] : properties) {
			if (property == null || property.type == null || property.value == null || property.value.length() == 0
					|| !property.type.endsWith(typeIndex)) {
				continue;
			}
			if (type == GroupMessageType.EMAIL_MESSAGE) {
				return property.value;
			}
			if (values.length() > 0) {
				values.append(separator);
			}
			values.append(property.value);
		}
		return values.length() == 0 ? null : values.toString();
	}

	@Override
	public int compareTo(RingEntryContact other) {
		return title().compareToIgnoreCase(other.title());
	}
}
