package com.welnonex.communication.pojos.board;

import com.welnonex.communication.pojos.Pojo;

/**
 * A text post the user sends to a board.
 */
public class NewPost extends Pojo {
	public String text;
}
