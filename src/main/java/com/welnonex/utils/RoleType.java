package com.welnonex.utils;

/**
 * The roles a contact can have in a ring, in the order their groups are shown; "none" stands for
 * contacts with no role.
 */
public enum RoleType {
	Parent("Parents"), Kid("Kids"), Student("Students"), Teacher("Teachers"), Coach("Coaches"), none("Other");

	private final String _groupDisplayName;

	RoleType(String groupDisplayName) {
		_groupDisplayName = groupDisplayName;
	}

	public String getGroupDisplayName() {
		return _groupDisplayName;
	}

	/**
	 * The role a name stands for, in any case; null for a role this app doesn't know.
	 */
	private static RoleType fromName(String roleName) {
		for (RoleType roleType : values()) {
			if (roleType.name().equalsIgnoreCase(roleName)) {
				return roleType;
			}
		}
		return null;
	}

	/**
	 * Known roles come in their order, any other role after them.
	 */
	public static int getRoleId(String roleName) {
		RoleType roleType = fromName(roleName);
		return roleType == null ? values().length : roleType.ordinal();
	}

	/**
	 * The name of the group of contacts with this role; an unknown role names its group itself.
	 */
	public static String getRoleGroupName(String roleName) {
		RoleType roleType = fromName(roleName);
		return roleType == null ? roleName : roleType.getGroupDisplayName();
	}
}
