/*
 * Lists the device's contacts whose display names contain the current filter text, ignoring case,
 * sorted by name in the locale's order. The constructor loads the first cursor at once. Later,
 * setFilterString stores the text and then runs the adapter's filter, whose query provider reads
 * that stored text and not the constraint it is passed.
 */
package com.welnonex.ui.addressbook;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

/**
 * The device's address-book contacts, one row per contact, whose names contain the filter text.
 */
public class BaseABContactsAdapter extends SimpleCursorAdapter
{
	private final Activity _activity;
	private String _filterBy = "";

	public BaseABContactsAdapter(Activity activity)
	{
		super(activity, android.R.layout.simple_list_item_1, null,
				new String[] {ContactsContract.Contacts.DISPLAY_NAME}, new int[] {android.R.id.text1}, 0);
		_activity = activity;
		changeCursor(getContactsCursor());
		setFilterQueryProvider(new FilterQueryProvider()
		{
			@Override
			public Cursor runQuery(CharSequence constraint)
			{
				return getContactsCursor();
			}
		});
	}

	public void setFilterString(String filter)
	{
		_filterBy = filter;
		// The field is set first because runQuery reads _filterBy, not the constraint.
		getFilter().filter(filter);
	}

	private Cursor getContactsCursor()
	{
		return _activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
				ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? COLLATE NOCASE", new String[] {"%" + _filterBy + "%"},
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	public int getContactId(int position)
	{
		Cursor cursor = (Cursor) getItem(position);
		// getItem returns the cursor moved to that row, so the _ID column is read from it.
		return cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	}

	public int getCurrentSearchResultCount()
	{
		return getCount();
	}
}
