/*
 * Shows one ring contact. onCreate reads the contact id (sent as a string and parsed), the names
 * and the ring id from the intent extras, reports a stats event and binds the service.
 * onServiceReady then loads the contact from the rings manager and fills the header and the
 * property list. List rows and _properties share one order, so a tapped position maps straight to
 * its Property. Email properties open a mail composer and phone properties offer call or SMS; each
 * action first records a recent event with the ring info and the contact's title.
 */
package com.welnonex.ui.activities.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.PropertyTypes;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.recents.RecentItem.RecentEventType;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.IntentsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One contact of a ring as the local database holds it: title, subtitle, role and each property
 * with its type. A tap on a number calls or texts it; a tap on an address mails it. Each call,
 * text or mail becomes a recents row with the contact and its ring.
 */
public class ViewContactActivity extends BaseSherlockActivity {

	private static final String LABEL = "label";
	private static final String VALUE = "value";

	private int _contactId;
	private int _ringId;
	private RingEntryContact _contact;
	/**
	 * Empty until showContact replaces it, and it must stay in step with the adapter rows because
	 * clicks index into it by position.
	 */
	private Property[] _properties = new Property[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contact_layout);
		setActionBarBackground();
		Bundle extras = getIntent().getExtras();
		// Integer.valueOf throws NumberFormatException if this extra is missing or not numeric;
		// the contact id arrives as a string while the ring id arrives as an int.
		_contactId = Integer.valueOf(extras.getString("contactID"));
		getSupportActionBar().setTitle(extras.getString("contact_name_key"));
		getSupportActionBar().setSubtitle(extras.getString("ringName"));
		StatsParams params = new StatsParams();
		_ringId = extras.getInt("ringID");
		params.put("RingId", _ringId);
		params.put("From", extras.getString("opened_from"));
		Stats.reportStatisticsEvent("View Contact", params);
		((ListView) findViewById(R.id.contact_properties_list_view)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPropertyClicked(_properties[position]);
			}
		});
		connectToService();
	}

	@Override
	protected void onServiceReady() {
		_contact = getWelnonexService().ringsManager().getContact(_contactId);
		// If the rings manager has no such contact, the screen keeps only the intent's title and
		// subtitle and shows no list rows.
		if (_contact != null) {
			showContact(_contact);
		}
	}

	private void showContact(RingEntryContact contact) {
		((TextView) findViewById(R.id.contact_title_text_view)).setText(contact.title());
		((TextView) findViewById(R.id.contact_subtitle_text_view)).setText(contact.subTitle());
		((TextView) findViewById(R.id.contact_role_text_view)).setText(contact.roleInRing);
		// A contact without properties gets an empty array, so neither the loop nor the click
		// handler meets null.
		_properties = contact.properties == null ? new Property[0] : contact.properties;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Property property : _properties) {
			Map<String, String> row = new HashMap<String, String>();
			// The type code is turned into a string resource id, so the label is localised text
			// rather than the raw code.
			row.put(LABEL, getString(PropertyTypes.getTypeName(property.type)));
			row.put(VALUE, property.value);
			rows.add(row);
		}
		((ListView) findViewById(R.id.contact_properties_list_view)).setAdapter(new SimpleAdapter(this, rows,
				R.layout.contact_property_item, new String[] { LABEL, VALUE },
				new int[] { R.id.property_label_text_view, R.id.property_value_text_view }));
	}

	private void onPropertyClicked(final Property property) {
		// Properties that are neither email nor phone do nothing when tapped.
		if (PropertyTypes.isEmail(property.type)) {
			addRecent(RecentEventType.OUTGOING_EMAIL, property.value);
			IntentsUtil.doSendMail(this, property.value);
		} else if (PropertyTypes.isPhone(property.type)) {
			new AlertDialog.Builder(this).setTitle(property.value)
					.setItems(new String[] { getString(R.string.call), getString(R.string.send_sms) }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 is Call and item 1 is Send SMS, following the order of the
							// array above.
							if (which == 0) {
								addRecent(RecentEventType.OUTGOING_CALL, property.value);
								IntentsUtil.doCall(ViewContactActivity.this, property.value);
							} else {
								addRecent(RecentEventType.OUTGOING_SMS, property.value);
								IntentsUtil.doSendSMS(ViewContactActivity.this, property.value);
							}
						}
					}).show();
		}
	}

	/**
	 * The recent is stored with the ring info looked up by _ringId and the contact's title;
	 * communicationData is the address or number that was used.
	 */
	private void addRecent(RecentEventType type, String communicationData) {
		getWelnonexService().recentsManager().addRecentEvent(type,
				getWelnonexService().ringsManager().getRingInfo(_ringId), _contact.title(), communicationData);
	}
}
