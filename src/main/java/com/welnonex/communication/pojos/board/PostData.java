package com.welnonex.communication.pojos.board;

import com.welnonex.communication.pojos.EntityUser;
import com.welnonex.communication.pojos.Pojo;

/**
 * One post as the server sends it; no sender means the system wrote it.
 */
public class PostData extends Pojo {
	public long id;
	public EntityUser sender;
	public String text;
	public boolean hasmedia;
	public long timestamp;
	public boolean read;
}
