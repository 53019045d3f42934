package com.welnonex.ui.activities;

import android.os.Bundle;

import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.ui.addressbook.ShareWithLinkFromAddressBookActivity;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.WhenDoneListener;

/**
 * The ways to share a ring ("ring_extra_key"): its link by SMS or e-mail. Closes once the user
 * has chosen or cancelled.
 */
public class ShareMenuActivity extends BaseSherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RingMetadata ring = (RingMetadata) getIntent().getParcelableExtra("ring_extra_key");
		ShareWithLinkFromAddressBookActivity.share(this, ring.id, getIntent().getStringExtra("share started from"),
				new WhenDoneListener() {
					@Override
					public void whenDone(boolean success) {
						finish();
					}
				});
	}
}
