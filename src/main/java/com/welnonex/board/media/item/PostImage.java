package com.welnonex.board.media.item;

/**
 * The image of a board post, known by its key (the post's id on the server).
 */
public class PostImage {

	private final String _key;

	public PostImage(String key) {
		_key = key;
	}

	public String key() {
		return _key;
	}
}
