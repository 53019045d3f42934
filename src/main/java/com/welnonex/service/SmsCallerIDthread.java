/*
 * Looks up the sender of an incoming SMS and, if the sender is not in the address book but matches
 * offline ring data, adds a recent item describing the match. doRun checks the number and the
 * address book, then calls findCallerIdInRings, which returns matches keyed by ring ID and then by
 * entry ID. Those matches are reduced to a first line, taken from the ring with the most counted
 * records, and a second line built from subtitle context and a ring name. Each path through doRun
 * sends exactly one silent stats event through reportToStats.
 */
package com.welnonex.service;

import com.welnonex.communication.pojos.CallerIDdata;
import com.welnonex.db.OfflineDataManager;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.recents.RecentItem;
import com.welnonex.utils.AddressBookUtils;
import com.welnonex.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The background task that does most of the actual search operation for the SMS Caller ID.
 *
 */
public class SmsCallerIDthread extends WelnonexBackgroundTask {

	private String _number;
	private WelnonexService _welnonexService;
	private OfflineDataManager _dataManager;

	public SmsCallerIDthread(String contactNumber,
			OfflineDataManager offlineDataManager, WelnonexService welnonexService) {
		_number = contactNumber;
		_welnonexService = welnonexService;
		_dataManager = offlineDataManager;

	}

	/**
	 * Returns null when no country code is stored or the number cannot be normalized with it.
	 * Otherwise it returns what getCallerID gives for the normalized number. doRun treats null and
	 * an empty map the same way, as no match.
	 */
	private HashMap<Integer, HashMap<Integer, ArrayList<CallerIDdata>>> findCallerIdInRings() {
		HashMap<Integer, HashMap<Integer, ArrayList<CallerIDdata>>> callerIdInRings = null;
		String countryCode = new SharedPreffsManager(_welnonexService).getCountryCode();

		if (countryCode != null) {

			String normalizedNumber = PhoneUtil.getNormalizedNumber(_number,
					countryCode);

			if (normalizedNumber == null) {
				Logger.log(
						Logger.LogLevel.INFO,
						"Caller ID number [" + _number
								+ "] could not be normalized, and therefore not found");
			} else {

				callerIdInRings = _dataManager.getCallerID(normalizedNumber);
			}
		}

		return callerIdInRings;
	}

