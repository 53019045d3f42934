package com.welnonex.communication.pojos.share;

import com.welnonex.communication.pojos.Pojo;

/**
 * Holds data for each ring, and counts the contacts over all rings.
 */
public class ContactsFromRings extends Pojo {
	
	/** Array of all of the contacts 'from ring' data */
	public ContactsFromRing[] all;
	/**
	 * Replaces any previous rings with this single one. recs is cloned so later changes to the
	 * caller's array are not seen here.
	 */
	public void SetSingleRing(int ringId, int[] recs){
		ContactsFromRing inviteesFromRing = new ContactsFromRing();
		inviteesFromRing.ringid = ringId;
		inviteesFromRing.recs = recs.clone();
		setAll(new ContactsFromRing[]{inviteesFromRing});
	}
	
	/**
	 * Sums recs lengths over all rings, and gives 0 when all is null.
	 */
	public int count(){
		int c = 0;
		if(getAll()!=null){
			for (ContactsFromRing inviteesFromRing : getAll()) {
				c+=inviteesFromRing.recs.length;
			}
		}
		return c;
	}

	public ContactsFromRing[] getAll() {
		return all;
	}

	public void setAll(ContactsFromRing[] all) {
		this.all = all;
	}
}
