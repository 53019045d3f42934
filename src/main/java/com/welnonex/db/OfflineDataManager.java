/*
 * Stores and reads ring data in a local SQLite database: rings, their entries, each entry's
 * contacts (recs), each rec's typed properties, a Recent table and a PhoneNorm table of normalized
 * phone numbers. A CategoriesDataManager is kept in step with every rec and property write. open()
 * must run first, because it fetches the writable database and gives the same handle to the
 * categories manager; most methods return null, false, 0 or -1 while that handle is null. Writes
 * go down the tree from ring to entry to rec to property, and deletes walk the same tree, usually
 * inside SQLite transactions that can nest. Reads rebuild the pojo tree from cursors, with one
 * query per level or with an IN list for the properties.
 */
package com.welnonex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welnonex.WelnonexApplication;
import com.welnonex.communication.pojos.CallerIDdata;
import com.welnonex.communication.pojos.LOR;
import com.welnonex.communication.pojos.Property;
import com.welnonex.communication.pojos.PropertyTypes;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingIdentification;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.communication.pojos.User;
import com.welnonex.communication.pojos.getuserdetails.UserEmail;
import com.welnonex.communication.pojos.recents.RecentContact;
import com.welnonex.communication.pojos.recents.RecentContactAggrigated;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.Category;
import com.welnonex.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance owns one helper and at most one open database handle at a time. It holds no locks
 * of its own. The transaction wrappers and the multi-step writes below all act on that single
 * shared _database handle, so callers that share an instance also share its transaction state.
 */
public class OfflineDataManager {

	/**
	 * Column names of the Recent table. They are public so that other code can write rows that
	 * createRecentContactFromCursor reads back by name.
	 */
	public static final String COLUMN_RECENTS_ID = "id";
	public static final String COLUMN_RECENTS_CONTACT = "contact";
	public static final String COLUMN_RECENTS_TYPE = "type";
	public static final String COLUMN_RECENTS_TIME = "time";
	public static final String COLUMN_RECENTS_RING_TITLE = "ring_title";
	public static final String COLUMN_RECENTS_TITLE = "title";

	/**
	 * Caps the rows returned for each ring in getContactsBySearch through its LIMIT clause, so a
	 * ring with 400 matching recs contributes only its first 150 by title.
	 */
	static final int MAX_RECS_FOR_RING = 150;
	/**
	 * SQLiteDatabase.insert returns -1 when a row cannot be inserted. Comparing this boxed Long
	 * with a primitive long result unboxes it, so the == test is numeric rather than a reference
	 * test.
	 */
	public static final Long ERROR_INSERT = -1L;

	/**
	 * SQL fragments padded with spaces so they can be concatenated with no extra separators. DOT
	 * and the parentheses carry no padding, so "Ring_entry_contact" + DOT + "id" stays a single
	 * token.
	 */
	static final String DOT_COMMA = " ; ";
	static final String DOT = ".";
	static final String EQUALS = " = ";
	static final String QUESTION_MARK = " ? ";
	static final String SPACE = " ";
	static final String LIKE = " LIKE ";
	static final String ALL = " * ";
	static final String SELECT = " SELECT ";
	static final String FROM = " FROM ";
	static final String COMMA = " , ";
	static final String ON = " ON ";
	static final String AND = " AND ";
	static final String OR = " OR ";
	static final String LEFT_PARANTHESES = "(";
	static final String RIGHT_PARANTHESES = ")";
	static final String IN = " IN ";
	static final String ORDER_BY = " ORDER BY ";
	static final String LIMIT = " LIMIT ";
	static final String WHERE = " WHERE ";
	static final String DESC = " DESC ";
	static final String AS = " AS ";
	/**
	 * The order matters: createRingInfoFromCursor reads the columns by position, from 0 ("id") to
	 * 19 ("ring_share_permission"). Inserting or moving a name here shifts every later field, for
	 * example index 7 is the one read as the generate_caller_id flag.
	 */
	private String[] _ringColumns = { "id", "last_update", "title",
			"private_title", "can_share", "status", "sharing_status",
			"generate_caller_id", "images_num", "direction", "info",
			"share_url", "ringify_note", "used_by_num", "was_shared_with_all",
			"share_permission", "edit_permission", "settings_permission",
			"ring_edit_permission", "ring_share_permission" };

	/**
	 * createRingEntryFromCursor reads positions 0, 1 and 2 as id, last_update and status, and
	 * getRingEntryIdFromCursor reads position 0, so "id" must stay first.
	 */
	private String[] _ringEntryColumns = { "id", "last_update", "status",
			"ring_id" };
	/**
	 * getRingEntryContactIdFromCursor reads position 0 as the rec id, so "id" must stay first. The
	 * other columns are read by name.
	 */
	private String[] _ringEntryContactColumns = { "id", "last_update",
			"relation", "role_in_ring", "ring_entry_id", "search", "title",
			"subtitle", "hasring", "hasringya", "user_id" };
	/**
	 * getPropertyIdFromCursor reads position 0, so "id" must stay the first column of any query
	 * built from this array.
	 */
	private String[] _propertyColumns = { "id", "type", "value",
			"ring_entry_contact_id" };

	/**
	 * Holds no id column. createRecentContactFromCursor reads every field by name, and
	 * getRecentContactAggrigated orders by the time column.
	 */
	private String[] _recentColumns = { COLUMN_RECENTS_CONTACT,
			COLUMN_RECENTS_TYPE, COLUMN_RECENTS_TIME,
			COLUMN_RECENTS_RING_TITLE, COLUMN_RECENTS_TITLE };

	/**
	 * Created in the constructor and kept for the life of the instance. close() closes it but does
	 * not drop it, so open() can be called again later.
	 */
	private MySQLiteHelper _dbHelper;
	/**
	 * Null until open() and again after close(). Almost every method checks it first and returns a
	 * neutral value rather than touching the database.
	 */
	private SQLiteDatabase _database;
	/**
	 * Receives the same database handle in open() and loses it in close(). Role and
	 * groupable-property categories are written through it alongside the rows here.
	 */
	private CategoriesDataManager _categoriesDataManager;

	/**
	 * The constructor does not open the database. Callers must call open() before any read or
	 * write, or they get null, false, 0 or -1 back.
	 */
	public OfflineDataManager(Context context) {
		_dbHelper = new MySQLiteHelper(context);
		setCategoriesDataManager(new CategoriesDataManager());
	}


	public void open() throws SQLException {
		Logger.log(Logger.LogLevel.DEBUG, "DatabaseOpenBug: OfflineDataManager: open()");
		// Through the helper this may create or upgrade the schema on first use, and it throws
		// SQLException if the file cannot be opened for writing.
		_database = _dbHelper.getWritableDatabase();
		// The categories manager gets the very handle that the transactions here begin and end on.
		// Its writes therefore fall inside whatever transaction is open on that handle.
		getCategoriesDataManager().setDatabase(_database);
	}

	/**
	 * Closing the helper closes the database it handed out. Both references are then nulled, so
	 * later calls fall back to their null checks instead of using a closed handle.
	 */
	public void close() {
		Logger.log(Logger.LogLevel.DEBUG, "DatabaseOpenBug: OfflineDataManager: close()");

		if (_dbHelper != null) {
			_dbHelper.close();
		}
		_database = null;
		getCategoriesDataManager().setDatabase(null);

	}
	
	/**
	 * Builds one entry with its recs, but each rec gets only the properties whose type is one of
	 * the four codes listed in the IN clause below. It returns null when the entry row is missing,
	 * when a rec id or rec row cannot be read, or on an exception while reading the entry row.
	 * Exceptions while reading recs or properties are only logged, so the entry can come back
	 * without contacts, or with contacts that have no properties.
	 */
	private RingEntry getRingEntryBetterPerformancesGroupMessageProperties(
			int id) {
		if (_database == null)
			return null;
		RingEntry ringEntry = null;
		Cursor cursor = null;
		try {
			// Get Ring Entry Data
			String table = "Ring_entry";
			String[] columns = _ringEntryColumns;
			String selection = "id = " + QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			// getCount is used only to tell a missing entry from a present one. The query is by
			// primary key, so at most one row is expected.
			int numberOfRows = cursor.getCount();
			if (numberOfRows > 0) {
				cursor.moveToFirst();
				ringEntry = createRingEntryFromCursor(cursor);
			} else {
				// Returning here still runs the outer finally, which closes the entry cursor.
				return null;
			}

			// get Rec data
			Cursor recsCursor = null;
			try {
				String recsTable = "Ring_entry_contact";
				String[] recsColumns = _ringEntryContactColumns;
				String recsSelection = "ring_entry_id = " + QUESTION_MARK;
				String[] recsSelectionArgs = new String[] { Integer
						.toString(id) };
				String recsGroupBy = null;
				String recsHaving = null;
				String recsOrderBy = null;
				recsCursor = _database.query(recsTable, recsColumns,
						recsSelection, recsSelectionArgs, recsGroupBy,
						recsHaving, recsOrderBy);

				int numberOfRecs = recsCursor.getCount();
				if (numberOfRecs > 0) {

					// Each rec id is seeded with an empty list before the property query runs. A
					// property row can then append to its owner's list without a null check, and
					// recsIds keeps the ids in cursor order for the attach loop.
					HashMap<Integer, List<Property>> recIdToPropertiesListMap = new HashMap<Integer, List<Property>>();
					HashMap<Integer, RingEntryContact> recIdToRecMap = new HashMap<Integer, RingEntryContact>();
					List<Integer> recsIds = new ArrayList<Integer>();

					recsCursor.moveToFirst();
					// Walks every rec row of the entry. A single unreadable row makes the whole
					// method return null rather than skip that rec.
					while (recsCursor.isAfterLast() == false) {

						int ringEntryContactId = getRingEntryContactIdFromCursor(recsCursor);
						// getRingEntryContactIdFromCursor returns -1 when position 0 cannot be
						// read. Returning from inside the nested try still closes both open
						// cursors through their finally blocks.
						if (ringEntryContactId == -1)
							return null;
						recsIds.add(ringEntryContactId);
						recIdToPropertiesListMap.put(ringEntryContactId,
								new ArrayList<Property>());

						RingEntryContact ringEntryContact = createRingEntryContactWithTitleFromCursor(recsCursor);
						if (ringEntryContact == null)
							return null;
						recIdToRecMap.put(ringEntryContactId, ringEntryContact);

						recsCursor.moveToNext();
					} // end loop recsCursors cursor
					
					
					
					// Get property Data using IN statement
					Collection<RingEntryContact> recs = recIdToRecMap
							.values();
					// The array is filled from the map's values before any properties are
					// attached. It holds the same objects that the attach loop below edits, so the
					// properties still reach the returned contacts. Contacts come out in HashMap
					// order, not in cursor order.
					RingEntryContact[] recsArray = new RingEntryContact[recs
							.size()];
					recs.toArray(recsArray);

					// Selects the four columns that createPropertyFromCursor and the owner lookup
					// read by name.
					String propertiesSelect = " SELECT " + "Properties.id"
							+ COMMA + "Properties.type" + COMMA
							+ "Properties.value" + COMMA
							+ "Properties.ring_entry_contact_id";
					String propertiesFrom = " FROM " + "Properties";
					// The IN list is built from integer ids, so it is literal text with no bound
					// arguments. For recs 12 and 15 the clause reads "ring_entry_contact_id IN
					// (12,15) AND Properties.type IN (21013 , 31020 , 31520 , 32020)".
					String propertiesWhere = " WHERE "
							+ "ring_entry_contact_id" + IN
							+ RecsStatementsUtils.getInStatementFromList(recsIds)

							+ " AND " + "Properties.type" + IN + LEFT_PARANTHESES
							+ "21013" + COMMA
							+ "31020" + COMMA
							+ "31520" + COMMA
							+ "32020"
							+ RIGHT_PARANTHESES;
					String propertiesWhileStatement = propertiesSelect
							+ propertiesFrom + propertiesWhere;
					Cursor propertiesCursor = null;
					try {
						propertiesCursor = _database.rawQuery(
								propertiesWhileStatement, null);
						int numberOfProperties = propertiesCursor.getCount();

						if (numberOfProperties > 0) {

							// add properties to ring entry contacts
							propertiesCursor.moveToFirst();
							while (propertiesCursor.isAfterLast() == false) {
								Property property = createPropertyFromCursor(propertiesCursor);
								// The owner id always belongs to one of the seeded recs, because
								// the IN list holds only those ids. That is why the map lookup on
								// the next line can skip its null check.
								int belongingRecId = propertiesCursor
										.getInt(propertiesCursor
												.getColumnIndex("ring_entry_contact_id"));
								List<Property> existingPropertiesForBelongingRec = recIdToPropertiesListMap
										.get(belongingRecId);
								existingPropertiesForBelongingRec.add(property);
								recIdToPropertiesListMap.put(belongingRecId,
										existingPropertiesForBelongingRec);

								propertiesCursor.moveToNext();
							}

							// Goes through the recs in cursor order. A rec with no matching
							// property keeps whatever properties value
							// createRingEntryContactWithTitleFromCursor left on it, which that
							// method never sets.
							for (int recId : recsIds) {
								List<Property> propertiesOfRec = recIdToPropertiesListMap
										.get(recId);

								if (propertiesOfRec.size() > 0) {
									RingEntryContact belongingRec = recIdToRecMap
											.get(recId);
									Property[] propertiesOfRecArray = new Property[propertiesOfRec
											.size()];
									propertiesOfRec.toArray(propertiesOfRecArray);
									belongingRec.properties = propertiesOfRecArray;
									recIdToRecMap.put(recId, belongingRec);
								}
							}
						}

					} catch (Exception e) {
						// A failed property query is only logged. The contacts are still attached
						// below, with the properties that were set before the failure.
						Logger.log(
								Logger.LogLevel.DEBUG,
								"DB: Exception: getRingEntryBetterPerformances id: "
										+ id + " propertiesCursor");
						Logger.catchAll(e);

					} finally {
						if (propertiesCursor != null)
							propertiesCursor.close();
					}
					// contacts is assigned only when the entry has at least one rec. An entry with
					// no recs keeps the value RingEntry starts with.
					ringEntry.contacts = recsArray;
				}
			} catch (Exception e) {
				Logger.log(Logger.LogLevel.DEBUG,
						"DB: Exception: getRingEntryBetterPerformances id: "
								+ id + " recsCursor");
				Logger.catchAll(e);
			} finally {
				if (recsCursor != null)
					recsCursor.close();
			}
		} catch (Exception e) {
			// An exception while reading the entry row drops the result entirely. Failures in the
			// inner blocks are caught before they reach here.
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingEntryBetterPerformances id: " + id
							+ " cursor");
			Logger.catchAll(e);
			ringEntry = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ringEntry;
	}
	
