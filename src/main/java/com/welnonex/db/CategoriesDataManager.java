package com.welnonex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Files the recs of each ring by category: for each category type (-9999 for the role in ring,
 * otherwise a groupable property type code) the value a rec has, with one row per value. A rec
 * with no value for a groupable type is filed under "Other". It works on OfflineDataManager's
 * connection, so its writes are part of that manager's transactions. Every method returns
 * null or false while no database is set.
 */
public class CategoriesDataManager {

	static final String TABLE_CATEGORIES = "Categories";

	/**
	 * Category type of the role in ring.
	 */
	static final int ROLE_TYPE = -9999;
	/**
	 * The value a rec is filed under when it has none.
	 */
	private static final String OTHER = "Other";

	/**
	 * One row of a rec under one value, for example the first row with this rec, ring, type and
	 * value: "rowid IN (SELECT rowid FROM Categories WHERE ... LIMIT 1)".
	 */
	private static final String REC_VALUE_SELECTION = "ring_id = ? AND type = ? AND value = ? AND ring_entry_contact_id = ?";
	private static final String ONE_REC_VALUE_SELECTION = "rowid IN (SELECT rowid FROM "
			+ TABLE_CATEGORIES + " WHERE " + REC_VALUE_SELECTION + " LIMIT 1)";

	private SQLiteDatabase _database;

	public void setDatabase(SQLiteDatabase database) {
		_database = database;
	}

	/**
	 * Files the rec under the value. A null value is filed as "".
	 */
	public boolean insertToCategory(int type, String value, int ringId,
			int recId) {
		if (_database == null)
			return false;
		try {
			ContentValues values = new ContentValues();
			values.put("ring_id", ringId);
			values.put("type", type);
			values.put("value", value == null ? "" : value);
			values.put("ring_entry_contact_id", recId);
			return _database.insert(TABLE_CATEGORIES, null, values) != -1;
		} catch (Exception e) {
			Logger.e(e, "CategoriesDataManager: insertToCategory: recId: "
					+ recId);
			return false;
		}
	}

	/**
	 * Files the rec under the value, and takes it out of "Other" for that type.
	 */
	public boolean insertCategoryDeletingOtherValue(int type, String value,
			int ringId, int recId) {
		if (_database == null)
			return false;
		try {
			_database.delete(TABLE_CATEGORIES, REC_VALUE_SELECTION,
					recValueArgs(ringId, type, OTHER, recId));
		} catch (Exception e) {
			Logger.e(e,
					"CategoriesDataManager: insertCategoryDeletingOtherValue: recId: "
							+ recId);
			return false;
		}
		return insertToCategory(type, value, ringId, recId);
	}

	/**
	 * Moves the rec from the old value to the new one. A rec that is not filed under the old
	 * value (for example one that is not stored) is left as it is, and that is no failure.
	 */
	public boolean updateCategory(int ringId, int type, String oldValue,
			int recId, String newValue) {
		if (_database == null)
			return false;
		try {
			ContentValues values = new ContentValues();
			values.put("value", newValue == null ? "" : newValue);
			_database.update(TABLE_CATEGORIES, values, ONE_REC_VALUE_SELECTION,
					recValueArgs(ringId, type, oldValue, recId));
			return true;
		} catch (Exception e) {
			Logger.e(e, "CategoriesDataManager: updateCategory: recId: "
					+ recId);
			return false;
		}
	}

	/**
	 * Takes the rec out of the value of a deleted property. When that was the rec's last value
	 * of the type, the rec is filed under "Other", so it keeps one value per groupable type.
	 */
	public boolean deletePropertyFromCategory(int ringId, int type,
			String value, int recId) {
		if (_database == null)
			return false;
		Cursor cursor = null;
		try {
			_database.delete(TABLE_CATEGORIES, ONE_REC_VALUE_SELECTION,
					recValueArgs(ringId, type, value, recId));

			cursor = _database.query(TABLE_CATEGORIES,
					new String[] { "value" },
					"ring_id = ? AND type = ? AND ring_entry_contact_id = ?",
					new String[] { String.valueOf(ringId),
							String.valueOf(type), String.valueOf(recId) },
					null, null, null, "1");
			if (cursor.getCount() > 0)
				return true;
		} catch (Exception e) {
			Logger.e(e,
					"CategoriesDataManager: deletePropertyFromCategory: recId: "
							+ recId);
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return insertToCategory(type, OTHER, ringId, recId);
	}

	/**
	 * Takes the rec out of every category. True also when it was in none.
	 */
	public boolean deleteRecFromCategories(int recId) {
		if (_database == null)
			return false;
		try {
			_database.delete(TABLE_CATEGORIES, "ring_entry_contact_id = ?",
					new String[] { String.valueOf(recId) });
			return true;
		} catch (Exception e) {
			Logger.e(e,
					"CategoriesDataManager: deleteRecFromCategories: recId: "
							+ recId);
			return false;
		}
	}

	/**
	 * The category types worth grouping the ring by: those with at least one value other than
	 * "Other" or "", the role first and then in the order of the type codes.
	 */
	public List<Integer> getValidCategoriesForRing(int ringId) {
		if (_database == null)
			return null;
		List<Integer> types = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = _database.query(true, TABLE_CATEGORIES,
					new String[] { "type" },
					"ring_id = ? AND value NOT IN ( ? , ? )",
					new String[] { String.valueOf(ringId), OTHER, "" }, null,
					null, "type", null);
			while (cursor.moveToNext()) {
				types.add(cursor.getInt(0));
			}
		} catch (Exception e) {
			Logger.e(e,
					"CategoriesDataManager: getValidCategoriesForRing: ringId: "
							+ ringId);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return types;
	}

	/**
	 * For each category of the ring, the recs (ids as decimal strings) under each value. Recs
	 * with no value for a groupable type are under "", the name the contact screens show last as
	 * "Other"; role values stay as filed.
	 */
	public Map<Category, Map<String, List<String>>> getCategoriesToRecsMap(
			int ringId) {
		if (_database == null)
			return null;
		Map<Category, Map<String, List<String>>> result = new HashMap<Category, Map<String, List<String>>>();
		Cursor cursor = null;
		try {
			cursor = _database.query(true, TABLE_CATEGORIES, new String[] {
					"type", "value", "ring_entry_contact_id" }, "ring_id = ?",
					new String[] { String.valueOf(ringId) }, null, null, null,
					null);
			while (cursor.moveToNext()) {
				int type = cursor.getInt(0);
				Category category = Category.fromType(type);
				if (category == null)
					continue;
				String value = cursor.getString(1);
				if (type != ROLE_TYPE && OTHER.equals(value))
					value = "";

				Map<String, List<String>> valueToRecs = result.get(category);
				if (valueToRecs == null) {
					valueToRecs = new HashMap<String, List<String>>();
					result.put(category, valueToRecs);
				}
				List<String> recs = valueToRecs.get(value);
				if (recs == null) {
					recs = new ArrayList<String>();
					valueToRecs.put(value, recs);
				}
				String recId = String.valueOf(cursor.getInt(2));
				if (recs.contains(recId) == false)
					recs.add(recId);
			}
		} catch (Exception e) {
			Logger.e(e,
					"CategoriesDataManager: getCategoriesToRecsMap: ringId: "
							+ ringId);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	private static String[] recValueArgs(int ringId, int type, String value,
			int recId) {
		return new String[] { String.valueOf(ringId), String.valueOf(type),
				value == null ? "" : value, String.valueOf(recId) };
	}
}
