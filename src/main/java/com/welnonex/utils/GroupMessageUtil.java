package com.welnonex.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;
import com.welnonex.ui.adapters.GroupMessageAdapter;
import com.welnonex.ui.components.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Group texts that are too big for one message: SMS apps take only so many recipients at once.
 */
public class GroupMessageUtil {

	public static final int MAX_SMS_RECIPIENTS = 10;

	/**
	 * Offers the recipients in parts of MAX_SMS_RECIPIENTS; each part the user picks opens the SMS
	 * app with its numbers. The asking screen stays open, so the next part can be sent after.
	 */
	public static void sendSmsGroupMessage(final Activity activity, String numbers) {
		String separator = GroupMessageAdapter.getPropertySeparator(GroupMessageType.TEXT_MESSAGE);
		String[] recipients = numbers.split(separator);
		final List<String> parts = new ArrayList<String>();
		List<String> partTitles = new ArrayList<String>();
		for (int first = 0; first < recipients.length; first += MAX_SMS_RECIPIENTS) {
			int end = Math.min(recipients.length, first + MAX_SMS_RECIPIENTS);
			parts.add(TextUtils.join(separator, Arrays.copyOfRange(recipients, first, end)));
			partTitles.add(activity.getString(R.string.group_sms_part, first + 1, end));
		}

		new Spinner(activity, activity.getString(R.string.group_sms_parts_title, recipients.length, MAX_SMS_RECIPIENTS),
				partTitles.toArray(new String[partTitles.size()]), null, -1, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Stats.longExternalActivityIsAboutToStart();
						activity.startActivity(IntentsUtil.sendSMS(parts.get(position)));
					}
				}, null).show();
	}
}
