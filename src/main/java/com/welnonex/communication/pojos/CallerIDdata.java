package com.welnonex.communication.pojos;

/**
 * A ring contact found for an incoming number.
 */
public class CallerIDdata {
	public String title;
	public String subtitle;
	public String role;
	public String ringName;
	public int entityID;
	public int ringID;
}
