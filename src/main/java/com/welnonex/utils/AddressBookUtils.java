package com.welnonex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Reading the device's address book.
 */
public class AddressBookUtils {

	/**
	 * The shown kind of a phone number ("Mobile", "Work"...), or the user's own label.
	 */
	public static String getPhoneLabel(Context context, int type, String label) {
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label).toString();
	}

	/**
	 * The shown kind of an e-mail address ("Home", "Work"...), or the user's own label.
	 */
	public static String getEmailLabel(Context context, int type, String label) {
		return ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, label).toString();
	}

	/**
	 * The name the address book gives the number, or null when it has none.
	 */
	public static String checkNumberIsInAddressBook(Context context, String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
