package com.welnonex.ui.activities.contacts;

import android.os.Bundle;

import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.library.R;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;
import com.welnonex.ui.addressbook.ABGroupMessageActivity;
import com.welnonex.ui.infrastructure.FinishWhenSentListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks device contacts by their phone numbers and adds them to a ring ("ringID"): each picked
 * name becomes a new entry of the ring with the numbers picked for it, sent to the server as the
 * new-contact form sends one. The ring screen hears them once the ring is brought again.
 */
public class AddFromAddressBookActivity extends ABGroupMessageActivity {

	/** The property type of the numbers: a mobile phone (PropertyTypes). */
	private static final String MOBILE_PHONE_TYPE = "21013";

	private int _ringId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.add_from_ab_title);
		_ringId = getIntent().getIntExtra("ringID", 0);
	}

	/**
	 * The address book lists phone numbers.
	 */
	@Override
	protected GroupMessageType getMessageType() {
		return GroupMessageType.TEXT_MESSAGE;
	}

	@Override
	public void onDonePressed() {
		// The selection maps each picked number to its contact's name.
		Map<String, List<Property>> numbersByName = new LinkedHashMap<String, List<Property>>();
		for (Map.Entry<String, String> picked : getAdapter().getSelected().entrySet()) {
			if (!numbersByName.containsKey(picked.getValue())) {
				numbersByName.put(picked.getValue(), new ArrayList<Property>());
			}
			Property number = new Property();
			number.type = MOBILE_PHONE_TYPE;
			number.value = picked.getKey();
			numbersByName.get(picked.getValue()).add(number);
		}
		List<RingEntry> entries = new ArrayList<RingEntry>();
		for (Map.Entry<String, List<Property>> named : numbersByName.entrySet()) {
			RingEntryContact contact = new RingEntryContact();
			contact.title = named.getKey();
			contact.properties = named.getValue().toArray(new Property[named.getValue().size()]);
			RingEntry entry = new RingEntry();
			entry.contacts = new RingEntryContact[] { contact };
			entries.add(entry);
		}

		getWelnonexService().addRingEntries(_ringId, entries.toArray(new RingEntry[entries.size()]), new FinishWhenSentListener(this));
	}
}
