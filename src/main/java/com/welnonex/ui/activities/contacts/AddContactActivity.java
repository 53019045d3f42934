package com.welnonex.ui.activities.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.library.R;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.ui.infrastructure.FinishWhenSentListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A form for a new contact of a ring ("ringID"): a name, a mobile phone and an e-mail address.
 * Save sends it to the server as a new entry of the ring and closes the form; the ring screen
 * hears the contact once the ring is brought again.
 */
public class AddContactActivity extends BaseSherlockActivity {

	/** The property types the form fills: a mobile phone and an e-mail address (PropertyTypes). */
	private static final String MOBILE_PHONE_TYPE = "21013";
	private static final String EMAIL_TYPE = "31020";

	private int _ringId;
	private EditText _nameEditText;
	private EditText _phoneEditText;
	private EditText _emailEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.WelnonexTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_layout);
		setActionBarBackground();
		getSupportActionBar().setTitle(R.string.add_contact_title);
		connectToService();

		_ringId = getIntent().getIntExtra("ringID", 0);
		_nameEditText = (EditText) findViewById(R.id.add_contact_name);
		_phoneEditText = (EditText) findViewById(R.id.add_contact_phone);
		_emailEditText = (EditText) findViewById(R.id.add_contact_email);
		findViewById(R.id.add_contact_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String name = _nameEditText.getText().toString().trim();
		if (name.length() == 0) {
			// The error's message shows while the field has the focus.
			_nameEditText.requestFocus();
			_nameEditText.setError(getString(R.string.add_contact_name_missing));
			return;
		}
		if (!isBoundToWelnonexService()) {
			return;
		}
		RingEntryContact contact = new RingEntryContact();
		contact.title = name;
		List<Property> properties = new ArrayList<Property>();
		addProperty(properties, MOBILE_PHONE_TYPE, _phoneEditText.getText().toString().trim());
		addProperty(properties, EMAIL_TYPE, _emailEditText.getText().toString().trim());
		contact.properties = properties.toArray(new Property[properties.size()]);
		RingEntry entry = new RingEntry();
		entry.contacts = new RingEntryContact[] { contact };

		getWelnonexService().addRingEntries(_ringId, new RingEntry[] { entry }, new FinishWhenSentListener(this));
	}

	/**
	 * An empty value adds nothing.
	 */
	private static void addProperty(List<Property> properties, String type, String value) {
		if (value.length() > 0) {
			Property property = new Property();
			property.type = type;
			property.value = value;
			properties.add(property);
		}
	}
}
