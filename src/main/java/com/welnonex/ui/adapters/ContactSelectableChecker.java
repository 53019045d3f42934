package com.welnonex.ui.adapters;

import com.welnonex.communication.pojos.RingEntryContact;

import java.io.Serializable;

/**
 * Tells a contacts selector which contacts may be picked; the others get no check box. It is
 * handed from screen to screen in the intent, so it is Serializable.
 */
public interface ContactSelectableChecker extends Serializable {

	boolean isSelectable(RingEntryContact rec);
}
