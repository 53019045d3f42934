package com.welnonex.ui.components;


import com.welnonex.communication.pojos.share.ContactsFromRings;
import com.welnonex.service.WelnonexService;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.ui.infrastructure.FinishWhenSentListener;

/**
 * Adds the contacts picked in another ring to this ring, on the server; the ring screen hears
 * them once the ring is brought again. The selector closes when the server has them, and stays
 * open with an error when it fails.
 */
public class AddFromOtherRingsCustomization implements RingContactsSelectorCustomizer {

	private static final long serialVersionUID = 1L;

	private final int _ringId;

	/**
	 * @param ringId the ring the contacts are added to
	 * @param sharingStatus that ring's sharing status; adding contacts does not depend on it
	 */
	public AddFromOtherRingsCustomization(int ringId, int sharingStatus) {
		_ringId = ringId;
	}

	@Override
	public void whenDone(final BaseSherlockActivity activity, WelnonexService service, int ringId, int[] contactIds) {
		ContactsFromRings contactsFromRings = new ContactsFromRings();
		contactsFromRings.SetSingleRing(ringId, contactIds);
		service.addContactsFromRings(_ringId, contactsFromRings, new FinishWhenSentListener(activity));
	}
}
