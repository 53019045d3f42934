package com.welnonex.ring;

import com.welnonex.communication.pojos.EntityUser;

/**
 * Users that posts and rings name.
 */
public class EntityUsers {

	/** The sender of the posts the system writes on a board (no user wrote them). */
	public static final EntityUser SYSTEM = new EntityUser();
}
