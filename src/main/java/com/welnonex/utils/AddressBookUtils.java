package com.welnonex.utils;

import android.content.Context;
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
}
