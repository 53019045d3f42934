package com.welnonex.communication.pojos.ringify;

import com.welnonex.communication.pojos.Pojo;

/**
 * The server's answer to a ringify request: the ring it made and how many pages it has of it.
 */
public class RingifyResponse extends Pojo {
	public int ringid;
	public int imagesnum;
}
