/*
 * Checks group message rules below the screen level: how recipients are joined, how a contact
 * listed under several groups is counted once, and how an SMS to more than ten numbers is split
 * into parts. Each test builds its own data in memory and uses no stub server.
 */
package com.welnonex.ui.activities.group_message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.welnonex.AppHost;
import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.library.R;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;
import com.welnonex.ui.adapters.GroupMessageAdapter;
import com.welnonex.ui.adapters.IOnSelectedContactsCountChangeListener;
import com.welnonex.utils.GroupMessageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupMessageRulesTest {

	/**
	 * Builds a Property with only its type and value set.
	 */
	private static Property property(String type, String value) {
		Property property = new Property();
		property.type = type;
		property.value = value;
		return property;
	}

	/** Texts join numbers with "; " (", " on Samsung phones), mails with ", ", one address a contact. */
	@Test
	public void theRecipientsSeparator() {
		RingEntryContact contact = new RingEntryContact();
		contact.properties = new Property[] { property("21013", "+1"), property("22013", "+2"), property("21013", "+3"),
				property("31020", "a@x.com"), property("32020", "b@x.com") };
		// The text separator is "; ". propertyValueByType joins the values of every property whose
		// type is exactly the one asked for, so "+1" and "+3" appear but "+2", of type "22013",
		// does not.
		String separator = GroupMessageAdapter.getPropertySeparator(GroupMessageType.TEXT_MESSAGE);
		assertEquals("; ", separator);
		assertEquals("+1; +3", contact.propertyValueByType("21013", GroupMessageType.TEXT_MESSAGE, separator));
		assertEquals(", ", GroupMessageAdapter.getPropertySeparator(GroupMessageType.EMAIL_MESSAGE));
		// The "20" lookup for mail is expected to give a single address, the first one listed,
		// even though a second address follows it.
		assertEquals("a@x.com", contact.propertyValueByType("20", GroupMessageType.EMAIL_MESSAGE, ", "));

		// After the build's manufacturer changes, the same static call returns ", " for texts.
		ShadowBuild.setManufacturer("Samsung");
		assertEquals(", ", GroupMessageAdapter.getPropertySeparator(GroupMessageType.TEXT_MESSAGE));

		// With only a property of another type, the text lookup reports no match, and the mail
		// lookup gives null rather than an empty string.
		contact.properties = new Property[] { property("22013", "+2") };
		assertFalse(contact.containsProperty("21013", GroupMessageType.TEXT_MESSAGE, ", "));
		assertNull(contact.propertyValueByType("20", GroupMessageType.EMAIL_MESSAGE, ", "));
	}

	/** Ticking Ann, listed under two teams, and the untitled contact selects all two; an empty team's box does nothing. */
	@Test
	public void aContactListedTwiceCountsOnceAndUntitledContactsShow() {
		// A bare activity hosts the adapter, so the rows are real views with working click
		// handlers.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ExpandableListView list = new ExpandableListView(screen);
		screen.setContentView(list);
		RingEntryContact ann = new RingEntryContact(), untitled = new RingEntryContact();
		ann.title = "Ann";
		ann.properties = new Property[] { property("21013", "+1") };
		untitled.properties = new Property[] { property("21013", "+2") };
		GroupMessageAdapter adapter = new GroupMessageAdapter(screen);
		// Lions holds the untitled contact and Ann, Tigers holds Ann again, and Empty holds
		// nothing. The listener records every count change as "selected of total".
		adapter.setAdapterData(new ArrayList<String>(Arrays.asList("Lions", "Tigers", "Empty")), new ArrayList<ArrayList<RingEntryContact>>(Arrays.asList(
				new ArrayList<RingEntryContact>(Arrays.asList(untitled, ann)), new ArrayList<RingEntryContact>(Arrays.asList(ann)),
				new ArrayList<RingEntryContact>())), GroupMessageType.TEXT_MESSAGE, true);
		List<String> heard = new ArrayList<String>();
		adapter.setOnSelectedContactsCountChangeListener(new IOnSelectedContactsCountChangeListener() {
			public void onChange(int numSelected, int total) { heard.add(numSelected + " of " + total); }
			public void SelectedAll(boolean isSelectedAll) {}
			public void SelectedAllGroup(boolean isSelectedAll) {}
			public void setTextSelect(String text) {}
		});
		list.setAdapter(adapter);
		// With only group 0 expanded, the child views run 0 Lions, 1 untitled, 2 Ann, 3 Tigers, 4
		// Empty, and the clicks below use these indexes.
		list.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();

		list.getChildAt(1).findViewById(R.id.item_layout).performClick();
		list.getChildAt(2).findViewById(R.id.item_layout).performClick();
		list.getChildAt(4).findViewById(R.id.group_message_group_check_box).performClick();
		// The total stays 2 because Ann counts once across both groups. Ticking the untitled
		// contact gives 1, Ann gives 2, and Empty's box still reports 2 with nothing added.
		assertEquals(Arrays.asList("1 of 2", "2 of 2", "2 of 2"), heard);
	}

	/** Eleven numbers are offered as two parts; each part picked opens the SMS app with its numbers. */
	@Test
	public void moreThanTenSmsRecipientsGoInParts() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// Eleven numbers, from "+15550200" up to "+155502010", are more than the ten allowed in
		// one part.
		String[] numbers = new String[11];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = "+1555020" + i;
		}
		GroupMessageUtil.sendSmsGroupMessage(screen, String.join("; ", numbers));

		ListView parts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_list_view);
		// populateItems makes the dialog's ListView create its row views without a layout pass, so
		// texts and getChildAt can see them.
		shadowOf(parts).populateItems();
		List<String> texts = AppHost.texts(parts);
		assertEquals(Arrays.asList("Recipients 1 to 10", "Recipients 11 to 11"), texts);
		// Part 0 carries the first ten numbers joined by "; ". Part 1 carries only the eleventh,
		// with no separator.
		parts.performItemClick(parts.getChildAt(0), 0, 0);
		assertEquals("smsto:" + String.join("; ", Arrays.copyOf(numbers, 10)), shadowOf(screen).getNextStartedActivity().getDataString());
		parts.performItemClick(parts.getChildAt(1), 1, 1);
		assertEquals("smsto:" + numbers[10], shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
