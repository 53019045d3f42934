package com.welnonex.ui.components;

import com.welnonex.service.WelnonexService;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import java.io.Serializable;

/**
 * What a contacts selector does with the picked contacts in place of returning them as its
 * result. It is handed from screen to screen in the intent, so it is Serializable. It does the job
 * and closes the selector itself.
 */
public interface RingContactsSelectorCustomizer extends Serializable {

	/**
	 * @param ringId the ring the contacts were picked from
	 * @param contactIds the ids of the picked contacts
	 */
	void whenDone(BaseSherlockActivity activity, WelnonexService service, int ringId, int[] contactIds);
}
