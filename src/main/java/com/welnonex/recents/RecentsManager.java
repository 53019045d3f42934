package com.welnonex.recents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.recents.RecentItem.RecentEventType;

/**
 * The recents: a table of the calls, messages and board events the user had, newest first. An
 * event that is the same as the newest row (same type, same number or recipients) is counted on
 * that row instead of making a new one.
 */
public class RecentsManager {

	private static final String DATABASE_NAME = "recents.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "Recents";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_FIRST_LINE = "first_line";
	private static final String COLUMN_SECOND_LINE = "second_line";
	private static final String COLUMN_COMMUNICATION_DATA = "communication_data";
	private static final String COLUMN_RELEVANT_OBJECT_ID = "relevant_object_id";
	private static final String COLUMN_TIME = "time";
	private static final String COLUMN_REPEATED = "repeated";
	private static final String COLUMN_NEW_EVENTS = "new_events";

	private static final String NEWEST_FIRST = COLUMN_TIME + " DESC, " + COLUMN_ID + " DESC";

	private final SQLiteOpenHelper _dbHelper;
	private final SQLiteDatabase _database;

	public RecentsManager(Context context) {
		_dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				database.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ COLUMN_TYPE + " TEXT, " + COLUMN_FIRST_LINE + " TEXT, " + COLUMN_SECOND_LINE + " TEXT, "
						+ COLUMN_COMMUNICATION_DATA + " TEXT, " + COLUMN_RELEVANT_OBJECT_ID + " INTEGER, "
						+ COLUMN_TIME + " INTEGER, " + COLUMN_REPEATED + " INTEGER, " + COLUMN_NEW_EVENTS + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				database.execSQL("DROP TABLE IF EXISTS " + TABLE);
				onCreate(database);
			}
		};
		_database = _dbHelper.getWritableDatabase();
	}

	public void close() {
		_dbHelper.close();
	}

	/**
	 * Deletes every row, as the rest of the local data goes when the device is forgotten.
	 */
	public void clear() {
		_database.delete(TABLE, null, null);
	}

	/**
	 * Every row, newest first; read each with dbCursorToRecentItem.
	 */
	public Cursor getCursor() {
		return _database.query(TABLE, null, null, null, null, null, NEWEST_FIRST);
	}

	public static RecentItem dbCursorToRecentItem(Cursor cursor) {
		return new RecentItem(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)),
				RecentEventType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE))),
				cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FIRST_LINE)),
				cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SECOND_LINE)),
				cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_COMMUNICATION_DATA)),
				cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_RELEVANT_OBJECT_ID)),
				cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME)),
				cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REPEATED)),
				cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NEW_EVENTS)));
	}

	/**
	 * Something the user sent to a ring's contacts: the recipients' names, with the ring's title
	 * as the second line.
	 */
	public void addRecentEvent(RecentEventType type, RingInfo ringInfo, String displayText, String communicationData) {
		addEvent(type, displayText, ringInfo == null ? null : ringInfo.getTitleForUser(), communicationData,
				ringInfo == null ? -1 : ringInfo.id);
	}

	/**
	 * A call or message that came in from a ring contact.
	 */
	public void addIncomingEvent(RecentEventType type, String firstLine, String secondLine, int recId, String number) {
		addEvent(type, firstLine, secondLine, number, recId);
	}

	/**
	 * The user answers an incoming or missed event: a call back, a message back.
	 */
	public void addReciprocalRecentEvent(RecentItem item) {
		RecentEventType type = item.getType();
		if (type == RecentEventType.INCOMING_CALL || type == RecentEventType.MISSED_CALL) {
			type = RecentEventType.OUTGOING_CALL;
		} else if (type == RecentEventType.INCOMING_SMS) {
			type = RecentEventType.OUTGOING_SMS;
		} else if (type == RecentEventType.INCOMING_EMAIL) {
			type = RecentEventType.OUTGOING_EMAIL;
		}
		addEvent(type, item.getFirstLine(), item.getSecondLine(), item.getCommunicationData(), item.getRelevantObjectId());
	}

	/**
	 * The user does the same outgoing event again.
	 */
	public void recentItemRepeated(RecentItem item) {
		addEvent(item.getType(), item.getFirstLine(), item.getSecondLine(), item.getCommunicationData(),
				item.getRelevantObjectId());
	}

	/**
	 * A board or chat (BOARD or CHAT): one row each, showing its title, its last post and how many
	 * posts are new; it moves to the time of its last post.
	 */
	public synchronized void setBoardEvent(RecentEventType type, String title, String lastPost, long boardId, long time,
			int newEventsCount) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, type.name());
		values.put(COLUMN_FIRST_LINE, title);
		values.put(COLUMN_SECOND_LINE, lastPost);
		values.put(COLUMN_RELEVANT_OBJECT_ID, boardId);
		values.put(COLUMN_TIME, time);
		values.put(COLUMN_REPEATED, 1);
		values.put(COLUMN_NEW_EVENTS, newEventsCount);
		String[] row = new String[] { type.name(), String.valueOf(boardId) };
		if (_database.update(TABLE, values, COLUMN_TYPE + " = ? AND " + COLUMN_RELEVANT_OBJECT_ID + " = ?", row) == 0) {
			_database.insert(TABLE, null, values);
		}
	}

	private synchronized void addEvent(RecentEventType type, String firstLine, String secondLine,
			String communicationData, long relevantObjectId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_FIRST_LINE, firstLine);
		values.put(COLUMN_SECOND_LINE, secondLine);
		values.put(COLUMN_RELEVANT_OBJECT_ID, relevantObjectId);
		values.put(COLUMN_TIME, System.currentTimeMillis());

		Cursor newest = _database.query(TABLE, null, null, null, null, null, NEWEST_FIRST, "1");
		try {
			if (newest.moveToFirst()) {
				RecentItem last = dbCursorToRecentItem(newest);
				if (last.getType() == type && equal(last.getCommunicationData(), communicationData)) {
					values.put(COLUMN_REPEATED, last.getRepeatedEventsCount() + 1);
					_database.update(TABLE, values, COLUMN_ID + " = ?", new String[] { String.valueOf(last.getId()) });
					return;
				}
			}
		} finally {
			newest.close();
		}
		values.put(COLUMN_TYPE, type.name());
		values.put(COLUMN_COMMUNICATION_DATA, communicationData);
		values.put(COLUMN_REPEATED, 1);
		values.put(COLUMN_NEW_EVENTS, 0);
		_database.insert(TABLE, null, values);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