	/**
	 * Loads the ring row by its string id, then rebuilds each of its entries through the four-type
	 * property loader above. A missing ring, an unreadable entry id, or any entry that loads as
	 * null gives null for the whole ring. An exception while listing entries keeps the ring but
	 * leaves ringentries unset.
	 */
	public RingInfo getRingInfoGroupMessageProperties(String id) {

		if (_database == null)
			return null;
		RingInfo ringInfo = null;
		Cursor ringCursor = null;

		try {
			// The start time is logged here and in every loop pass, giving the elapsed
			// milliseconds after each entry is loaded.
			long startMillisecs = System.currentTimeMillis();
			Logger.log(Logger.LogLevel.DEBUG,
					"getRingInfo Performance Test:-----------------------------------------------------------");
			Logger.log(Logger.LogLevel.DEBUG,
					"getRingInfo Performance Test: Starts Currmillisecs: "
							+ startMillisecs);

			String ringTable = "Ring";
			String[] ringColumns = _ringColumns;
			String ringSelection = "id" + EQUALS + QUESTION_MARK;
			String[] ringSelectionArgs = new String[] { id };
			String ringGroupBy = null;
			String ringHaving = null;
			String ringOrderBy = null;

			ringCursor = _database.query(ringTable, ringColumns, ringSelection,
					ringSelectionArgs, ringGroupBy, ringHaving, ringOrderBy);

			// A ring id with no row gives null. The early return still closes ringCursor in the
			// outer finally.
			int numberOfRings = ringCursor.getCount();
			if (numberOfRings > 0) {
				ringCursor.moveToFirst();
				ringInfo = createRingInfoFromCursor(ringCursor);
			} else {
				return null;
			}

			// Get Ring Entries Cursors
			Cursor ringEntryCursor = null;
			try {
				String ringEntryTable = "Ring_entry";
				String[] ringEntryColumns = _ringEntryColumns;
				String ringEntrySelection = "ring_id" + EQUALS
						+ QUESTION_MARK;
				String[] ringEntrySelectionArgs = new String[] { id };
				String ringEntryGroupBy = null;
				String ringEntryHaving = null;
				String ringEntryOrderBy = null;

				ringEntryCursor = _database.query(ringEntryTable,
						ringEntryColumns, ringEntrySelection,
						ringEntrySelectionArgs, ringEntryGroupBy,
						ringEntryHaving, ringEntryOrderBy);

				int numberOfRingEntries = ringEntryCursor.getCount();
				if (numberOfRingEntries > 0) {

					// now go over all the cursors get all the ring entries data
					// and save them in the ringInfo
					RingEntry[] ringEntries = new RingEntry[numberOfRingEntries];
					// pos indexes the array, whose size comes from getCount, so it runs from 0 to
					// count - 1 as the cursor advances one row per pass.
					int pos = 0;
					ringEntryCursor.moveToFirst();
					while (ringEntryCursor.isAfterLast() == false) {

						int ringEntryId = getRingEntryIdFromCursor(ringEntryCursor);
						Logger.log(
								Logger.LogLevel.DEBUG,
								"getRingInfo Performance Test: ringEntryId: "
										+ ringEntryId + " Pos in Ring: "
										+ pos + " Total time passed: "
										+ (System.currentTimeMillis() - startMillisecs));

						// One bad entry discards the ring already built. Callers cannot tell it
						// apart from a ring that does not exist.
						if (ringEntryId == -1)
							return null;
						// Each entry costs its own entry, rec and property queries, so the total
						// time grows with the number of entries; the timing log above measures
						// this.
						RingEntry ringEntry =
								getRingEntryBetterPerformancesGroupMessageProperties(ringEntryId);
						if (ringEntry == null)
							return null;
						ringEntries[pos] = ringEntry;
						pos++;
						ringEntryCursor.moveToNext();
					}
					// Set only after every entry loaded. A ring with no entry rows keeps
					// ringentries unset rather than getting an empty array.
					ringInfo.ringentries = ringEntries;
				}
			} catch (Exception e) {
				// Errors in the entry phase are logged, and the ring is returned without
				// ringentries, not as null.
				Logger.log(Logger.LogLevel.DEBUG,
						"DB: Exception: getRingInfo id: " + id
								+ " Getting getRingEntries");
				Logger.catchAll(e);
			} finally {
				if (ringEntryCursor != null)
					ringEntryCursor.close();
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingInfo id: " + id);
			Logger.catchAll(e);
			ringInfo = null;
		} finally {
			if (ringCursor != null)
				ringCursor.close();
		}
		return ringInfo;

	}
	
	/**
	 * Same walk as getRingInfoGroupMessageProperties, but entries are loaded without any
	 * properties. A missing ring leaves ringInfo null instead of returning early, and the
	 * finish-time log also runs on that path.
	 */
	public RingInfo getRingInfoWithoutProperties(String id) {

		if (_database == null)
			return null;
		RingInfo ringInfo = null;
		Cursor ringCursor = null;

		try {
			long startMillisecs = System.currentTimeMillis();
			Logger.log(Logger.LogLevel.DEBUG,
					"Performance Test: getRingInfoWithoutProperties -----------------------------------------------------------");
			Logger.log(Logger.LogLevel.DEBUG,
					"Performance Test: getRingInfoWithoutProperties Starts Currmillisecs: "
							+ startMillisecs);

			String ringTable = "Ring";
			String[] ringColumns = _ringColumns;
			String ringSelection = "id" + EQUALS + QUESTION_MARK;
			String[] ringSelectionArgs = new String[] { id };
			String ringGroupBy = null;
			String ringHaving = null;
			String ringOrderBy = null;

			ringCursor = _database.query(ringTable, ringColumns, ringSelection,
					ringSelectionArgs, ringGroupBy, ringHaving, ringOrderBy);

			// The entry lookup runs only inside this branch, so a missing ring never issues the
			// entry query.
			int numberOfRings = ringCursor.getCount();
			if (numberOfRings > 0) {
				ringCursor.moveToFirst();
				ringInfo = createRingInfoFromCursor(ringCursor);

				// Get Ring Entries Cursors
				Cursor ringEntryCursor = null;
				try {
					String ringEntryTable = "Ring_entry";
					String[] ringEntryColumns = _ringEntryColumns;
					String ringEntrySelection = "ring_id" + EQUALS
							+ QUESTION_MARK;
					String[] ringEntrySelectionArgs = new String[] { id };
					String ringEntryGroupBy = null;
					String ringEntryHaving = null;
					String ringEntryOrderBy = null;

					ringEntryCursor = _database.query(ringEntryTable,
							ringEntryColumns, ringEntrySelection,
							ringEntrySelectionArgs, ringEntryGroupBy,
							ringEntryHaving, ringEntryOrderBy);

					int numberOfRingEntries = ringEntryCursor.getCount();
					if (numberOfRingEntries > 0) {

						// now go over all the cursors get all the ring entries data
						// and save them in the ringInfo
						RingEntry[] ringEntries = new RingEntry[numberOfRingEntries];
						int pos = 0;
						ringEntryCursor.moveToFirst();
						while (ringEntryCursor.isAfterLast() == false) {

							int ringEntryId = getRingEntryIdFromCursor(ringEntryCursor);

							if (ringEntryId == -1)
								return null;
							// Loads the entry's recs only, which is cheaper than the property
							// loaders because no Properties query runs.
							RingEntry ringEntry = getRingEntryBetterPerformancesWithtoutProperties(ringEntryId);

							if (ringEntry == null)
								return null;
							ringEntries[pos] = ringEntry;

							pos++;
							ringEntryCursor.moveToNext();
						}
						ringInfo.ringentries = ringEntries;
					}
				} catch (Exception e) {
					Logger.log(Logger.LogLevel.DEBUG,
							"DB: Exception: getRingInfo id: " + id
									+ " Getting getRingEntries");
					Logger.catchAll(e);
				} finally {
					if (ringEntryCursor != null)
						ringEntryCursor.close();
				}
			}
			// Logs the total elapsed milliseconds. This line is skipped when an entry returns
			// null, because that path leaves the method early.
			Logger.log(
					Logger.LogLevel.DEBUG,
					"Performance Test: getRingInfoWithoutProperties: finished millisecs: "
							+ (System.currentTimeMillis() - startMillisecs));
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingInfo id: " + id);
			Logger.catchAll(e);
			ringInfo = null;
		} finally {
			if (ringCursor != null)
				ringCursor.close();
		}
		return ringInfo;

	}

	/**
	 * Mirrors getRingEntryBetterPerformancesGroupMessageProperties without the Properties query.
	 * The entry and its recs come back, each rec with properties unset. The same null returns
	 * apply when the entry or a rec row cannot be read.
	 */
	private RingEntry getRingEntryBetterPerformancesWithtoutProperties(int id) {
		if (_database == null)
			return null;
		RingEntry ringEntry = null;
		Cursor cursor = null;
		try {
			// Get Ring Entry Data
			String table = "Ring_entry";
			String[] columns = _ringEntryColumns;
			String selection = "id = " + QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			if (numberOfRows > 0) {
				cursor.moveToFirst();
				ringEntry = createRingEntryFromCursor(cursor);
			} else {
				return null;
			}

			// get Rec data
			Cursor recsCursor = null;
			try {
				String recsTable = "Ring_entry_contact";
				String[] recsColumns = _ringEntryContactColumns;
				String recsSelection = "ring_entry_id = " + QUESTION_MARK;
				String[] recsSelectionArgs = new String[] { Integer
						.toString(id) };
				String recsGroupBy = null;
				String recsHaving = null;
				String recsOrderBy = null;
				recsCursor = _database.query(recsTable, recsColumns,
						recsSelection, recsSelectionArgs, recsGroupBy,
						recsHaving, recsOrderBy);

				// With no rec rows, contacts is never assigned, so the entry keeps RingEntry's
				// starting value.
				int numberOfRecs = recsCursor.getCount();
				if (numberOfRecs > 0) {

					HashMap<Integer, RingEntryContact> recIdToRecMap = new HashMap<Integer, RingEntryContact>();
					List<Integer> recsIds = new ArrayList<Integer>();

					recsCursor.moveToFirst();
					while (recsCursor.isAfterLast() == false) {

						int ringEntryContactId = getRingEntryContactIdFromCursor(recsCursor);
						if (ringEntryContactId == -1)
							return null;
						recsIds.add(ringEntryContactId);

						RingEntryContact ringEntryContact = createRingEntryContactWithTitleFromCursor(recsCursor);
						if (ringEntryContact == null)
							return null;
						recIdToRecMap.put(ringEntryContactId, ringEntryContact);

						recsCursor.moveToNext();
					} // end loop recsCursors cursor

					// As in the other loaders, the contacts array follows HashMap iteration order,
					// not the order of the rec rows.
					Collection<RingEntryContact> recs = recIdToRecMap.values();
					RingEntryContact[] recsArray = new RingEntryContact[recs
							.size()];
					recs.toArray(recsArray);
					ringEntry.contacts = recsArray;
				}
			} catch (Exception e) {
				Logger.log(Logger.LogLevel.DEBUG,
						"DB: Exception: getRingEntryBetterPerformances id: "
								+ id + " recsCursor");
				Logger.catchAll(e);
			} finally {
				if (recsCursor != null)
					recsCursor.close();
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingEntryBetterPerformances id: " + id
							+ " cursor");
			Logger.catchAll(e);
			ringEntry = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ringEntry;
	}

	/**
	 * A pass-through to the categories manager. It relies on open() having given that manager a
	 * database.
	 */
	public List<Integer> getValidCategoriesForRing(int ringId) {
		return getCategoriesDataManager()
				.getValidCategoriesForRing(ringId);
	}
	
	/**
	 * Times the categories manager's map build and logs the elapsed milliseconds. The result is
	 * passed through unchanged, including null if the manager returns null.
	 */
	public Map<Category, Map<String, List<String>>> getCategoryToRecsMap(
			int ringId) {

		long startMillisecs = System.currentTimeMillis();
		Logger.log(Logger.LogLevel.DEBUG,
				"Performance Test: getCategoryToRecsMap: started millisecs: "
						+ startMillisecs);

		Map<Category, Map<String, List<String>>> result = getCategoriesDataManager()
				.getCategoriesToRecsMap(ringId);

		Logger.log(Logger.LogLevel.DEBUG,
				"Performance Test: getCategoryToRecsMap: finished millisecs: "
						+ (System.currentTimeMillis() - startMillisecs));

		return result;
	}

	/**
	 * These three wrappers must be called in begin, mark-successful, end order. Ending a
	 * transaction that was never marked successful rolls it back, and all three are silent no-ops
	 * while the database is closed.
	 */
	public void setBeginTransaction() {
		if (_database != null)
			_database.beginTransaction();
	}

	/**
	 * Marks the current transaction to commit at the next endTransaction. No statements may run on
	 * the handle between this call and that end.
	 */
	public void setTransactionSuccessful() {
		if (_database != null)
			_database.setTransactionSuccessful();
	}

	/**
	 * Commits if the transaction was marked successful, otherwise rolls back. When nested, a
	 * rollback here makes the outer transaction roll back as well.
	 */
	public void endTransaction() {
		if (_database != null)
			_database.endTransaction();
	}

	/**
	 * Applies a precomputed diff to one entry inside one transaction, in this order: shallow entry
	 * update, rec adds, rec deletes, rec shallow updates, property adds, deletes and updates, then
	 * title recalculation. Any step that fails returns false before setTransactionSuccessful, so
	 * the endTransaction in finally rolls back every row and category change made on the shared
	 * handle. A closed database makes beginTransaction throw; that exception is caught and gives
	 * false.
	 */
	public boolean updateAllChangesInRingEntry(int ringId,
			RingEntry updatedRingEntry, List<RingEntryContact> recsToAdd,
			List<RingEntryContact> recsToDelete,
			List<RingEntryContact> shallowUpdatedChangedRecs,
			Map<Integer, ArrayList<Property>> recsPropertiesToAdd,
			Map<Integer, ArrayList<Property>> recsPropertiesToDelete,
			Map<Integer, ArrayList<Property>> recsPropertiesToUpdate,
			List<RingEntryContact> recsToRecalculateTitle) {

		try {
			_database.beginTransaction();

			// Shallow Update ringEntry and deal with categories manager
			boolean shallowUpdateRingEntryResult = shallowUpdateRingEntry(
					updatedRingEntry, ringId);
			// The entry row is written first. A failure here leaves nothing to undo, because no
			// other step has run yet.
			if (shallowUpdateRingEntryResult == false) {
				Logger.d("Text", ("FailedSingleTransactionException : "
						+ "offlineDataManager: shallowUpdateRingEntryResult failed: "
						+ "updatedShallowRingEntry.id: " + updatedRingEntry.id
						+ " ringId: " + ringId));
				return false;
			}

			// add Recs
			if (recsToAdd != null) {
				// New recs are inserted together with their own properties, role category and
				// "Other" placeholders by the private saveRingEntryContact, which adds no
				// transaction of its own.
				for (RingEntryContact recToAdd : recsToAdd) {
					boolean result = saveRingEntryContact(recToAdd,
							updatedRingEntry.id, ringId, false);
					if (result == false) {
						Logger.d("Text", ("FailedSingleTransactionException : "
								+ "offlineDataManager: shallowUpdateRingEntryResult failed: "
								+ "updatedShallowRingEntry.id: "
								+ updatedRingEntry.id + " ringId: " + ringId
								+ " recToAdd: " + recToAdd.id));
						return false;
					}
				}
			}

			// delete recs
			if (recsToDelete != null) {
				for (RingEntryContact recToDelete : recsToDelete) {
					// Removes the rec's categories, its row, its PhoneNorm rows and its
					// properties. The owning ring id is needed for the per-property cleanup.
					boolean result = deleteRingEntryContact(recToDelete.id,
							ringId);
					if (result == false) {
						Logger.d("Text", ("FailedSingleTransactionException : "
								+ "offlineDataManager: deleteRingEntryContact failed: "
								+ "updatedShallowRingEntry.id: "
								+ updatedRingEntry.id + " ringId: " + ringId
								+ " recToDelete: " + recToDelete.id));
						return false;
					}
				}
			}

			// shallow update recs
			if (shallowUpdatedChangedRecs != null) {
				// Only the scalar rec columns and the role category change here. Title, subtitle
				// and search are refreshed by the title step at the end, and only for recs listed
				// in recsToRecalculateTitle.
				for (RingEntryContact recsToShallowUpdate : shallowUpdatedChangedRecs) {
					boolean result = shallowUpdateRingEntryContact(
							recsToShallowUpdate, updatedRingEntry.id, ringId);
					if (result == false) {
						Logger.d("Text", ("FailedSingleTransactionException : "
								+ "offlineDataManager: shallowUpdateRingEntryContact failed: "
								+ "updatedShallowRingEntry.id: "
								+ updatedRingEntry.id + " ringId: " + ringId
								+ " recToDelete: " + recsToShallowUpdate.id));
						return false;
					}
				}
			}

			// add properties
			if (recsPropertiesToAdd != null) {
				// Keys are ids of recs that already exist. Each property of a key is inserted
				// under that rec and filed under its groupable category.
				Set<Map.Entry<Integer, ArrayList<Property>>> containingRecIdEntries = recsPropertiesToAdd
						.entrySet();
				if (containingRecIdEntries != null
						&& containingRecIdEntries.size() > 0) {

					for (Map.Entry<Integer, ArrayList<Property>> containingRecIdEntry : containingRecIdEntries) {
						Integer containintRecId = containingRecIdEntry
								.getKey();
						ArrayList<Property> propertiesToAdd = containingRecIdEntry
								.getValue();
						if (propertiesToAdd != null) {
							for (Property propertyToAdd : propertiesToAdd) {

								// A null element fails the whole update rather than being skipped,
								// and the transaction rolls back.
								if (propertyToAdd == null) {
									Logger.d("Text",
											"FailedSingleTransactionException : offlineDataManager: propertyToAdd");
									return false;
								}
								// The inserted row takes the rec id from the map key, not from any
								// field of the property.
								boolean result = saveProperty(propertyToAdd,
										containintRecId, ringId, true);

								if (result == false) {
									Logger.d("Text", ("FailedSingleTransactionException : "
											+ "offlineDataManager: saveProperty failed: "
											+ "updatedShallowRingEntry.id: "
											+ updatedRingEntry.id
											+ " ringId: "
											+ ringId
											+ " containintRecId: "
											+ containintRecId
											+ " propertyToAdd: "
											+ propertyToAdd.id));
									return false;
								}
							}
						}
					}
				}
			}

			// delete properties
			if (recsPropertiesToDelete != null) {
				Set<Map.Entry<Integer, ArrayList<Property>>> containingRecIdEntries = recsPropertiesToDelete
						.entrySet();
				if (containingRecIdEntries != null
						&& containingRecIdEntries.size() > 0) {

					for (Map.Entry<Integer, ArrayList<Property>> containingRecIdEntry : containingRecIdEntries) {
						ArrayList<Property> propertiesToDelete = containingRecIdEntry
								.getValue();
						if (propertiesToDelete != null) {
							for (Property propertyToDelete : propertiesToDelete) {

								if (propertyToDelete == null) {
									Logger.d("Text", ("FailedSingleTransactionException : "
											+ "offlineDataManager: propertyToDelete null: "
											+ "updatedShallowRingEntry.id: "
											+ updatedRingEntry.id
											+ " ringId: " + ringId));
									return false;
								}

								// The owning rec is read from the stored property row instead of
								// from the map key. A property that is no longer stored gives -1
								// and is skipped, so deleting it twice does not fail the update.
								int containingRecId = getRecIdOfProperty(propertyToDelete.id);
								if (containingRecId == -1)
									continue;

								// Passes true so that groupable properties are also removed from
								// their category under the stored value.
								boolean result = deleteProperty(
										propertyToDelete.id, ringId,
										containingRecId, true);

								if (result == false) {
									Logger.d("Text", ("FailedSingleTransactionException : "
											+ "offlineDataManager: deleteProperty failed: "
											+ "updatedShallowRingEntry.id: "
											+ updatedRingEntry.id
											+ " ringId: "
											+ ringId
											+ " containintRecId: "
											+ containingRecId
											+ " propertyToDelete: "
											+ propertyToDelete.id));
									return false;
								}
							}
						}
					}
				}
			}

			// update properties
			if (recsPropertiesToUpdate != null) {
				Set<Map.Entry<Integer, ArrayList<Property>>> containingRecIdEntries = recsPropertiesToUpdate
						.entrySet();
				if (containingRecIdEntries != null
						&& containingRecIdEntries.size() > 0) {

					for (Map.Entry<Integer, ArrayList<Property>> containingRecIdEntry : containingRecIdEntries) {
						Integer containintRecId = containingRecIdEntry
								.getKey();
						ArrayList<Property> propertiesToUpdate = containingRecIdEntry
								.getValue();
						if (propertiesToUpdate != null) {
							for (Property propertyToUpdate : propertiesToUpdate) {

								if (propertyToUpdate == null) {
									Logger.d("Text",
											"FailedSingleTransactionException : offlineDataManager: propertyToUpdate: null");
									return false;
								}

								// updateProperty reads the stored row to find the old category
								// value. An id that is not stored therefore fails here and rolls
								// everything back.
								boolean result = updateProperty(
										propertyToUpdate, containintRecId,
										ringId);

								if (result == false) {
									Logger.d("Text", ("FailedSingleTransactionException : "
											+ "offlineDataManager: updateProperty failed: "
											+ "updatedShallowRingEntry.id: "
											+ updatedRingEntry.id
											+ " ringId: "
											+ ringId
											+ " containintRecId: "
											+ containintRecId
											+ " propertyToUpdate: "
											+ propertyToUpdate.id));
									return false;
								}
							}
						}
					}
				}
			}

			// update title for all the recs that need title recalulation
			if (recsToRecalculateTitle != null) {
				if (recsToRecalculateTitle != null
						&& recsToRecalculateTitle.size() > 0) {
					// Recomputes each rec's title and search text from the in-memory object. The
					// rec passed in must already carry its current properties, or the search
					// column loses their values.
					for (RingEntryContact rec : recsToRecalculateTitle) {
						// Null recs in the list are skipped rather than treated as a failure.
						if (rec != null) {
							boolean result = updateTitleForRec(rec);
							if (result == false) {
								Logger.d(
										"Text",
										("FailedSingleTransactionException : offlineDataManager: updateTitleForRec failed: updatedShallowRingEntry.id: "
												+ updatedRingEntry.id
												+ " ringId: "
												+ ringId
												+ " containintRecId: "
												+ rec.id));
								return false;
							}
						}
					}
				}
			}

			// Reached only when every step above returned true. The commit itself happens in the
			// endTransaction of finally.
			_database.setTransactionSuccessful();
			return true;
		} // end try
		catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: updateAllChangesInRingEntry: "
							+ updatedRingEntry.id);
			Logger.catchAll(e);
			return false;
		} finally {
			// Runs on every exit path, including the early returns, so a transaction begun above
			// is never left open.
			if (_database != null)
				_database.endTransaction();
		}
	}

