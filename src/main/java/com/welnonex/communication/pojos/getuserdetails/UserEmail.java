package com.welnonex.communication.pojos.getuserdetails;

import com.welnonex.communication.pojos.Pojo;

/**
 * One e-mail address of the user; verified is "true" or "false".
 */
public class UserEmail extends Pojo {
	public int id;
	public String addr;
	public String verified;
}
