package com.welnonex.communication.pojos;

/**
 * A user of a ring: the ring entry's one or two people who have the ring; also the sender of a
 * board post.
 */
public class EntityUser extends Pojo {
	public int userId;
	public String userNameFirst;
	public String userNameSecond;
}