	/**
	 * Rewrites only the entry's id, last_update, status and ring_id, leaving its recs alone.
	 * update returns the number of rows changed, which is never -1, so an entry id that is not
	 * stored still gives true.
	 */
	private boolean shallowUpdateRingEntry(RingEntry ringEntry, int ringId) {
		boolean result = false;
		if (_database == null)
			result = false;
		else if (ringEntry == null)
			result = false;
		else {
			try {
				int id = ringEntry.id;
				long lastUpdate = ringEntry.lastupdate;
				int status = ringEntry.status;

				// The id is written back into its own row; with where id = ? this leaves the key
				// unchanged.
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("last_update", lastUpdate);
				values.put("status", status);
				values.put("ring_id", ringId);

				String table = "Ring_entry";
				String whereClause = "id" + " = ?";
				String[] whereArgs = new String[] { String.valueOf(id) };
				// Returns the count of matched rows; 0 means no row had this id.
				long returnedResponse = _database.update(table, values,
						whereClause, whereArgs);
				// Only -1 counts as failure here, so a 0-row update counts as success.
				result = ERROR_INSERT != returnedResponse;
			} catch (Exception e) {
				Logger.log(
						Logger.LogLevel.DEBUG,
						"DB: Exception: shallowUpdateRingEntry: inserting new ringEntry.id: "
								+ ringEntry.id);
				Logger.catchAll(e);
			}
		}
		return result;
	}

	/**
	 * Updates a rec's scalar columns. Before that, it moves the rec's ROLE_TYPE category when no
	 * row is stored yet or when the stored role differs from the new one. Title, subtitle, search
	 * and ring_entry_id are not written. As in shallowUpdateRingEntry, an update that matches 0
	 * rows still gives true.
	 */
	private boolean shallowUpdateRingEntryContact(
			RingEntryContact ringEntryContact, int ringEntryId, int ringId) {
		boolean result = false;
		if (_database == null)
			result = false;
		else if (ringEntryContact == null)
			result = false;
		else {

			try {

				// Check if role in ring was changed
				RingEntryContact savedRecInDB = shallowGetRingEntryContact(ringEntryContact.id);

								
				// The first clause can never hold, because ringEntryContact was checked for null
				// above. The move runs when no row is stored, or when both roles are non-null and
				// differ, compared case-sensitively.
				if (((savedRecInDB != null && ringEntryContact == null) ||
						(savedRecInDB == null && ringEntryContact != null) || 
								((savedRecInDB != null && savedRecInDB.roleInRing != null) && 
										(ringEntryContact != null && ringEntryContact.roleInRing != null) 
							 && !savedRecInDB.roleInRing.equals(ringEntryContact.roleInRing)))) {
					
					// An empty or any-case "other" role is treated as "Other", the same as in
					// saveRingEntryContact.
					String oldRoleInRing = "Other";
					String updatedRoleInRing = "Other";
					
					// Example: stored "Kid" and new "" become old "Kid" and new "Other". Stored
					// "other" and new "OTHER" differ case-sensitively, so both map to "Other" and
					// the category call moves "Other" to "Other".
					if (savedRecInDB != null && !savedRecInDB.roleInRing.equals("") && !savedRecInDB.roleInRing.equalsIgnoreCase("Other"))
						oldRoleInRing = savedRecInDB.roleInRing;
					
					// When no row is stored, the old role stays "Other", so the rec is moved out
					// of the "Other" role into its new one.
					if (ringEntryContact != null && !ringEntryContact.roleInRing.equals("") && !ringEntryContact.roleInRing.equalsIgnoreCase("Other"))
						updatedRoleInRing = ringEntryContact.roleInRing;
					
					// ROLE_TYPE is the same category type that saveRingEntryContact files the role
					// under, so the old and new roles must be given in that same form ("Other" for
					// empty).
					boolean updatedSuccessfully = getCategoriesDataManager()
							.updateCategory(ringId,
									CategoriesDataManager.ROLE_TYPE, oldRoleInRing,
									ringEntryContact.id, updatedRoleInRing);
					if (updatedSuccessfully == false)
						return false;
				}

				// These values fill the update below. They come from the object passed in, not
				// from savedRecInDB.
				int id = ringEntryContact.id;
				long lastUpdate = ringEntryContact.lastupdate;
				String relation = ringEntryContact.relation;
				String roleInRing = ringEntryContact.roleInRing;
				boolean hasRing = ringEntryContact.hasring;
				boolean hasWelnonex = ringEntryContact.hasringya;
				int userId = ringEntryContact.userId;

				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("last_update", lastUpdate);
				values.put("relation", relation);
				values.put("role_in_ring", roleInRing);
				values.put("hasring", hasRing ? 1 : 0);
				values.put("hasringya", hasWelnonex ? 1 : 0);
				values.put("user_id", userId);

				// ring_entry_id is not among the columns written, so this update cannot move a rec
				// to another entry.
				long returnedResponse = _database.update(
						"Ring_entry_contact", values, "id = ?",
						new String[] { String.valueOf(id) });
				// A 0-row update still gives true here.
				result = ERROR_INSERT != returnedResponse;

			} catch (Exception e) {
				Logger.log(
						Logger.LogLevel.DEBUG,
						"DB: Exception: shallowUpdateRingEntryContact: inserting new ringEntryContact.id: "
								+ ringEntryContact.id);
				Logger.catchAll(e);
			}
		}
		return result;
	}

	/**
	 * Updates a stored property and keeps its category and PhoneNorm data in step. For a groupable
	 * type, the category moves from the stored value to the new one under the stored type. If no
	 * row with this id is stored, false comes back before any write. Unlike the shallow updates,
	 * it gives true only when at least one row was actually updated.
	 */
	private boolean updateProperty(Property property, int ringEntryContactId,
			int ringId) {
		boolean result = false;
		if (_database == null)
			result = false;
		else if (property == null)
			result = false;
		else {
			try {
				// save property to categories manager
				if (PropertyTypes.isPropertyGroupable(property.type) == true) {
					// Both the old value and the old type come from the stored row, so a property
					// whose type changed is moved out of the category of its previous type.
					Property propertyInDB = getProperty(property.id);
					if (propertyInDB == null)
						return false;
					// The category change is made before the row update. If the row update then
					// matches nothing, the category change remains until the caller's transaction
					// rolls back.
					boolean updatedSuccessfully = getCategoriesDataManager()
							.updateCategory(ringId, Integer.valueOf(propertyInDB.type),
									propertyInDB.value, ringEntryContactId,
									property.value);
					if (updatedSuccessfully == false)
						return false;
				}

				int id = property.id;
				String type = property.type;
				String value = property.value;

				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("type", type);
				values.put("value", value);
				values.put("ring_entry_contact_id", ringEntryContactId);

				String table = "Properties";
				String whereClause = "id" + " = ?";
				String[] whereArgs = new String[] { String.valueOf(id) };
				// Rewrites the whole row, including ring_entry_contact_id, so the property can end
				// up under another rec if a different id is passed in.
				int updatedRows = _database.update(table, values, whereClause,
						whereArgs);

				// phone number types get a normalized copy for caller id lookup
				if (updatedRows>0 && (type.equalsIgnoreCase("21013") ||
						 type.equalsIgnoreCase("22013") ||
						 type.equalsIgnoreCase("22513") ||
						 type.equalsIgnoreCase("23513") ||
						 type.equalsIgnoreCase("24013") ||
						 type.equalsIgnoreCase("25113"))) {

					// Replaces this property's PhoneNorm row only after the Properties row
					// changed. An update that matches no row leaves the old normalized number in
					// place.
					setNormalizedNumber(ringEntryContactId,
						property);
				
				}
				// true only when a row changed. An unknown property id gives false, which fails
				// updateAllChangesInRingEntry.
				result = updatedRows > 0;

			} catch (Exception e) {
				Logger.log(Logger.LogLevel.DEBUG,
						"DB: Exception: updateProperty: inserting new property.id: "
								+ property.id);
				Logger.catchAll(e);
			}
		}
		return result;
	}

