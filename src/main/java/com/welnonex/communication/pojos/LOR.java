package com.welnonex.communication.pojos;

/**
 * The list of rings (LOR) the user has.
 */
public class LOR extends Pojo {
	public long lastupdate;
	public RingMetadata[] ringsMetadata;
}
