package com.welnonex.communication.pojos.board;

import com.welnonex.communication.pojos.Pojo;

/**
 * The user's settings for one board: whether new posts notify them.
 */
public class BoardSettings extends Pojo {
	public boolean notifications = true;
}
