package com.welnonex.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

/**
 * Phone number forms, through libphonenumber.
 */
public class PhoneUtil {

	/**
	 * The number in E.164 form ("+15550100"), read as dialled in the given country (an ISO
	 * 3166 code such as "US"); a number starting with "+" keeps its own country. Null when the
	 * number cannot be read as a phone number.
	 */
	public static String getNormalizedNumber(String number, String countryCode) {
		PhoneNumber phoneNumber = parse(number, countryCode);
		if (phoneNumber == null)
			return null;
		return PhoneNumberUtil.getInstance().format(phoneNumber,
				PhoneNumberFormat.E164);
	}

	/**
	 * An international number ("+15550100") for display ("+1 555-0100"). A number that cannot
	 * be read is returned as it is.
	 */
	public static String formatInternationalNumber(String number) {
		PhoneNumber phoneNumber = parse(number, null);
		if (phoneNumber == null)
			return number;
		return PhoneNumberUtil.getInstance().format(phoneNumber,
				PhoneNumberFormat.INTERNATIONAL);
	}

	private static PhoneNumber parse(String number, String countryCode) {
		if (number == null || number.trim().length() == 0)
			return null;
		try {
			return PhoneNumberUtil.getInstance().parse(number, countryCode);
		} catch (NumberParseException e) {
			return null;
		}
	}
}
