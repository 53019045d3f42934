package com.welnonex.service;

/**
 * A "group by" choice for the contacts of a ring. The name is what is saved in the preferences,
 * and toString (the name) is the tab label. Each category except All stands for a category type
 * code of CategoriesDataManager: -9999 for the role in ring, otherwise the groupable property
 * type (see PropertyTypes.getGroupableProperties).
 */
public enum Category {
	/**
	 * All shows every contact in one group and has no type code (0).
	 */
	All(0), Role(-9999), Company(60010), Department(60020), Team(60030), Class(
			60040), Room(60050), Group(60060);

	private final int _type;

	Category(int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}

	/**
	 * The category of a type code, or null for a code no category has.
	 */
	public static Category fromType(int type) {
		for (Category category : values()) {
			if (category != All && category._type == type)
				return category;
		}
		return null;
	}
}
