/*
 * Checks the counting of repeated recent events through the manager's cursor. The cases include
 * the reciprocal row made for an incoming event and a repeat of an older row.
 */
package com.welnonex.recents;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.welnonex.recents.RecentItem.RecentEventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentsManagerTest {

	/**
	 * Renders each row, newest first, as type, communication data and repeat count, such as
	 * "GROUP_SMS 1; 2 x2".
	 */
	private static List<String> rows(RecentsManager recents) {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = recents.getCursor();
		while (cursor.moveToNext()) {
			RecentItem item = RecentsManager.dbCursorToRecentItem(cursor);
			rows.add(item.getType() + " " + item.getCommunicationData() + " x" + item.getRepeatedEventsCount());
		}
		cursor.close();
		return rows;
	}

	/** The same event as the newest row counts on it; any other makes a new row on top. */
	@Test
	public void repeatedEventsAreCounted() {
		RecentsManager recents = new RecentsManager(RuntimeEnvironment.getApplication());
		recents.addRecentEvent(RecentEventType.GROUP_SMS, null, "A and B", "1; 2");
		// The second identical group SMS raises the count to 2 instead of adding a row.
		recents.addRecentEvent(RecentEventType.GROUP_SMS, null, "A and B", "1; 2");
		assertEquals(List.of("GROUP_SMS 1; 2 x2"), rows(recents));

		recents.addIncomingEvent(RecentEventType.INCOMING_SMS, "C", "Family", 7, "3");
		Cursor cursor = recents.getCursor();
		cursor.moveToFirst();
		RecentItem incoming = RecentsManager.dbCursorToRecentItem(cursor);
		cursor.close();
		// The reciprocal of the incoming SMS is an outgoing one to the same number; added twice,
		// it makes one row counted 2 above the incoming row.
		recents.addReciprocalRecentEvent(incoming);
		recents.addReciprocalRecentEvent(incoming);
		assertEquals(List.of("OUTGOING_SMS 3 x2", "INCOMING_SMS 3 x1", "GROUP_SMS 1; 2 x2"), rows(recents));

		cursor = recents.getCursor();
		cursor.moveToLast();
		// The last row is the oldest group SMS; repeating it adds a new row counted 1 on top,
		// since the newest row is a different event.
		recents.recentItemRepeated(RecentsManager.dbCursorToRecentItem(cursor));
		cursor.close();
		assertEquals(List.of("GROUP_SMS 1; 2 x1", "OUTGOING_SMS 3 x2", "INCOMING_SMS 3 x1", "GROUP_SMS 1; 2 x2"), rows(recents));
		recents.close();
	}
}