	/**
	 * Recomputes title and subtitle from the rec and writes them back to its row together with a
	 * fresh search string. The passed rec is edited in place, so callers see the new title and
	 * subtitle too. It returns true only when the row exists.
	 */
	private boolean updateTitleForRec(RingEntryContact rec) {
		boolean result = false;

		if (_database == null)
			return result;
		if (rec == null)
			return result;

		try {

			// Index 0 is the title and index 1 the subtitle, the same pair saveRingEntryContact
			// stores on insert.
			String[] titleAndSubtitle = PropertyTypes.calcContactTitles(rec);
			String title = titleAndSubtitle[0];
			String subtitle = titleAndSubtitle[1];
			rec.title = title;
			rec.subtitle = subtitle;
			// Built after the title is set, because the search text starts with the title.
			String searchData = getSearchString(rec);

			ContentValues values = new ContentValues();
			values.put("search", searchData);
			values.put("title", title);
			values.put("subtitle", subtitle);

			String whereClause = "id" + EQUALS + QUESTION_MARK;
			String[] selectionArgs = new String[] { String.valueOf(rec.id) };

			// Writes only these three columns, leaving role, relation and the flags as they are.
			int updatedRecords = _database.update("Ring_entry_contact", values,
					whereClause, selectionArgs);
			if (updatedRecords > 0)
				result = true;
		} catch (Exception e) {
			Logger.e(e,
					"Ravid: Exception: OfflineDataManager: updateTitleForRec");
		}
		return result;
	}

	/**
	 * Returns the ring's stored last_update. A closed database, a missing ring or a read error all
	 * give 0, the same as a ring stored with 0.
	 */
	public long getRingLastUpdate(int id) {
		if (_database == null)
			return 0;
		Cursor ringCursor = null;
		long lastUpdate = 0;
		try {
			String ringTable = "Ring";
			String[] ringColumns = { "last_update" };
			String ringSelection = "id" + EQUALS + QUESTION_MARK;
			String[] ringSelectionArgs = new String[] { Integer.toString(id) };
			String ringGroupBy = null;
			String ringHaving = null;
			String ringOrderBy = null;

			ringCursor = _database.query(ringTable, ringColumns, ringSelection,
					ringSelectionArgs, ringGroupBy, ringHaving, ringOrderBy);

			int numberOfRings = ringCursor.getCount();
			if (numberOfRings > 0) {
				ringCursor.moveToFirst();
				lastUpdate = ringCursor.getLong(ringCursor
						.getColumnIndex("last_update"));
			}

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingLastUpdate: id: " + id);
			Logger.catchAll(e);

		} finally {
			if (ringCursor != null)
				ringCursor.close();
		}
		// Stays 0 when the query found no row or threw.
		return lastUpdate;
	}

	/**
	 * true only when a Ring row with this id exists. A closed database or a query error also gives
	 * false.
	 */
	public boolean isRingInDB(int id) {
		if (_database == null)
			return false;
		Cursor ringCursor = null;

		try {
			String table = "Ring";
			String[] columns = { "last_update" };
			String selection = "id" + EQUALS + QUESTION_MARK;
			String[] args = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;

			ringCursor = _database.query(table, columns, selection, args,
					groupBy, having, orderBy);

			int numberOfRings = ringCursor.getCount();
			if (numberOfRings > 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG, "DB: Exception: isRingInDB: id: "
					+ id);
			Logger.catchAll(e);
		} finally {
			if (ringCursor != null)
				ringCursor.close();
		}
		return false;
	}

