package com.welnonex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the offline ring data that OfflineDataManager and CategoriesDataManager use. Ids that
 * come from the server (ring, entry, rec, property) are the primary keys. All id columns are
 * INTEGER, so ids bound as strings still match. Values, titles and search text are TEXT, so phone
 * numbers keep their "+" and leading zeros.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "welnonex.db";
	private static final int DATABASE_VERSION = 1;

	private static final String[] TABLES = { "Ring", "Ring_entry",
			"Ring_entry_contact", "Properties", "PhoneNorm", "Recent",
			CategoriesDataManager.TABLE_CATEGORIES };

	private static final String[] CREATE_STATEMENTS = {
			"CREATE TABLE Ring (id INTEGER PRIMARY KEY, last_update INTEGER, "
					+ "title TEXT, private_title TEXT, can_share INTEGER, "
					+ "status INTEGER, sharing_status INTEGER, "
					+ "generate_caller_id INTEGER, images_num INTEGER, "
					+ "direction INTEGER, info TEXT, share_url TEXT, "
					+ "ringify_note TEXT, used_by_num INTEGER, "
					+ "was_shared_with_all INTEGER, share_permission INTEGER, "
					+ "edit_permission INTEGER, settings_permission INTEGER, "
					+ "ring_edit_permission INTEGER, ring_share_permission INTEGER)",
			"CREATE TABLE Ring_entry (id INTEGER PRIMARY KEY, "
					+ "last_update INTEGER, status INTEGER, ring_id INTEGER)",
			"CREATE TABLE Ring_entry_contact (id INTEGER PRIMARY KEY, "
					+ "last_update INTEGER, relation TEXT, role_in_ring TEXT, "
					+ "ring_entry_id INTEGER, search TEXT, title TEXT, "
					+ "subtitle TEXT, hasring INTEGER, hasringya INTEGER, "
					+ "user_id INTEGER)",
			"CREATE TABLE Properties (id INTEGER PRIMARY KEY, type TEXT, "
					+ "value TEXT, ring_entry_contact_id INTEGER)",
			"CREATE TABLE PhoneNorm (ring_entry_contact_id INTEGER, "
					+ "prop_id INTEGER, value TEXT)",
			"CREATE TABLE Recent (id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "contact TEXT, type TEXT, time INTEGER, ring_title TEXT, "
					+ "title TEXT)",
			"CREATE TABLE " + CategoriesDataManager.TABLE_CATEGORIES
					+ " (ring_id INTEGER, type INTEGER, value TEXT, "
					+ "ring_entry_contact_id INTEGER)",
			"CREATE INDEX Ring_entry_ring_id ON Ring_entry (ring_id)",
			"CREATE INDEX Ring_entry_contact_ring_entry_id ON Ring_entry_contact (ring_entry_id)",
			"CREATE INDEX Properties_ring_entry_contact_id ON Properties (ring_entry_contact_id)",
			"CREATE INDEX PhoneNorm_value ON PhoneNorm (value)",
			"CREATE INDEX PhoneNorm_ring_entry_contact_id ON PhoneNorm (ring_entry_contact_id)",
			"CREATE INDEX Categories_ring_id_type ON "
					+ CategoriesDataManager.TABLE_CATEGORIES + " (ring_id, type)",
			"CREATE INDEX Categories_ring_entry_contact_id ON "
					+ CategoriesDataManager.TABLE_CATEGORIES
					+ " (ring_entry_contact_id)" };

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		for (String statement : CREATE_STATEMENTS) {
			database.execSQL(statement);
		}
	}

	/**
	 * The offline data is a copy of the server's, so an upgrade drops it and it is loaded again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		for (String table : TABLES) {
			database.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(database);
	}
}
