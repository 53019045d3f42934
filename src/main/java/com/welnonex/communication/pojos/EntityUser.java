package com.welnonex.communication.pojos;

/**
 * A user as others see them: the sender of a board post.
 */
public class EntityUser extends Pojo {
	public long userId;
	public String userNameFirst;
	public String userNameSecond;
}