	@Override
	public void doRun() {

		// A null, empty or whitespace-only number stops here, reporting "unknown" with no lookup
		// and no recent item.
		if ((_number == null) || (_number.trim().equals(""))) {
			Logger.log(Logger.LogLevel.INFO, "SMS Caller ID Number [" + _number
					+ "] is not a legal number");
			reportToStats("unknown");
			return;
		}

		Logger.log(Logger.LogLevel.INFO, "SMS Caller ID searching for Number ["
				+ _number + "]");

		String callerNameFromAB = AddressBookUtils
				.checkNumberIsInAddressBook(_welnonexService, _number);

		// The ring lookup also runs for address-book numbers, so stats can tell "addressbook"
		// apart from "addressbook&Welnonex".
		HashMap<Integer, HashMap<Integer, ArrayList<CallerIDdata>>> callerIdInRings = findCallerIdInRings();

		// check Address Book first
		if ((callerNameFromAB != null)) {
			// Address-book contacts never get a recent item. The ring lookup only decides which
			// stats origin is reported.
			Logger.log(Logger.LogLevel.INFO,
					"SMS Caller ID Number [" + _number + "] in address book - not doint anything");
			if(callerIdInRings!=null && callerIdInRings.size()!=0){
				reportToStats("addressbook&Welnonex");
			}else{
				reportToStats("addressbook");
			}

		} else if (callerIdInRings != null && callerIdInRings.size() != 0) {
			reportToStats("Welnonex");

			try {
				String recentFirstLine = "";
				HashMap<String, String> secondaryTitles = new HashMap<String, String>();

				String ringName;
				String title;
				String context;
				Logger.log(Logger.LogLevel.INFO,
						"SMS Caller ID number [" + _number + "] found in Welnonex");
				// lastRingSize holds the largest record count among the rings handled so far.
				// recentRecID ends up as the entity ID of the last record visited, which need not
				// be from the chosen ring.
				int lastRingSize = 0;
				int recentRecID = 0;
				for (Integer ringID : callerIdInRings.keySet()) {
					ringName = null;
					int ringSize =0;

					HashMap<Integer, ArrayList<CallerIDdata>> entries = callerIdInRings
							.get(ringID);
					// entry title -> entry subtitle
					HashMap<String, String> flattened = new HashMap<String, String>();

					for (Integer entryID : entries.keySet()) {

						ArrayList<CallerIDdata> names = entries.get(entryID);

						// A single-record entry is stored as title to subtitle. A second entry
						// with the same title overwrites the earlier subtitle.
						if (names.size() == 1) {
							ringSize++;
							CallerIDdata contact = names.get(0);
							flattened.put(contact.title, contact.subtitle);
							if (ringName == null)
								ringName = contact.ringName;
							recentRecID = contact.entityID;

						} else {
							// Several records are merged into one title. ringSize counts only the
							// records reached before a break. For example, with [Parent A, Kid B,
							// Parent C] the loop counts 2 and yields "B Family". Without a Kid the
							// titles are joined as "A or C", and the context is the first non-null
							// subtitle.
							boolean kidFound = false;
							context = "";
							title = null;
							for (int i = 0; i < names.size(); i++) {
								ringSize++;
								CallerIDdata contact = names.get(i);
								if (ringName == null)
									ringName = contact.ringName;
								recentRecID = contact.entityID;
								try {
									if (contact.role.equals("Kid")
											|| (contact.role.equals("Student") && (contact.title != null))) {
										title = contact.title + " Family";
										kidFound = true;
										break;
									}
								} catch (Exception e) {
									// A null role throws here; the exception is logged and the
									// record still adds to the joined title.
									Logger.w(e, "Failed on ");
								}

								if (contact.title != null) {
									if (title == null)
										title = contact.title;
									else
										title += " or " + contact.title;
								}

								if ((context.length() == 0)
										&& (contact.subtitle != null))
									context = contact.subtitle;

							}

							// If no Kid or titled Student was found, a kid name looked up by entry
							// ID, when there is one, replaces the joined titles.
							if ((names.size() > 1) && (!kidFound)) {

								String kidName = _dataManager
										.getKidNameForEntry(entryID);

								if (kidName != null)
									title = kidName + " Family";

							}

							flattened.put(title, context);
						}

					}

					title = null;
					context = null;

					// Entry titles are joined with " or " in HashMap order, and non-null subtitles
					// are concatenated with no separator. For example, {"Dana":"Teacher", "Lee
					// Family":null} gives "Dana or Lee Family" (or the reverse) and the context
					// "Teacher".
					for (String namePart : flattened.keySet()) {
						if (title == null)
							title = namePart;
						else
							title += " or " + namePart;

						if (context == null)
							context = flattened.get(namePart);
						else if (flattened.get(namePart) != null)
							context += flattened.get(namePart);
					}

					// The comparison is strict, so on a tie the ring that came first in keySet
					// order keeps the first line.
					if (ringSize > lastRingSize) {
						recentFirstLine = title;
						lastRingSize=ringSize;
					}

					// Keyed by ring name, so two rings with the same name keep only the later
					// context.
					secondaryTitles.put(ringName, context);
				}

				// The first key in HashMap order is used, regardless of which ring supplied the
				// first line. For example, context "Teacher" with ring "Class 3" gives "Teacher,
				// Class 3", and a null context gives just "Class 3".
				ringName = (String) secondaryTitles.keySet().toArray()[0];
				context = secondaryTitles.get(ringName);
				String recentSecondLine = ringName;
				if (context != null)
					recentSecondLine = context + ", " + ringName;

				_welnonexService
						.recentsManager()
						.addIncomingEvent(
								RecentItem.RecentEventType.INCOMING_SMS,
								recentFirstLine,
								recentSecondLine,
								recentRecID, _number);
			} catch (Exception e) {
				// On failure no recent item is added, although "Welnonex" was already reported.
				Logger.e(e, "Error in SMSCallerIDThread");
			}

		} else {

			reportToStats("unknown");

		}

	}

	/**
	 * Sends a silent "Incoming SMS" event whose origin is "unknown", "addressbook", "Welnonex" or
	 * "addressbook&Welnonex".
	 */
	private void reportToStats(String contactOrigin) {
		StatsParams params = new StatsParams();
		params.put("Contact Origin", contactOrigin);

		Stats.reportSilentStatisticsEvent("Incoming SMS", params);
	}
}
