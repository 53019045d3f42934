package com.welnonex.communication.pojos.board;

import com.welnonex.communication.pojos.Pojo;

/**
 * A board or chat as the server sends it: its title, the user's settings for it and its posts.
 */
public class BoardData extends Pojo {
	public long id;
	public String type;
	public String title;
	public long lastupdate;
	public BoardSettings settings;
	public PostData[] posts;
}