	/**
	 * Reinserts the entry under the ring_id read from its stored row; ringId is passed only to the
	 * delete. An entry that is not stored is left alone and true is still returned. A failed
	 * delete or save, or an exception, gives false, and the delete and save roll back together.
	 */
	public boolean updateRingEntryByDeleteAndInsert(RingEntry ringEntry, int ringId) {
		if (ringEntry == null)
			return false;
		if (_database == null)
			return false;
		Cursor cursor = null;
		try {
			String table = "Ring_entry";
			// Only ring_id is read. Its value, not the ringId argument, decides which ring the
			// entry is saved back under.
			String[] columns = { "ring_id" };
			String selection = "id" + " = " + QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer
					.toString(ringEntry.id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			int ringInfoId;
			if (numberOfRows > 0) {
				cursor.moveToFirst();
				// Read before any delete, since deleteRingEntry removes the very row this value
				// comes from.
				ringInfoId = cursor.getInt(cursor
						.getColumnIndex("ring_id"));
				// Nests in the caller's transaction when one is open. A failure here then also
				// rolls back the outer one.
				_database.beginTransaction();
				try {
					// Short-circuit order: the save runs only after the delete succeeded.
					// Returning false skips setTransactionSuccessful, so the endTransaction in
					// finally rolls both back.
					if (!deleteRingEntry(ringEntry.id,ringId) || !saveRingEntry(ringEntry, ringInfoId))
						return false;
					_database.setTransactionSuccessful();
				} finally {
					_database.endTransaction();
				}
			}

		} catch (Exception e) {
			Logger.e(e,
					"Ravid: Exception: OfflineDataManager: updateRingEntry");
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Also reached when the entry was not stored and nothing was done.
		return true;
	}

	/**
	 * Stores the whole ring in one transaction: what was stored of it before (entries, recs,
	 * properties, PhoneNorm and categories) is deleted, the Ring row is replaced and each entry is
	 * saved. A failing step rolls everything back and gives false.
	 */
	public boolean saveRing(RingInfo ringInfo) {
		if (_database == null || ringInfo == null)
			return false;
		try {
			_database.beginTransaction();
			// Clears every stored entry of the ring first, so entries missing from ringInfo do not
			// linger after the save.
			if (deleteRingEntriesOfRing(ringInfo.id) == false)
				return false;

			ContentValues values = new ContentValues();
			values.put("id", ringInfo.id);
			values.put("last_update", ringInfo.lastupdate);
			values.put("title", ringInfo.title);
			values.put("private_title", ringInfo.privatetitle);
			values.put("can_share", ringInfo.canshare);
			values.put("status", ringInfo.status);
			values.put("sharing_status", ringInfo.sharingstatus);
			values.put("generate_caller_id", ringInfo.generatecallerid ? 1 : 0);
			values.put("images_num", ringInfo.imagesnum);
			values.put("direction", ringInfo.direction);
			values.put("info", ringInfo.info);
			values.put("share_url", ringInfo.sharelink);
			values.put("ringify_note", ringInfo.ringifynote);
			values.put("used_by_num", ringInfo.usedbynum);
			values.put("was_shared_with_all", ringInfo.wassharedwithall);
			values.put("share_permission", ringInfo.sharePermission);
			values.put("edit_permission", ringInfo.editPermission);
			values.put("settings_permission", ringInfo.settingsPermission);
			values.put("ring_edit_permission", ringInfo.ringEditPermission);
			values.put("ring_share_permission", ringInfo.ringSharePermission);
			// CONFLICT_REPLACE overwrites an existing Ring row that has the same id instead of
			// failing on the key.
			if (ERROR_INSERT == _database.insertWithOnConflict("Ring", null,
					values, SQLiteDatabase.CONFLICT_REPLACE))
				return false;

			// saveRingEntry opens a transaction nested in this one; a null entry is refused
			// here, because saveRingEntry would end this transaction for it.
			if (ringInfo.ringentries != null) {
				for (RingEntry ringEntry : ringInfo.ringentries) {
					if (ringEntry == null
							|| saveRingEntry(ringEntry, ringInfo.id) == false)
						return false;
				}
			}
			_database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Logger.e(e, "OfflineDataManager: saveRing: id: " + ringInfo.id);
			return false;
		} finally {
			// Runs after every return above. With no setTransactionSuccessful call before it,
			// everything done since beginTransaction is rolled back.
			_database.endTransaction();
		}
	}

	/**
	 * Deletes the ring row and everything stored under it, in one transaction.
	 */
	public boolean deleteRing(int ringId) {
		// A closed database gives false before any transaction is begun.
		if (_database == null)
			return false;
		try {
			_database.beginTransaction();
			if (deleteRingEntriesOfRing(ringId) == false)
				return false;
			// The delete's row count is not checked, so a ring id with no Ring row still gives
			// true once its entries are gone.
			_database.delete("Ring", "id = ?",
					new String[] { String.valueOf(ringId) });
			_database.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			Logger.e(e, "OfflineDataManager: deleteRing: id: " + ringId);
			return false;
		} finally {
			_database.endTransaction();
		}
	}

	/**
	 * Deletes every entry of the ring with its recs, properties, PhoneNorm and category rows.
	 */
	private boolean deleteRingEntriesOfRing(int ringId) {
		// Ids are collected and the cursor closed before any delete runs, so no row is deleted
		// while a cursor over that table is still being read. Callers must already have checked
		// _database and must hold the transaction.
		List<Integer> entryIds = new ArrayList<Integer>();
		Cursor cursor = _database.query("Ring_entry", new String[] { "id" },
				"ring_id" + EQUALS + QUESTION_MARK,
				new String[] { Integer.toString(ringId) }, null, null, null);
		try {
			// moveToNext from the start position visits every row, and an empty result simply ends
			// the loop.
			while (cursor.moveToNext()) {
				entryIds.add(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}
		// Stops at the first failed entry and returns false, leaving rollback to the caller's
		// transaction.
		for (int entryId : entryIds) {
			if (deleteRingEntry(entryId, ringId) == false)
				return false;
		}
		return true;
	}

	/**
	 * The public overload of saveRingEntry. The private version begins its own transaction, which
	 * nests inside one the caller already holds.
	 */
	public boolean saveRingEntry(RingEntry ringEntry, int ringId) {
		return saveRingEntry(ringEntry, ringId, true);
	}
	
	/**
	 * Public entry point that saves a rec with its properties and its category rows. It starts no
	 * transaction itself, so a partial failure is undone only by a transaction the caller holds.
	 */
	public boolean saveRingEntryContact(RingEntryContact ringEntryContact, int ringEntryid, int ringId) {
		return saveRingEntryContact(ringEntryContact, ringEntryid, ringId, true);
	}

	/**
	 * Inserts one property under a rec and files a groupable one in the categories manager first.
	 * A failed category write gives false before the insert. A failed insert is logged and gives
	 * false without undoing the category write; only an enclosing transaction undoes it. The six
	 * type codes listed below also get a PhoneNorm row.
	 */
	public boolean saveProperty(Property property, int ringEntryContactId,
			int ringId, boolean isPropertyInExistingRec) {
		boolean result = false;
		if (_database == null)
			result = false;
		else if (property == null)
			result = false;
		else {
			try {
				// save property to categories manager
				if (PropertyTypes.isPropertyGroupable(property.type) == true) {
					// Integer.valueOf throws for a type string that is not a number. That
					// exception is caught below and gives false.
					boolean savePropertyToCategoriesSuccessful = getCategoriesDataManager()
							.insertCategoryDeletingOtherValue(Integer.valueOf(property.type),
									property.value, ringId, ringEntryContactId);
					if (savePropertyToCategoriesSuccessful == false) {
						Logger.log(Logger.LogLevel.ERROR,
								"Failed to save property to categories manager!!!");
						return false;
					}
				}

				int id = property.id;
				String type = property.type;
				String value = property.value;

				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("type", type);
				values.put("value", value);
				values.put("ring_entry_contact_id", ringEntryContactId);

				// A plain insert, so it does not overwrite an existing row the way saveRing's
				// CONFLICT_REPLACE does.
				long returnedResponse = _database.insert("Properties",
						null, values);
				// On -1 nothing else happens: result stays false and no PhoneNorm row is written.
				if (ERROR_INSERT == returnedResponse) {
					Logger.log(Logger.LogLevel.DEBUG,
							"DB: ERROR in inserting property: id: " + id);
				} else {

					// phone number types get a normalized copy for caller id lookup
					if (type.equalsIgnoreCase("21013") ||
							 type.equalsIgnoreCase("22013") ||
							 type.equalsIgnoreCase("22513") ||
							 type.equalsIgnoreCase("23513") ||
							 type.equalsIgnoreCase("24013") ||
							 type.equalsIgnoreCase("25113")) {

						// Runs only after a successful insert, so no PhoneNorm row ever points to
						// a property that was not stored.
						setNormalizedNumber(ringEntryContactId, property); 
					}
					
					result = true;
				}

			} catch (Exception e) {
				Logger.e(e, "Error inserting new property.id:" + property.id);
			}
		}
		return result;
	}
	
	/**
	 * Keeps at most one PhoneNorm row per rec and property pair. The old row is removed before the
	 * new one is inserted, so updating a number does not leave two rows behind. A null or empty
	 * value returns before that removal. A missing country code or a number that cannot be
	 * normalized leaves no row at all.
	 */
	private void setNormalizedNumber(int ringEntryContactId,
			Property property) {
		if (property == null)
			return;
		String number = property.value;
		// Returning here keeps any earlier PhoneNorm row for this property, because the delete
		// below has not run yet.
		if (number==null || number.length()==0) return;
		
		// Runs before the country check, so a failing lookup still clears the stale normalized
		// value.
		deleteNormalizedNumber(ringEntryContactId,property);
		
		// The normalization depends on the app's current country preference. Numbers saved under
		// one country keep that form until they are written again.
		String country = WelnonexApplication.getPreferneces().getCountryCode();
		if (country == null)
			return;

		// getCallerID matches PhoneNorm.value exactly, so this normalized form is what incoming
		// numbers must be brought to before a lookup.
		String formattedNumber = PhoneUtil.getNormalizedNumber(number,
				country);
		// Insert errors are only logged. The caller's result is not affected, so a property save
		// can succeed without its PhoneNorm row.
		if (formattedNumber != null) {
			try {
				ContentValues values = new ContentValues();
				values.put("ring_entry_contact_id", ringEntryContactId);
				values.put("prop_id", property.id);
				values.put("value", formattedNumber);
				_database.insert("PhoneNorm", null,
						values);
			} catch (Exception e) {
				Logger.e(e,
						"Error adding normalized number for ring entry contact id "
								+ ringEntryContactId
								+ " for value "
								+ (number != null ? number : ""));
			}
		}

	}
	
	/**
	 * Removes every PhoneNorm row of one rec. It returns false when no row was removed, which also
	 * happens for a rec that never had a phone property.
	 */
	private boolean deleteNormalizedNumbers(int ringEntryContactId) {
		int cnt = 0;
		boolean ret = true;
		try {
			cnt = _database.delete("PhoneNorm",
					"ring_entry_contact_id=?",
					new String[]{String.valueOf(ringEntryContactId)});
		} catch (Exception e) {
			Logger.e(e,
					"Error deleting normalized phone number for ring entry contact id "
							+ ringEntryContactId);
		}

		// A count of 0 also results when the delete threw, because cnt keeps its starting value.
		if (cnt <= 0)
			ret = false;
		return ret;
	}
	
	/**
	 * Removes the one PhoneNorm row of one rec and property pair. As above, false means no row was
	 * removed, whether because none existed or because the delete threw.
	 */
	private boolean deleteNormalizedNumber(int ringEntryContactId, Property property) {
		int cnt = 0;
		boolean ret = true;
		try {
			cnt = _database.delete("PhoneNorm",
					"ring_entry_contact_id=? AND prop_id=?",
					new String[]{String.valueOf(ringEntryContactId),String.valueOf(property.id)});
		} catch (Exception e) {
			Logger.e(e,
					"Error deleting normalized phone number for ring entry contact id "
							+ ringEntryContactId);
		}

		if (cnt <= 0)
			ret = false;
		return ret;
	}

	/**
	 * Inserts one entry row and then each of its recs, inside a transaction begun here whatever
	 * startTransaction says. A failed insert, a failed rec or an exception returns false, and
	 * endTransaction then ends the transaction unmarked. When nested in saveRing or
	 * updateRingEntryByDeleteAndInsert, that makes the outer transaction roll back too.
	 */
	private boolean saveRingEntry(RingEntry ringEntry, int ringId,
			boolean startTransaction) {
		boolean result = false;
		if (_database == null)
			result = false;
		else if (ringEntry == null) {
			result = false;
		} else {
			try {
				// Begun inside the else branch, so a closed database or a null entry returns false
				// without opening a transaction.
				_database.beginTransaction();
				int id = ringEntry.id;
				long lastUpdate = ringEntry.lastupdate;
				int status = ringEntry.status;

				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("last_update", lastUpdate);
				values.put("status", status);
				values.put("ring_id", ringId);

				// -1 covers a closed database and a failed insert alike; see
				// executeInsertRingEntryQuery.
				long returnedResponse = executeInsertRingEntryQuery(values);
				if (ERROR_INSERT == returnedResponse) {
					Logger.log(Logger.LogLevel.DEBUG,
							"DB: ERROR in inserting RingEntry: id: " + id);

				} else {

					Logger.log(Logger.LogLevel.DEBUG,
							"DB: inserted new RingEntry: id: " + id);
					// Go over contacts
					RingEntryContact[] ringEntryContacts = ringEntry.contacts;
					if (ringEntryContacts != null
							&& ringEntryContacts.length > 0) {
						// go over all contacts and insert them into Contact
						// table
						for (RingEntryContact ringEntryContact : ringEntryContacts) {
							// A null rec or a failed rec ends the save. The return passes through
							// the finally block, so the transaction is ended unmarked.
							boolean insertSuccessful = saveRingEntryContact(ringEntryContact,
									id, ringId, false);
							if (insertSuccessful == false)
								return false;
						}
					}
					// Marked only after the entry row and all of its recs went in.
					_database.setTransactionSuccessful();
					result = true;

				}

			} catch (Exception e) {
				// The exception is logged here without its stack trace, and result stays false.
				Logger.log(
						Logger.LogLevel.DEBUG,
						"DB: Exception: inserting new ringEntry.id: "
								+ ringEntry.id);
			} finally {
				_database.endTransaction();
			}
		}

		return result;
	}

	/**
	 * Files the rec under its role, inserts its row with a computed title and search string, saves
	 * each property, and puts the rec under "Other" in every groupable category it has no property
	 * for. It begins no transaction of its own. A failure after a category or row write has
	 * succeeded is undone only by the caller's transaction.
	 */
	private boolean saveRingEntryContact(RingEntryContact ringEntryContact,
			int ringEntryid, int ringId, boolean startTransaction) {

		boolean result = false;
		if (_database == null) {
			result = false;
			return result;
		}
		if (ringEntryContact == null) {
			result = false;
			return result;
		}

		try {

			// An empty role in ring is categorized as "Other"
			String roleInRingString = ringEntryContact.roleInRing;
			// Example: null, "" and "OTHER" are all filed as "Other". The row itself still stores
			// the original value, so "OTHER" stays "OTHER" in role_in_ring.
			if (roleInRingString == null || roleInRingString.equals("")
					|| roleInRingString.equalsIgnoreCase("Other")) {
				roleInRingString = "Other";
			}

			// save contact to categoryManager
			boolean saveRecToCategoriesSuccessful = getCategoriesDataManager()
					.insertToCategory(CategoriesDataManager.ROLE_TYPE,
							roleInRingString, ringId, ringEntryContact.id);
			// The category write comes before the row insert, so a failure here leaves no rec row
			// behind.
			if (saveRecToCategoriesSuccessful == false) {
				result = false;
				return result;
			}

			// Save to RingEntryContact table
			int id = ringEntryContact.id;
			long lastUpdate = ringEntryContact.lastupdate;
			String relation = ringEntryContact.relation;
			String roleInRing = ringEntryContact.roleInRing;
			boolean hasRing = ringEntryContact.hasring;
			boolean hasWelnonex = ringEntryContact.hasringya;
			int userId = ringEntryContact.userId;

			// Computed from the rec as passed, including its in-memory properties. The result is
			// written back onto the object so callers see it.
			String[] titleAndSubtitle = PropertyTypes
					.calcContactTitles(ringEntryContact);
			String title = titleAndSubtitle[0];
			String subtitle = titleAndSubtitle[1];
			ringEntryContact.title = title;
			ringEntryContact.subtitle = subtitle;
			// Needs the title assigned just above, because the search string begins with it.
			String searchData = getSearchString(ringEntryContact);

			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("last_update", lastUpdate);
			values.put("relation", relation);
			values.put("role_in_ring", roleInRing);
			values.put("ring_entry_id", ringEntryid);
			values.put("search", searchData);
			values.put("title", title);
			values.put("subtitle", subtitle);
			values.put("hasring", hasRing ? 1 : 0);
			values.put("hasringya", hasWelnonex ? 1 : 0);
			values.put("user_id", userId);

			// A plain insert, so an id that is already stored gives -1 here instead of an
			// overwrite.
			long returnedResponse = _database.insert("Ring_entry_contact", null,
					values);
			if (ERROR_INSERT == returnedResponse) {
				result = false;
				return result;
			}

			// Properties vars
			Property[] properties = ringEntryContact.properties;
			// The full list of groupable property types. Each one the rec lacks gets an "Other"
			// category row below.
			String[] groupableCategories = PropertyTypes
					.getGroupableProperties();
			List<String> groupableCategoriesInTheRec = new ArrayList<String>();
			List<String> groupableCategoriesNotInTheRec = new ArrayList<String>();

			// Insert properties
			if (properties != null && properties.length > 0) {

				// loop over contacts properties
				for (Property property : properties) {

					if (property == null)
						return false;

					// A failed property stops the loop. Properties already inserted for this rec
					// stay until the caller's transaction rolls back.
					boolean insertSuccessful = saveProperty(property, id, ringId, false);
					if (insertSuccessful == false)
						return false;

					// collect the groupable categories present in the rec
					if (PropertyTypes.isPropertyGroupable(property.type) == true) {
						groupableCategoriesInTheRec.add(property.type);
					}
				}
			}

			// Example: if the groupable types are A, B and C and the rec has a property of type A,
			// then B and C get "Other" rows. A rec with two A properties still yields only B and
			// C.
			if (groupableCategories != null && groupableCategories.length > 0) {
				for (String groupableCategory : groupableCategories) {

					if (groupableCategoriesInTheRec
							.contains(groupableCategory) == false) {
						groupableCategoriesNotInTheRec.add(groupableCategory);
					}
				}
			}

			// Ensures every rec shows up once in each groupable category, so the category lists
			// account for every rec of the ring.
			if (groupableCategoriesNotInTheRec != null
					&& groupableCategoriesNotInTheRec.size() > 0) {
				for (String groupableCategoryNotInRec : groupableCategoriesNotInTheRec) {
					// The return value of these placeholder inserts is not checked, so a failed
					// one does not fail the save.
					getCategoriesDataManager().insertToCategory(
							Integer.valueOf(groupableCategoryNotInRec),
							"Other", ringId,
							ringEntryContact.id);
				}
			}
			result = true;

		} catch (Exception e) {
			Logger.log(
					Logger.LogLevel.DEBUG,
					"DB: Exception: inserting new ringEntryContact.id: "
							+ ringEntryContact.id);
			Logger.catchAll(e);
			result = false;
		}
		return result;
	}

	/**
	 * Returns the new row id, or -1 when the database is closed or the insert throws. That matches
	 * insert's own failure value, so callers need to check only against ERROR_INSERT.
	 */
	private long executeInsertRingEntryQuery(ContentValues values) {
		long returnedId = -1;
		if (_database != null) {
			try {
				returnedId = _database.insert("Ring_entry", null, values);
			} catch (Exception e) {
				Logger.e(e,
						"Ravid: Exception: OfflineDataManager: saveRecentContact");
			}
		}
		return returnedId;
	}

	/**
	 * Delete RingEntry, the contacts on it and all their properties
	 * 
	 * @param id
	 */
	public boolean deleteRingEntry(int id) {
		// Looks up the ring before the delete, because the Ring_entry row that holds ring_id is
		// removed by it. An entry that is not stored gives ring id 0.
		int ringId = getRingIdOfRingEntry(String.valueOf(id));
		return deleteRingEntry(id, true, ringId);
	}

	/**
	 * Public form for callers that already know the ring id. It skips the lookup the
	 * single-argument overload makes.
	 */
	public boolean deleteRingEntry(int id, int ringId) {
		return deleteRingEntry(id, true, ringId);
	}

	/**
	 * Public entry point for removing one rec with its categories, its properties and its
	 * PhoneNorm rows. It starts no transaction itself.
	 */
	public boolean deleteRingEntryContact(int id, int ringId) {
		return deleteRingEntryContact(id, true, ringId);
	}

	/**
	 * Delete Property
	 * 
	 * @param id
	 */
	public boolean deleteProperty(int id, int ringId, int recId, boolean isToDeleteFromCategories) {
		boolean result = false;
		if (_database != null) {

			try {
				// The stored row supplies the type and value needed for the category removal and
				// the phone-number check. The caller's copy may be stale.
				Property propertyInDB = getProperty(id);

				if (propertyInDB == null) {
					result = true; // if property is not in db treat it as
									// deleted
					return result;
				}
				// delete property from categories manager
				if (PropertyTypes.isPropertyGroupable(propertyInDB.type) == true
						&& isToDeleteFromCategories) {
					// Category removal comes first. If it fails, false is returned and the
					// property row is kept, so categories and rows stay consistent.
					boolean deletedFromCategoriesSuccessfuly = getCategoriesDataManager()
							.deletePropertyFromCategory(ringId,
									Integer.valueOf(propertyInDB.type), propertyInDB.value,
									recId);
					if (deletedFromCategoriesSuccessfuly == false) {
						return result;
					}
				}
				// The id is put into the SQL as a literal integer rather than bound as an
				// argument. Its row count is not checked.
				_database.delete("Properties", "id = " + id, null);
				// The same six type codes that get a PhoneNorm row in saveProperty and
				// updateProperty have it removed here.
				if (propertyInDB.type.equalsIgnoreCase("21013") ||
						 propertyInDB.type.equalsIgnoreCase("22013") ||
						 propertyInDB.type.equalsIgnoreCase("22513") ||
						 propertyInDB.type.equalsIgnoreCase("23513") ||
						 propertyInDB.type.equalsIgnoreCase("24013") ||
						 propertyInDB.type.equalsIgnoreCase("25113")) {

					// Uses the recId passed in. It must be the owning rec, otherwise no PhoneNorm
					// row matches and the normalized number remains.
					deleteNormalizedNumber(recId, propertyInDB);
				}
				result = true;

			} catch (Exception e) {
				Logger.log(Logger.LogLevel.DEBUG,
						"DB: Exception: deleteProperty id: " + id);
				Logger.catchAll(e);
			}
		}
		return result;
	}

	/**
	 * Empties the Recent table. Exceptions are swallowed without a log, leaving result false.
	 */
	public boolean clearRecentContactTable() {
		boolean result = false;
		if (_database != null) {

			try {

				_database.delete("Recent", null, null);
				result = true;

			} catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * Deletes the entry row first, then every rec that still points to it. The recs are found
	 * through their ring_entry_id, which does not depend on the entry row. A failing rec stops the
	 * loop with the entry row already gone; only the caller's transaction can restore it.
	 */
	private boolean deleteRingEntry(int id, boolean startTransaction,
			int ringId) {
		boolean result = false;
		if (_database == null) {
			return result;
		}

		Cursor cursor = null;
		try {

			// Errors inside are logged and swallowed, so a failed entry delete does not stop the
			// rec deletions below.
			executeDeleteRingEntry(id);

			// find ring contacts that belong to ring entry
			cursor = executeGetCursorOfRecsBelongingToRingEntry(id);

			// Delete the ringContacts
			cursor.moveToFirst();
			// A null cursor from the query helper throws at moveToFirst. The exception is caught
			// below and gives false.
			while (cursor.isAfterLast() == false) {
				int ringEntryContactId = cursor.getInt(0);
				// Passes the ring id on so that property cleanup for each rec has it.
				boolean deleteSuccessful = deleteRingEntryContact(ringEntryContactId,
						false, ringId);
				if (deleteSuccessful == false)
					return result;
				cursor.moveToNext();
			}
			// Reached only when every rec was removed, including the case of an entry that had
			// none.
			result = true;
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: deleteRingEntry id: " + id);
			Logger.catchAll(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Removes one rec in this order: its category rows by rec id, its row, all of its PhoneNorm
	 * rows, then each of its properties. The properties are found by ring_entry_contact_id, so
	 * deleting the rec row first does not hide them. A failing category removal or property delete
	 * returns false, and the rows already removed stay gone unless the caller's transaction rolls
	 * back.
	 */
	private boolean deleteRingEntryContact(int id, boolean startTransaction,
			int ringId) {
		boolean result = false;
		if (_database == null) {
			return result;
		}
		Cursor cursor = null;

		try {

			// delete recs from categories manager
			boolean deleteFromCategoriesSuccessful = getCategoriesDataManager()
					.deleteRecFromCategories(id);
			// The rec row is left in place when its categories could not be removed.
			if (deleteFromCategoriesSuccessful == false)
				return result;

			// delete rec
			_database.delete("Ring_entry_contact", "id = " + id, null);
			
			// Delete Properties
			cursor = _database.query("Properties",
					new String[] { "id" }, "ring_entry_contact_id" + " =  "
							+ QUESTION_MARK, new String[] { Integer
							.toString(id) }, null, null, null);

			// Clears all normalized numbers of the rec in one statement. The per-property cleanup
			// inside deleteProperty then finds nothing left, and its result is not checked.
			deleteNormalizedNumbers(id);

			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				int propertyId = cursor.getInt(0);
				// Passes false because the rec's category rows were already handled by
				// deleteRecFromCategories above.
				boolean deleteSuccessful = deleteProperty(propertyId, ringId, id, false);
				if (deleteSuccessful == false)
					return result;
				cursor.moveToNext();

			}
			result = true;
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: deleteRingEntryContact id: " + id);
			Logger.catchAll(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Deletes the entry row by a literal id. A closed database or an exception leaves the row, and
	 * the caller is not told.
	 */
	private void executeDeleteRingEntry(int id) {

		if (_database != null) {
			try {

				// The id is written into the SQL as an integer literal, so no argument binding is
				// needed.
				_database.delete("Ring_entry", "id = " + id, null);

			} catch (Exception e) {
				Logger.e(e,
						"Ravid: Exception: OfflineDataManager: saveRecentContact");
			}
		}
		return;
	}

	/**
	 * Returns an open cursor over the ids of the entry's recs, and the caller must close it. A
	 * closed database or a query error gives null.
	 */
	private Cursor executeGetCursorOfRecsBelongingToRingEntry(int id) {

		if (_database == null) {
			return null;
		}
		Cursor result = null;

		try {
			String table = "Ring_entry_contact";
			String[] columns = { "id" };
			String selection = "ring_entry_id" + EQUALS
					+ QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			// Only the id column is selected, which is why deleteRingEntry reads position 0.
			result = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

		} catch (Exception e) {
			Logger.e(e,
					"Ravid: Exception: OfflineDataManager: saveRecentContact");
		}

		return result;
	}

	// Queries

	public LOR getLor() {

		// Builds the list of rings from every Ring row, copying a subset of fields into
		// RingMetadata. An empty table gives null rather than an empty LOR. A row that cannot be
		// read makes ringInfo null, and the NPE that follows is caught and also gives null.
		if (_database == null)
			return null;
		Cursor cursor = null;

		// Created up front but returned only when at least one ring was read.
		LOR lor = new LOR();
		try {
			// Get All Rings
			String table = "Ring";
			String[] columns = _ringColumns;
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			// The array is sized from the row count, so i runs from 0 to count - 1.
			int numberOfRows = cursor.getCount();
			if (numberOfRows > 0) {
				RingMetadata[] lorRingMetaData = new RingMetadata[numberOfRows];
				cursor.moveToFirst();
				int i = 0;
				while (cursor.isAfterLast() == false) {

					// create RingInfo from cursor
					RingInfo ringInfo = createRingInfoFromCursor(cursor);

					// Create RingMetaData from RingInfo
					RingMetadata ringMetaData = new RingMetadata();
					// generatecallerid, imagesnum, direction and info are read from the row but
					// not copied into the metadata.
					ringMetaData.id = ringInfo.id;
					ringMetaData.lastupdate = ringInfo.lastupdate;
					ringMetaData.title = ringInfo.title;
					ringMetaData.privatetitle = ringInfo.privatetitle;
					ringMetaData.canshare = ringInfo.canshare;
					ringMetaData.status = ringInfo.status;
					ringMetaData.sharingstatus = ringInfo.sharingstatus;
					ringMetaData.sharelink = ringInfo.sharelink;
					ringMetaData.ringifynote = ringInfo.ringifynote;
					ringMetaData.usedbynum = ringInfo.usedbynum;
					ringMetaData.wassharedwithall = ringInfo.wassharedwithall;

					ringMetaData.sharePermission = ringInfo.sharePermission;
					ringMetaData.editPermission = ringInfo.editPermission;
					ringMetaData.settingsPermission = ringInfo.settingsPermission;
					ringMetaData.ringEditPermission = ringInfo.ringEditPermission;
					ringMetaData.ringSharePermission = ringInfo.ringSharePermission;

					lorRingMetaData[i] = ringMetaData;

					cursor.moveToNext();
					i++;
				}

				lor.ringsMetadata = lorRingMetaData;

			} else {
				// No rings at all gives null; the finally block still closes the cursor.
				return null;
			}

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG, "Exception: DB: getLor");
			Logger.catchAll(e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return lor;
	}

	/**
	 * Public loader of one entry with its recs and every property of each rec, with no type
	 * filter. It returns null on a missing or unreadable entry or rec row. Errors in the rec or
	 * property phase only thin out the result.
	 */
	public RingEntry getRingEntryBetterPerformances(int id) {
		if (_database == null)
			return null;
		RingEntry ringEntry = null;
		Cursor cursor = null;
		try {
			// Get Ring Entry Data
			String table = "Ring_entry";
			String[] columns = _ringEntryColumns;
			String selection = "id = " + QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			if (numberOfRows > 0) {
				cursor.moveToFirst();
				ringEntry = createRingEntryFromCursor(cursor);
			} else {
				return null;
			}

			// get Rec data
			Cursor recsCursor = null;
			try {
				String recsTable = "Ring_entry_contact";
				String[] recsColumns = _ringEntryContactColumns;
				String recsSelection = "ring_entry_id = " + QUESTION_MARK;
				String[] recsSelectionArgs = new String[] { Integer
						.toString(id) };
				String recsGroupBy = null;
				String recsHaving = null;
				String recsOrderBy = null;
				recsCursor = _database.query(recsTable, recsColumns,
						recsSelection, recsSelectionArgs, recsGroupBy,
						recsHaving, recsOrderBy);

				int numberOfRecs = recsCursor.getCount();
				if (numberOfRecs > 0) {

					// Same seeding as in the filtered loader: every rec id starts with an empty
					// list, so property rows can be appended without a null check.
					HashMap<Integer, List<Property>> recIdToPropertiesListMap = new HashMap<Integer, List<Property>>();
					HashMap<Integer, RingEntryContact> recIdToRecMap = new HashMap<Integer, RingEntryContact>();
					List<Integer> recsIds = new ArrayList<Integer>();

					recsCursor.moveToFirst();
					while (recsCursor.isAfterLast() == false) {

						int ringEntryContactId = getRingEntryContactIdFromCursor(recsCursor);
						if (ringEntryContactId == -1)
							return null;
						recsIds.add(ringEntryContactId);
						recIdToPropertiesListMap.put(ringEntryContactId,
								new ArrayList<Property>());

						RingEntryContact ringEntryContact = createRingEntryContactWithTitleFromCursor(recsCursor);
						if (ringEntryContact == null)
							return null;
						recIdToRecMap.put(ringEntryContactId, ringEntryContact);

						recsCursor.moveToNext();
					} // end loop recsCursors cursor

					// Get property Data using IN statement
					Collection<RingEntryContact> recs = recIdToRecMap
							.values();
					// As elsewhere, contacts follow HashMap order. The array shares objects with
					// the map, so properties attached below still reach it.
					RingEntryContact[] recsArray = new RingEntryContact[recs
							.size()];
					recs.toArray(recsArray);

					String propertiesSelect = " SELECT " + "Properties.id"
							+ COMMA + "Properties.type" + COMMA
							+ "Properties.value" + COMMA
							+ "Properties.ring_entry_contact_id";
					String propertiesFrom = " FROM " + "Properties";
					// Unlike the group-message loader, no type filter is added, so every property
					// of these recs is read in one query.
					String propertiesWhere = " WHERE "
							+ "ring_entry_contact_id"
							+ IN
							+ RecsStatementsUtils.getInStatementFromList(recsIds);
					String propertiesWhileStatement = propertiesSelect + propertiesFrom + 
							propertiesWhere;

					Cursor propertiesCursor = null;
					try {
						propertiesCursor = _database.rawQuery(propertiesWhileStatement, null);
						int numberOfProperties = propertiesCursor.getCount();

						if (numberOfProperties > 0) {

							// add properties to ring entry contacts
							propertiesCursor.moveToFirst();
							while (propertiesCursor.isAfterLast() == false) {
								Property property = createPropertyFromCursor(propertiesCursor);

								// The owner id read by name always belongs to one of the seeded
								// recs, because only their ids appear in the IN list.
								int belongingRecId = propertiesCursor.getInt(propertiesCursor.getColumnIndex("ring_entry_contact_id"));
								List<Property> existingPropertiesForBelongingRec = recIdToPropertiesListMap
										.get(belongingRecId);
								existingPropertiesForBelongingRec.add(property);
								recIdToPropertiesListMap.put(belongingRecId,
										existingPropertiesForBelongingRec);

								propertiesCursor.moveToNext();
							}

							// Only recs with at least one property get an array. The rest keep
							// properties unset.
							for (int recId : recsIds) {
								List<Property> propertiesOfRec = recIdToPropertiesListMap
										.get(recId);
								if (propertiesOfRec.size() > 0) {
									RingEntryContact belongingRec = recIdToRecMap
											.get(recId);
									Property[] propertiesOfRecArray = new Property[propertiesOfRec
											.size()];
									propertiesOfRec
											.toArray(propertiesOfRecArray);
									belongingRec.properties = propertiesOfRecArray;
									recIdToRecMap.put(recId, belongingRec);
								}
							}
						}

					} catch (Exception e) {
						Logger.log(
								Logger.LogLevel.DEBUG,
								"DB: Exception: getRingEntryBetterPerformances id: "
										+ id + " propertiesCursor");
						Logger.catchAll(e);
					} finally {
						if (propertiesCursor != null)
							propertiesCursor.close();
					}
					ringEntry.contacts = recsArray;
				}
			} catch (Exception e) {
				Logger.log(Logger.LogLevel.DEBUG,
						"DB: Exception: getRingEntryBetterPerformances id: "
								+ id + " recsCursor");
				Logger.catchAll(e);
			} finally {
				if (recsCursor != null)
					recsCursor.close();
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingEntryBetterPerformances id: " + id
							+ " cursor");
			Logger.catchAll(e);
			ringEntry = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ringEntry;
	}

	/**
	 * Loads one rec and all its properties. The property ids come from one query and each property
	 * is then fetched by its own getProperty call, so a rec with n properties costs n + 2 queries.
	 * A missing rec row gives null.
	 */
	public RingEntryContact getRingEntryContact(int id) {
		if (_database == null)
			return null;
		RingEntryContact ringEntryContact = null;
		Cursor cursor = null;

		try {
			// Get Contact Data

			String table = "Ring_entry_contact";
			String[] columns = _ringEntryContactColumns;
			String selection = "id = " + QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;

			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			if (numberOfRows > 0) {
				cursor.moveToFirst();
				ringEntryContact = createRingEntryContactWithTitleFromCursor(cursor);
			} else {
				return null;
			}

			// Get Properties data
			Cursor cursor2 = null;
			try {
				String propertiesTable = "Properties";
				String[] propertiesColumns = _propertyColumns;
				String propertiesSelection = "ring_entry_contact_id = "
						+ QUESTION_MARK;
				String[] propertiesSelectionArgs = new String[] { Integer
						.toString(id) };
				String propertiesGroupBy = null;
				String propertiesHaving = null;
				String propertiesOrderBy = null;
				// Selects all four property columns, though only position 0, the id, is used here.
				cursor2 = _database.query(propertiesTable, propertiesColumns,
						propertiesSelection, propertiesSelectionArgs, propertiesGroupBy,
						propertiesHaving, propertiesOrderBy);

				int numberOfRows2 = cursor2.getCount();
				if (numberOfRows2 > 0) {

					// The array is sized from the row count, and pos fills it from 0 upward in
					// cursor order.
					Property[] properties = new Property[numberOfRows2];
					int pos = 0;
					cursor2.moveToFirst();

					while (cursor2.isAfterLast() == false) {
						// An id that cannot be read gives null for the whole rec.
						int propertyId = getPropertyIdFromCursor(cursor2);
						if (propertyId == -1)
							return null;
						// getProperty opens its own cursor for each id. A property deleted in
						// between leaves a null slot in the array.
						Property property = getProperty(propertyId);

						if (ringEntryContact == null)
							return null;
						properties[pos] = property;
						pos++;
						cursor2.moveToNext();
					}
					ringEntryContact.properties = properties;
				}
			} catch (Exception e) {
				Logger.log(Logger.LogLevel.DEBUG,
						"DB: Exception: getRingEntryContact id: " + id
								+ " Getting properties");
				Logger.catchAll(e);
			} finally {
				if (cursor2 != null)
					cursor2.close();
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingEntryContact id: " + id);
			Logger.catchAll(e);
			ringEntryContact = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ringEntryContact;
	}

	/**
	 * Reads only the rec's own row, leaving properties unset. Callers such as
	 * shallowUpdateRingEntryContact use it to compare stored scalar fields like roleInRing.
	 */
	public RingEntryContact shallowGetRingEntryContact(int id) {
		if (_database == null)
			return null;
		RingEntryContact ringEntryContact = null;
		Cursor cursor = null;

		try {
			// Get Contact Data

			String table = "Ring_entry_contact";
			String[] columns = _ringEntryContactColumns;
			String selection = "id = " + QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;

			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			if (numberOfRows > 0) {
				cursor.moveToFirst();
				ringEntryContact = createRingEntryContactWithTitleFromCursor(cursor);
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: getRingEntryContact id: " + id);
			Logger.catchAll(e);
			ringEntryContact = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ringEntryContact;
	}

	/**
	 * Reads one property row by id. The returned Property carries id, type and value; the owning
	 * rec id is not set on it.
	 */
	public Property getProperty(int id) {
		if (_database == null)
			return null;
		Property property = null;
		Cursor cursor = null;

		try {
			// Get Properties Data
			String table = "Properties";
			String[] columns = _propertyColumns;
			String selection = "id = " + QUESTION_MARK;
			String[] selectionArgs = new String[] { Integer.toString(id) };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			if (numberOfRows > 0) {
				cursor.moveToFirst();
				property = createPropertyFromCursor(cursor);
			} else {
				return null;
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG, "DB: Exception: getProperty id: "
					+ id);
			Logger.catchAll(e);
			property = null;

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return property;
	}

	/**
	 * Resolves a rec id given as text to its entry and loads that entry in full through
	 * getRingEntryBetterPerformances. If the rec is not stored, entryId stays 0 and an entry with
	 * id 0 is requested, which gives null unless such an entry exists.
	 */
	public RingEntry getRingEntryByContactId(String contactID) {
		if (_database == null)
			return null;

		Cursor cursor = null;
		RingEntry entry = null;

		if (contactID == null)
			return entry;

		try {

			String table = "Ring_entry_contact";
			String[] columns = new String[] { "ring_entry_id" };
			String where = "id" + "=?";
			String[] whereArgs = new String[] { contactID };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			String limit = null;

			cursor = _database.query(table, columns, where, whereArgs, groupBy,
					having, orderBy, limit);

			// Stays 0 when the rec row is missing.
			int entryId = 0;

			if (cursor != null && cursor.moveToFirst()) {
				entryId = cursor.getInt(cursor
						.getColumnIndex("ring_entry_id"));
			}

			// Runs whether or not the rec was found. See the note on the method about id 0.
			entry = getRingEntryBetterPerformances(entryId);

		} catch (Exception e) {
			Logger.catchAll(e);
			entry = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return entry;
	}

	/**
	 * Reads the Recent table newest first and merges runs of consecutive rows that share contact
	 * and type into one aggregated item with the run's length. An empty table gives an empty list,
	 * while an unreadable row or an exception gives null.
	 */
	public List<RecentContactAggrigated> getRecentContactAggrigated() {
		if (_database == null)
			return null;
		Cursor recentsCursor = null;
		List<RecentContactAggrigated> recentContactsAggrigatedList = new ArrayList<RecentContactAggrigated>();

		try {
			String table = "Recent";
			String groupBy = null;
			String having = null;
			// DESC orders the rows by time, newest first, so a run is a streak of adjacent
			// activity.
			recentsCursor = _database.query(table, _recentColumns, null, null,
					groupBy, having, COLUMN_RECENTS_TIME + DESC);

			int numberOfRecents = recentsCursor.getCount();
			// With no rows nothing is added and the empty list is returned.
			if (numberOfRecents > 0) {

				RecentContact[] recentContacts = new RecentContact[numberOfRecents];

				int pos = 0;
				recentsCursor.moveToFirst();
				while (recentsCursor.isAfterLast() == false) {

					RecentContact recentContact = createRecentContactFromCursor(recentsCursor);
					// One unreadable row discards every row already read and gives null.
					if (recentContact == null)
						return null;

					recentContacts[pos] = recentContact;
					recentsCursor.moveToNext();
					pos++;
				}

				// Aggrigate recent contacts
				RecentContact prev = null;
				// Example: rows A-CALL, A-CALL, B-SMS. At i = 1 the counter goes to 2. At i = 2
				// the type differs, so (A, 2) is added, and since this is the last row (B, 1) is
				// added as well.
				if (recentContacts.length > 0)
					prev = recentContacts[0];
				// A single row never enters the loop, so it is added here with count 1.
				if (recentContacts.length == 1)
					recentContactsAggrigatedList.add(new RecentContactAggrigated(
							prev, 1));
				int counter = 1;
				// Each item added in the loop carries the run's last row in time-descending order,
				// which is its oldest row; this holds both for closed runs (prev) and for the
				// final run (curr).
				for (int i = 1; i < recentContacts.length; i++) {
					RecentContact curr = recentContacts[i];
					// equals on _contact and on _type, so a row whose type is none of the three
					// known names leaves _type unset. The resulting NPE is caught and gives null.
					if (curr._contact.equals(prev._contact)
							&& curr._type.equals(prev._type)) {
						counter++;
					} else {
						recentContactsAggrigatedList.add(new RecentContactAggrigated(
								prev, counter));
						counter = 1;
					}
					// case current is the last
					if (i == recentContacts.length - 1) {
						// Closes the final run. A run that was just broken by curr is added above
						// with prev, and curr then starts a new run of 1.
						recentContactsAggrigatedList.add(new RecentContactAggrigated(
								curr, counter));
					}
					prev = curr;
				}

			}

		} catch (Exception e) {
			Logger.catchAll(e);
			return null;
		} finally {
			if (recentsCursor != null)
				recentsCursor.close();
		}
		// Items are in time order, newest run first, matching the query order.
		return recentContactsAggrigatedList;
	}

	// Create from cursor Utility Functions

	private Property createPropertyFromCursor(Cursor cursor) {
		// Reads the three columns by name, so it works both with _propertyColumns queries and with
		// the raw SELECTs that add ring_entry_contact_id. The owning rec id is not stored on the
		// Property.
		if (cursor == null)
			return null;
		Property property = null;
		try {
			property = new Property();
			property.id = cursor.getInt(cursor.getColumnIndex("id"));
			property.type = cursor.getString(cursor.getColumnIndex("type"));
			property.value = cursor.getString(cursor.getColumnIndex("value"));
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createPropertyFromCursor");
			Logger.catchAll(e);
			property = null;
		}
		return property;
	}

	/**
	 * Reads position 0. It returns -1 only for a null cursor or a failed read.
	 */
	private int getPropertyIdFromCursor(Cursor cursor) {
		if (cursor == null)
			return -1;
		int propertyId = -1;
		try {
			propertyId = cursor.getInt(0);
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createRingEntryFromCursor");
			Logger.catchAll(e);
		}
		return propertyId;
	}

	/**
	 * Builds a rec from a row by column name. Title and subtitle are taken as stored, not
	 * recomputed. Properties, search and ring_entry_id are not read.
	 */
	private RingEntryContact createRingEntryContactWithTitleFromCursor(
			Cursor cursor) {
		if (cursor == null)
			return null;
		RingEntryContact ringEntryContact = null;
		try {
			ringEntryContact = new RingEntryContact();
			ringEntryContact.id = cursor.getInt(cursor.getColumnIndex("id"));
			ringEntryContact.lastupdate = cursor.getLong(cursor
					.getColumnIndex("last_update"));
			ringEntryContact.relation = cursor.getString(cursor
					.getColumnIndex("relation"));
			ringEntryContact.roleInRing = cursor.getString(cursor
					.getColumnIndex("role_in_ring"));
			ringEntryContact.title = cursor.getString(cursor
					.getColumnIndex("title"));
			ringEntryContact.subtitle = cursor.getString(cursor
					.getColumnIndex("subtitle"));
			// Any stored value above 0 reads as true, matching the 1/0 that the save and update
			// methods write.
			ringEntryContact.hasring = cursor.getInt(cursor
					.getColumnIndex("hasring")) > 0;
			ringEntryContact.hasringya = cursor.getInt(cursor
					.getColumnIndex("hasringya")) > 0;
			ringEntryContact.userId = cursor.getInt(cursor
					.getColumnIndex("user_id"));

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createRingEntryContactFromCursor");
			Logger.catchAll(e);
			ringEntryContact = null;
		}
		return ringEntryContact;
	}

	private int getRingEntryContactIdFromCursor(Cursor cursor) {
		if (cursor == null)
			return -1;
		int ringEntryContactId = -1;
		try {
			ringEntryContactId = cursor.getInt(0);
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createRingEntryFromCursor");
			Logger.catchAll(e);
		}
		return ringEntryContactId;
	}

	/**
	 * Reads positions 0 to 2, so it requires a cursor whose first three columns are id,
	 * last_update and status in that order, as with _ringEntryColumns.
	 */
	private RingEntry createRingEntryFromCursor(Cursor cursor) {
		if (cursor == null)
			return null;
		RingEntry entry = null;
		try {
			entry = new RingEntry();
			entry.id = cursor.getInt(0);
			entry.lastupdate = cursor.getLong(1);
			entry.status = cursor.getInt(2);
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createRingEntryFromCursor");
			Logger.catchAll(e);
			entry = null;
		}
		return entry;
	}

	private int getRingEntryIdFromCursor(Cursor cursor) {
		if (cursor == null)
			return -1;
		int ringEntryId = -1;
		try {
			ringEntryId = cursor.getInt(0);
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createRingEntryFromCursor");
			Logger.catchAll(e);
		}
		return ringEntryId;
	}

	/**
	 * Reads by position, so it is valid only for cursors built from _ringColumns in their declared
	 * order. getLor and both ring loaders use that array.
	 */
	private RingInfo createRingInfoFromCursor(Cursor cursor) {
		if (cursor == null)
			return null;
		RingInfo ringInfo = null;
		try {
			ringInfo = new RingInfo();
			ringInfo.id = cursor.getInt(0);
			ringInfo.lastupdate = cursor.getLong(1);
			ringInfo.title = cursor.getString(2);
			ringInfo.privatetitle = cursor.getString(3);
			ringInfo.canshare = cursor.getInt(4);
			ringInfo.status = cursor.getInt(5);
			ringInfo.sharingstatus = cursor.getInt(6);
			// Only exactly 1 reads as true; saveRing writes 1 or 0 for this flag.
			ringInfo.generatecallerid = cursor.getInt(7) == 1 ? true : false;
			ringInfo.imagesnum = cursor.getInt(8);
			ringInfo.direction = cursor.getInt(9);
			ringInfo.info = cursor.getString(10);
			ringInfo.sharelink = cursor.getString(11);
			ringInfo.ringifynote = cursor.getString(12);
			ringInfo.usedbynum = cursor.getInt(13);
			ringInfo.wassharedwithall = cursor.getInt(14);

			ringInfo.sharePermission = cursor.getInt(15);
			ringInfo.editPermission = cursor.getInt(16);
			ringInfo.settingsPermission = cursor.getInt(17);
			ringInfo.ringEditPermission = cursor.getInt(18);
			ringInfo.ringSharePermission = cursor.getInt(19);

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createRingInfoFromCursor");
			Logger.catchAll(e);
			ringInfo = null;
		}
		return ringInfo;
	}

	/**
	 * Builds a User from eight columns read by position 0 to 7. The cursor must list uid, dev
	 * token, dev id, first name, last name, email, phone number and the signed-in flag in that
	 * order.
	 */
	private User createUserFromCursor(Cursor cursor) {
		if (cursor == null)
			return null;
		User user = null;
		try {
			user = new User();
			user.uid = cursor.getString(0);
			user.devToken = cursor.getString(1);
			user.devID = cursor.getString(2);
			user.firstName = cursor.getString(3);
			user.lastName = cursor.getString(4);
			user.email = cursor.getString(5);
			user.phoneNumber = cursor.getString(6);
			int userSignedIn = cursor.getInt(7);
			// Only exactly 1 counts as signed in.
			user.userSignedIn = userSignedIn == 1 ? true : false;

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createPropertyFromCursor");
			Logger.catchAll(e);
			user = null;
		}
		return user;
	}

	/**
	 * Reads id, addr and verified by name; verified is kept as a string.
	 */
	private UserEmail createUserEmailFromCursor(Cursor cursor) {
		if (cursor == null)
			return null;
		UserEmail email = null;
		try {
			email = new UserEmail();
			email.id = cursor.getInt(cursor.getColumnIndex("id"));
			email.addr = cursor.getString(cursor.getColumnIndex("addr"));
			email.verified = cursor.getString(cursor.getColumnIndex("verified"));

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createUserEmailFromCursor");
			Logger.catchAll(e);
			email = null;
		}
		return email;
	}

	/**
	 * Maps the stored type string to the enum by comparing it with each constant's name. An
	 * unknown string leaves _type unset, and a null type string throws and gives null.
	 */
	private RecentContact createRecentContactFromCursor(Cursor cursor) {
		if (cursor == null)
			return null;
		RecentContact contact = null;
		try {
			contact = new RecentContact();
			contact._contact = cursor.getString(cursor.getColumnIndex("contact"));
			String type = cursor.getString(cursor.getColumnIndex("type"));
			// The three checks are independent ifs, so at most one can match a given string.
			if (type.equals(RecentContact.ContactRecent.MESSAGE.toString()))
				contact._type = RecentContact.ContactRecent.MESSAGE;
			if (type.equals(RecentContact.ContactRecent.SMS.toString()))
				contact._type = RecentContact.ContactRecent.SMS;
			if (type.equals(RecentContact.ContactRecent.CALL.toString()))
				contact._type = RecentContact.ContactRecent.CALL;
			contact._time = cursor.getLong(cursor.getColumnIndex("time"));
			contact._ringTitle = cursor.getString(cursor.getColumnIndex("ring_title"));
			contact._title = cursor.getString(cursor.getColumnIndex("title"));

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createUserEmailFromCursor");
			Logger.catchAll(e);
			contact = null;
		}
		return contact;
	}

	/**
	 * Returns the ring of an entry given its id as text. The result is 0 unless exactly one row
	 * matches. With no _database check, a closed database throws inside the try, which is logged,
	 * and 0 comes back.
	 */
	public int getRingIdOfRingEntry(String ringEntryId) {

		int ringId = 0;
		Cursor cursor = null;
		try {
			// Get All RingEntries of ringId
			String table = "Ring_entry";
			String[] columns = { "ring_id" };
			String selection = "id" + EQUALS + QUESTION_MARK;
			String[] selectionArgs = new String[] { ringEntryId };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			// Only exactly one row counts. Zero rows and an error both leave 0.
			if (numberOfRows == 1) {
				cursor.moveToFirst();
				ringId = cursor.getInt(cursor.getColumnIndex("ring_id"));
			}

		} catch (Exception e) {
			Logger.e(e, "OfflineDataManager: getRingEntryIdOfRingEntry");
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return ringId;
	}

	/**
	 * Returns the rec that owns a property, or -1 when the database is closed, no single row
	 * matches, or the query fails.
	 */
	public int getRecIdOfProperty(int propertyId) {
		int recId = -1;

		if (_database == null)
			return recId;

		Cursor cursor = null;
		try {

			// Get the rec that owns the property
			String table = "Properties";
			String[] columns = { "ring_entry_contact_id" };
			String selection = "id" + EQUALS + QUESTION_MARK;
			String[] selectionArgs = new String[] { String.valueOf(propertyId) };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			cursor = _database.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);

			int numberOfRows = cursor.getCount();
			// Exactly one row is required, the same rule as getRingIdOfRingEntry.
			if (numberOfRows == 1) {
				cursor.moveToFirst();
				recId = cursor.getInt(cursor
						.getColumnIndex("ring_entry_contact_id"));
			}

		} catch (Exception e) {
			Logger.e(e, "OfflineDataManager: getRingEntryIdOfRingEntry");
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return recId;
	}

	/**
	 * Returns the stored title of the first rec of an entry whose role is Kid or Student, or null
	 * when none exists.
	 */
	public String getKidNameForEntry(int entryID) {

		if (_database == null)
			return null;
		String kidName = null;
		Cursor cursor = null;
		try {

			String[] columns = { "title" };
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("ring_entry_id");
			whereClause.append(" = ");
			whereClause.append(" ? ");
			whereClause.append(" AND ");
			whereClause.append("(");
			whereClause.append("role_in_ring");
			whereClause.append(" LIKE ");
			whereClause.append(" ? ");
			whereClause.append(" OR ");
			whereClause.append("role_in_ring");
			whereClause.append(" LIKE ");
			whereClause.append(" ? ");
			whereClause.append(")");
			// LIKE with no wildcards matches the whole value, case-insensitively for ASCII letters
			// in SQLite, so "kid" and "STUDENT" match too.
			String[] selectionArgs = { Integer.toString(entryID), "Kid",
					"Student" };

			// The limit of "1" means the loop below runs at most once, even if several recs
			// qualify.
			cursor = _database.query("Ring_entry_contact", columns,
					whereClause.toString(), selectionArgs, null, null, null, "1");
			while (cursor.moveToNext()) {
				kidName = cursor.getString(0);
			}

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: Getting kid for entry");
			Logger.catchAll(e);
			kidName = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return kidName;
	}

	/**
	 * Looks up an already-normalized number in PhoneNorm. The result maps ring id to entry id to
	 * the callers found in that entry. An unmatched number gives an empty map, while a closed
	 * database or an error gives null.
	 */
	public HashMap<Integer, HashMap<Integer, ArrayList<CallerIDdata>>> getCallerID(
			String number) {
		if (_database == null)
			return null;

		HashMap<Integer, HashMap<Integer, ArrayList<CallerIDdata>>> map = null;
		Cursor cursor = null;

		try {
			// Joins each rec to its entry, ring and PhoneNorm rows. GROUP BY the rec id keeps one
			// row per rec even when the same number is stored under two of its properties.
			String query = "SELECT Ring_entry_contact.title, Ring_entry_contact.subtitle, Ring_entry_contact.role_in_ring, Ring_entry.id, Ring.id, Ring.title, Ring.private_title "
					+ "FROM Ring_entry_contact "
					+ "INNER JOIN Ring_entry ON Ring_entry.id=Ring_entry_contact.ring_entry_id "
					+ "INNER JOIN Ring ON Ring.id=Ring_entry.ring_id "
					+ "INNER JOIN PhoneNorm "
					+ "ON PhoneNorm.ring_entry_contact_id=Ring_entry_contact.id "
					+ "WHERE PhoneNorm.value = ? "
					+ "GROUP BY Ring_entry_contact.id";
			cursor = _database.rawQuery(query, new String[] { String.valueOf(number) });

			// The map is created only after the query succeeded, so an empty map means no match
			// rather than a failure.
			map = new HashMap<Integer, HashMap<Integer, ArrayList<CallerIDdata>>>();

			// Rows are grouped by ringID, then by entityID. Several recs of the same entry that
			// share a number end up in one list.
			while (cursor.moveToNext()) {
				CallerIDdata caller = createCallerIDdataFromcursor(cursor);

				if (caller != null) {

					HashMap<Integer, ArrayList<CallerIDdata>> ring = map
							.get(caller.ringID);
					if (ring == null) {
						ring = new HashMap<Integer, ArrayList<CallerIDdata>>();
						map.put(caller.ringID, ring);
					}

					ArrayList<CallerIDdata> entry = ring.get(caller.entityID);

					if (entry == null) {
						entry = new ArrayList<CallerIDdata>();
						ring.put(caller.entityID, entry);
					}

					entry.add(caller);
				}
			}

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: Getting caller ID");
			Logger.e(e, "Error getting or setting caller id");
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return map;
	}

	/**
	 * Column positions follow the SELECT in getCallerID: rec title, subtitle, role, entry id, ring
	 * id, ring title, private title.
	 */
	private CallerIDdata createCallerIDdataFromcursor(Cursor cursor) {
		if (_database == null)
			return null;
		if (cursor == null)
			return null;

		CallerIDdata data = null;

		try {
			data = new CallerIDdata();
			data.title = cursor.getString(0);
			data.subtitle = cursor.getString(1);
			data.role = cursor.getString(2);
			data.entityID = cursor.getInt(3);
			data.ringID = cursor.getInt(4);
			// Example: private title "Team B" and title "Group 4" give ringName "Team B". A null
			// or empty private title falls back to position 5, the shared title.
			String privateTitle = cursor.getString(6);
			if (privateTitle == null || privateTitle.length() == 0)
				data.ringName = cursor.getString(5);
			else
				data.ringName = privateTitle;

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: createPropertyFromCursor");
			Logger.catchAll(e);
			data = null;
		}

		return data;
	}

	/**
	 * Finds the recs with a property of type 21013 whose value equals number exactly. PhoneNorm is
	 * not used, so number must be in the stored form. No match gives null, as does any error.
	 */
	public List<RingEntryContact> getContactByPhoneNumber(String number) {
		if (_database == null)
			return null;
		if (number == null)
			return null;
		Cursor propertiesCursor = null;
		try {

			List<Integer> matchingRecsIds = new ArrayList<Integer>();

			String propertiesTable = "Properties";
			String[] propertiesColumns = _propertyColumns;
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("type");
			whereClause.append(" = ");
			whereClause.append(" ? ");
			whereClause.append(" AND ");
			whereClause.append("value");
			whereClause.append(" = ");
			whereClause.append(" ? ");
			String propertiesSelection = whereClause.toString();
			// A rec holding the same number twice adds its id twice. The IN list in getRecsFromIds
			// still returns that rec once.
			String[] propertySelectionArgs = new String[] {
					"21013", number };
			String propertiesGroupBy = null;
			String propertiesHaving = null;
			String propertiesOrderBy = null;
			propertiesCursor = _database.query(propertiesTable,
					propertiesColumns, propertiesSelection,
					propertySelectionArgs, propertiesGroupBy, propertiesHaving,
					propertiesOrderBy);

			int numberOfRows = propertiesCursor.getCount();
			if (numberOfRows > 0) {
				propertiesCursor.moveToFirst();
				while (propertiesCursor.isAfterLast() == false) {

					Integer recId = propertiesCursor
							.getInt(propertiesCursor
									.getColumnIndex("ring_entry_contact_id"));
					matchingRecsIds.add(recId);

					propertiesCursor.moveToNext();
				}

			} else {
				return null;
			}
			// Returning from inside the try still closes propertiesCursor through finally.
			return getRecsFromIds(matchingRecsIds);

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: Saving getUserData");
			Logger.catchAll(e);
		} finally {
			if (propertiesCursor != null)
				propertiesCursor.close();
		}
		return null;
	}

	/**
	 * Loads the given recs' rows with a single IN query and builds each rec by column name,
	 * without properties. A null list, a closed database, no matching rows or an error all give
	 * null. Rows that fail to convert are skipped.
	 */
	public List<RingEntryContact> getRecsFromIds(List<Integer> recIds) {
		if (recIds == null)
			return null;
		if (_database == null)
			return null;

		List<RingEntryContact> matchingRecs = null;

		Cursor recsCursor = null;
		try {

			String recsSelect = SELECT + ALL;
			String recsFrom = FROM + "Ring_entry_contact";
			// The ids are integers, so they are written into the SQL as literals and no bound
			// arguments are needed.
			String recsWhere = WHERE + "id" + IN
					+ RecsStatementsUtils.getInStatementFromList(recIds);

			String recsQuery = recsSelect + recsFrom + recsWhere;

			matchingRecs = new ArrayList<RingEntryContact>();

			recsCursor = _database.rawQuery(recsQuery, null);

			// No matching row gives null rather than an empty list.
			int numberOfRows = recsCursor.getCount();
			if (numberOfRows > 0) {
				recsCursor.moveToFirst();
				while (recsCursor.isAfterLast() == false) {

					RingEntryContact rec = createRingEntryContactWithTitleFromCursor(recsCursor);
					if (rec != null)
						matchingRecs.add(rec);

					recsCursor.moveToNext();
				}
			} else {
				return null;
			}

		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG,
					"DB: Exception: Saving getUserData");
			Logger.catchAll(e);
			matchingRecs = null;
		} finally {
			if (recsCursor != null)
				recsCursor.close();
		}
		return matchingRecs;
	}

	/**
	 * Builds the text matched by getContactsBySearch: the title, then the relation when it is
	 * non-empty, then each searchable property value, each followed by a comma, all lowercased.
	 * Example: title "Coach", relation "Parent", searchable value "12345" give
	 * "coach,parent,12345,".
	 */
	private String getSearchString(RingEntryContact contact) {
		String propertyBuilder = ",";
		// An empty relation adds nothing, so no empty field such as ",," appears between the title
		// and the values.
		if (contact.relation != null && contact.relation.equals("") == false)
			propertyBuilder = propertyBuilder + contact.relation + ",";

		Property[] properties = contact.properties;
		if (properties != null && properties.length > 0) {
			for (Property property : properties) {
				if (PropertyTypes.isInSearchCriterias(property.type))
					propertyBuilder = propertyBuilder + property.value + ",";
			}
		}
		// The title goes in front of the collected fields. Lowercasing here and on the search term
		// in getContactsBySearch makes the match case-insensitive.
		return (contact.title + propertyBuilder).toLowerCase();
	}

	/**
	 * Builds a parenthesized IN list from integer ids, for example (3,8,21) for 3, 8 and 21. An
	 * empty list gives "()", and a null list gives null.
	 */
	public static class RecsStatementsUtils {
		private static final String LEFT_BRACKET = "(";
		private static final String RIGHT_BRACKET = ")";
		private static final String COMMA = ",";

		/**
		 * A comma follows every id except the last, so the text is valid for any non-empty list.
		 */
		public static String getInStatementFromList(List<Integer> recsIds) {
			if (recsIds != null) {
				StringBuilder statement = new StringBuilder();
				statement.append(LEFT_BRACKET);
				for (int i = 0; i < recsIds.size(); i++) {
					statement.append(recsIds.get(i));
					if ((i + 1) < recsIds.size())
						statement.append(COMMA);
				}
				statement.append(RIGHT_BRACKET);
				return statement.toString();
			}
			return null;

		}
	}

	/**
	 * Searches rec search text ring by ring. Each ring with at least one match maps to up to
	 * MAX_RECS_FOR_RING recs, each carrying only id, title and subtitle, ordered by title. When
	 * searchData is passed, it is lowercased and wrapped in % for a substring LIKE. A closed
	 * database or an error gives null.
	 */
	public HashMap<RingIdentification, List<RingEntryContact>> getContactsBySearch(
			String searchData) {

		if (_database == null)
			return null;
		HashMap<RingIdentification, List<RingEntryContact>> resultSet = null;

		try {
			resultSet = new HashMap<RingIdentification, List<RingEntryContact>>();

			// One query lists all rings, and each ring then runs its own rec query, so the cost
			// grows with the number of rings.
			Cursor ringCursor = _database
					.query("Ring", new String[] { "id", "title",
							"private_title", "sharing_status" }, null, null,
							null, null, null);

			if (ringCursor != null && ringCursor.moveToFirst()) {

				do {

					int ringId = ringCursor.getInt(ringCursor
							.getColumnIndex("id"));
					List<RingEntryContact> recsForRing = new ArrayList<RingEntryContact>();

					// build the sql query for each ring
					String recsForRingSelect = SELECT + "Ring_entry_contact"
							+ DOT + "id" + COMMA + "Ring_entry_contact" + DOT
							+ "title" + COMMA + "Ring_entry_contact" + DOT
							+ "subtitle";
					String recsForRingFrom = FROM + "Ring_entry_contact" + COMMA
							+ "Ring_entry";
					String recsForRingWhere = WHERE + "Ring_entry_contact" + DOT
							+ "ring_entry_id = " + "Ring_entry" + DOT + "id"
							+ AND + "Ring_entry" + DOT + "ring_id = "
							+ QUESTION_MARK;
					// LIMIT is placed after ORDER BY in the final string, so the cap keeps the
					// first 150 recs by title.
					String recsForRingLimit = LIMIT + " " + MAX_RECS_FOR_RING;
					String recsForRingOrderBy = ORDER_BY + "Ring_entry_contact"
							+ DOT + "title";

					String[] recsForRingSelectionArgs;
					// The pattern is appended as the second bound argument, in the same order as
					// the two placeholders in the WHERE clause.
					if (searchData != null && searchData != "") {
						recsForRingSelectionArgs = new String[] {
								Integer.toString(ringId),
								"%" + searchData.toLowerCase() + "%" };
						recsForRingWhere += (AND + "search"
								+ LIKE + QUESTION_MARK);
					} else {
						recsForRingSelectionArgs = new String[] { Integer
								.toString(ringId) };
					}

					// The WHERE text, including an added search condition, comes before ORDER BY
					// and LIMIT.
					String recsForRingQuery = recsForRingSelect + recsForRingFrom
							+ recsForRingWhere + recsForRingOrderBy
							+ recsForRingLimit;

					Cursor matchingRecsForRingCursor = _database.rawQuery(
							recsForRingQuery, recsForRingSelectionArgs);

					int numberOfMatchingRecsForRing = matchingRecsForRingCursor
							.getCount();

					if (numberOfMatchingRecsForRing > 0) {
						matchingRecsForRingCursor.moveToFirst();
						while (matchingRecsForRingCursor.isAfterLast() == false) {

							int recId = matchingRecsForRingCursor
									.getInt(matchingRecsForRingCursor
											.getColumnIndex("id"));
							String title = matchingRecsForRingCursor
									.getString(matchingRecsForRingCursor
											.getColumnIndex("title"));
							String subtitle = matchingRecsForRingCursor
									.getString(matchingRecsForRingCursor
											.getColumnIndex("subtitle"));

							RingEntryContact rec = new RingEntryContact();
							rec.id = recId;
							rec.title = title;
							rec.subtitle = subtitle;

							recsForRing.add(rec);
							matchingRecsForRingCursor.moveToNext();
						}
					}
					matchingRecsForRingCursor.close();

					// Rings with no matching rec are left out of the map, so every key has a
					// non-empty list.
					if (recsForRing != null && recsForRing.size() > 0) {

						RingIdentification ring = new RingIdentification();

						// The private title is preferred. An empty or null one falls back to the
						// shared title, the same rule createCallerIDdataFromcursor uses.
						String title = ringCursor.getString(ringCursor
								.getColumnIndex("private_title"));
						if (title == null || title.length() == 0) {
							title = ringCursor.getString(ringCursor
									.getColumnIndex("title"));
						}
						ring.title = title;
						ring.id = ringCursor.getInt(ringCursor
								.getColumnIndex("id"));
						ring.sharingstatus = ringCursor.getInt(ringCursor
								.getColumnIndex("sharing_status"));

						resultSet.put(ring, recsForRing);
					}

				} while (ringCursor.moveToNext());

			}

			if (ringCursor != null)
				ringCursor.close();

		} catch (Exception e) {
			Logger.e(e,
					"Ravid: Exception: OfflineDataManager: getContactsBySearch");
			resultSet = null;
		}

		return resultSet;
	}

	/**
	 * Returns an open cursor of rec id and ring id pairs for one ring, or null for a null or empty
	 * id or an error. The caller must close it.
	 */
	private Cursor getContactIdsByRing(String ringId) {
		Cursor idsCursor = null;

		if (ringId == null || ringId.equals(""))
			return idsCursor;

		try {
			String select = SELECT + "c" + DOT + "id" + COMMA + "e" + DOT
					+ "ring_id ";
			String from = FROM + "Ring_entry " + " AS " + " e" + COMMA
					+ "Ring_entry_contact" + " AS " + "c ";
			String join = "JOIN " + "Ring_entry " + " AS " + " entry " + ON + "c"
					+ DOT + "ring_entry_id" + EQUALS + "e" + DOT + "id" + SPACE;
			String where = WHERE + "e" + DOT + "ring_id" + EQUALS
					+ QUESTION_MARK + SPACE;

			String query = select + from + join + where + DOT_COMMA;

			idsCursor = _database.rawQuery(query, new String[] { ringId });

		} catch (Exception e) {
			Logger.e(e, "Ravid: Exception: OfflineDataManager: getContactIdsByRing");
		}

		return idsCursor;
	}

	/**
	 * Empties Ring, Ring_entry, Ring_entry_contact and Properties in one transaction, so either
	 * all four are cleared or none is. Only these four tables are touched.
	 */
	public void DBG_CLEAR_DB() {
		boolean cursorOpened = false;
		Cursor cursor = null;
		try {
			_database.beginTransaction();
			_database.delete("Ring", null, null);
			_database.delete("Ring_entry", null, null);
			_database.delete("Ring_entry_contact", null, null);
			_database.delete("Properties", null, null);
			_database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.DEBUG, "DB: Exception: DBG_CLEAR_DB");
			Logger.catchAll(e);
		} finally {
			if (cursorOpened)
				cursor.close();
			if (_database != null)
				_database.endTransaction();
		}
	}

	/**
	 * Returns the live handle, or null before open() and after close(). Statements run through it
	 * join whatever transaction is open on it.
	 */
	public SQLiteDatabase getDatabase() {
		return _database;
	}

	/**
	 * The helper stays set for the life of the instance, even after close().
	 */
	public MySQLiteHelper getDbHelper() {
		return _dbHelper;
	}

	/**
	 * The manager that open() and close() give the database to.
	 */
	public CategoriesDataManager getCategoriesDataManager() {
		return _categoriesDataManager;
	}

	/**
	 * A manager set here gets the database only at the next open(). Until then it lacks the
	 * current handle.
	 */
	public void setCategoriesDataManager(
			CategoriesDataManager _categoriesDataManager) {
		this._categoriesDataManager = _categoriesDataManager;
	}
}
