package com.welnonex.utils;

import android.app.Activity;
import android.view.View;

import com.welnonex.WelnonexApplication;
import com.welnonex.library.R;
import com.welnonex.ring.Ring;
import com.welnonex.ui.activities.FinishGroupCreationActivity;
import com.welnonex.ui.dialogs.ConfirmationDialog;
import com.welnonex.ui.dialogs.DialogTheme;

/**
 * A ring still in preview is neither shared (a group) nor created (a private ring) until the user
 * finishes it. When the user leaves such a ring, this offers once to finish it.
 */
public class SharingAndCreationProposal {

	private final Activity _activity;

	public SharingAndCreationProposal(Activity activity) {
		_activity = activity;
	}

	/**
	 * The ring needs no more proposing: it was finished or the user was asked.
	 */
	public void markProposed(int ringId) {
		WelnonexApplication.getPreferneces().saveSharingAndCreationProposed(ringId);
	}

	/**
	 * Asks to finish a preview ring that has contacts and was not proposed yet; whenDone is
	 * told in every case, once the user has answered.
	 */
	public void proposeRingSharingOrCreationIfRequired(final Ring ring, int contactsNumber, final WhenDoneListener whenDoneListener) {
		if (ring == null || !ring.inPreviewMode() || contactsNumber == 0
				|| WelnonexApplication.getPreferneces().getSharingAndCreationProposed(ring.getId())) {
			whenDoneListener.whenDone(true);
			return;
		}
		markProposed(ring.getId());
		final ConfirmationDialog dialog = new ConfirmationDialog(_activity, R.drawable.icon_preview,
				_activity.getString(R.string.finish_proposal_title), _activity.getString(R.string.finish_proposal_msg),
				_activity.getString(R.string.no), _activity.getString(R.string.yes), DialogTheme.LIGHT);
		dialog.setOnLeftButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				whenDoneListener.whenDone(true);
			}
		});
		dialog.setOnRightButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FinishGroupCreationActivity.startForGroupCreation(_activity, ring.getId());
				whenDoneListener.whenDone(true);
			}
		});
		dialog.show();
	}
}
