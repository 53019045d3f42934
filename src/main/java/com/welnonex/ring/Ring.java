package com.welnonex.ring;

import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.pojos.RingMetadata;

/**
 * One ring of the user, as the local database holds it, with what the user may do with it.
 */
public class Ring {

	private final RingInfo _ringInfo;

	public Ring(RingInfo ringInfo) {
		_ringInfo = ringInfo;
	}

	public int getId() {
		return _ringInfo.id;
	}

	public RingInfo ringInfo() {
		return _ringInfo;
	}

	public boolean inPreviewMode() {
		return _ringInfo.status == RingMetadata.RingStatus.PREVIEW.asNumber();
	}

	public boolean canEdit() {
		return _ringInfo.editPermission != 0;
	}

	public boolean canChangeSettings() {
		return _ringInfo.settingsPermission != 0;
	}

	public boolean canBeSharedAtAll() {
		return _ringInfo.canshare != 0;
	}

	public boolean isPublic() {
		return _ringInfo.sharingstatus == RingMetadata.RingSharingStatus.PUBLIC.asNumber();
	}

	public boolean isPrivate() {
		return _ringInfo.sharingstatus == RingMetadata.RingSharingStatus.PRIVATE_RING.asNumber();
	}

	/**
	 * The listener hears this ring's contacts each time they change.
	 */
	public void listenToContactsChanges(RingContactsUpdateListener listener) {
		RingsManager.getInstance().addRingContactsListener(listener);
	}

	public void unListenToContactsChanges(RingContactsUpdateListener listener) {
		RingsManager.getInstance().removeRingContactsListener(listener);
	}

	/**
	 * The ring's users: its entries whose contacts have the ring.
	 */
	public EntityUsers getRingUsers() {
		return new EntityUsers(_ringInfo.ringentries);
	}
}
