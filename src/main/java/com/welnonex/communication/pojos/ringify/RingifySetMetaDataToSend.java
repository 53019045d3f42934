package com.welnonex.communication.pojos.ringify;

import com.welnonex.communication.pojos.Pojo;

/**
 * What the user tells about a ring made from photographed pages, sent before its pages.
 */
public class RingifySetMetaDataToSend extends Pojo {
	public String title;
	/** A note to whoever types the pages in; may be empty. */
	public String ringifynote;
	public int imagesnum;
}
