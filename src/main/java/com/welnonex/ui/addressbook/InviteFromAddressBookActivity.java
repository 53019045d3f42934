/*
 * Lets the user pick address-book contacts and invite them by text message or email, on top of the
 * contact selection that ABGroupMessageActivity provides. onCreate reads the launch origin and
 * credit extras and picks the stats event name from the message type. When Done is pressed, each
 * selected entry becomes a ShareOtherInvitee sent to the service, a stats event with Sent
 * "unknown" is reported, and the SMS or mail composer opens with the joined recipients before the
 * activity finishes. _wasDone links onDonePressed and onDestroy: if Done never ran, onDestroy
 * reports the same event with Sent "no".
 */
package com.welnonex.ui.addressbook;

import android.content.Intent;
import android.os.Bundle;

import com.welnonex.communication.pojos.share.ShareOtherInvitee;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.ui.activities.group_message.GroupMessageActivity;
import com.welnonex.utils.IntentsUtil;

import java.util.HashMap;
import java.util.Set;

public class InviteFromAddressBookActivity extends ABGroupMessageActivity {

    String _from = null;
    String _credit = null;
    /**
     * Set at the very start of onDonePressed so the finish() that follows does not make onDestroy
     * report a second, "no" event.
     */
    boolean _wasDone = false;
    String _statsEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            _from = bundle.getString("invite_from_ab_from");
            _credit = bundle.getString("invite_from_ab_coins");
        }
        // Any message type other than TEXT_MESSAGE is counted as email here.
        if (getMessageType() == GroupMessageActivity.GroupMessageType.TEXT_MESSAGE) {
            _statsEvent = "Invite By Text";
        } else {
            _statsEvent = "Invite By Email";
        }
    }

    @Override
    public void onDonePressed() {
        _wasDone = true;
        if (getAdapter() != null) {
            String phonesOrEmails = getAdapter().getSelectedContactsFormattedValues(getMessageType());
            HashMap<String, String> inviteMap = getAdapter().getSelected();
            if ((inviteMap != null) && (inviteMap.size() > 0)) {
                Set<String> keys = inviteMap.keySet();
                // The array has one slot per key, and i moves on once per key, so every slot is
                // filled by the end of the loop.
                ShareOtherInvitee[] invites = new ShareOtherInvitee[inviteMap.keySet().size()];
                int i = 0;
                ShareOtherInvitee invitee;
                for (String key : keys) {

                    // For text the key goes into the third constructor argument as a one-element
                    // array, and for email into the second; the other one is left null. The map
                    // value is always the first argument.
                    if (getMessageType() == GroupMessageActivity.GroupMessageType.TEXT_MESSAGE) {
                        invitee = new ShareOtherInvitee(inviteMap.get(key), null, new String[]{key});
                    } else {
                        invitee = new ShareOtherInvitee(inviteMap.get(key), new String[]{key}, null);
                    }
                    invites[i++] = invitee;
                }
                getWelnonexService().inviteUsers(invites, null);
            } else {
                Logger.log(Logger.LogLevel.ERROR, " No contacts found to be invited, but still I am here !");
            }

            StatsParams params = new StatsParams();
            if (_credit != null) {
                params.put("Credit", _credit);
            }
            if (_from != null) {
                params.put("From", _from);
            }
            // Counts the selected entries, for example three chosen contacts give NoOfRecipients
            // 3.
            params.put("NoOfRecipients", inviteMap.size());
            // Whether the user actually sends from the external composer is not known, so the
            // result is reported as "unknown".
            params.put("Sent", "unknown");
            Stats.reportStatisticsEvent(_statsEvent, params);

            // Stats are already reported, but with no formatted recipients no composer opens and
            // the activity stays open.
            if ((phonesOrEmails == null) || phonesOrEmails.equals("")) {
                return;
            }
            // Only TEXT_MESSAGE and EMAIL_MESSAGE open a composer; in both cases finish() follows
            // so Back does not return to the picker.
            switch (getMessageType()) {
                case TEXT_MESSAGE:
                    Intent smsIntent = IntentsUtil.sendSMS(phonesOrEmails,
                            getResources().getString(R.string.invite_text_sms));
                    startActivity(smsIntent);
                    finish();
                    break;
                case EMAIL_MESSAGE:
                    Intent mailIntent = IntentsUtil.sendMail(phonesOrEmails,
                            getResources().getString(R.string.invite_friends_email_subject),
                            getResources().getString(R.string.invite_friends_email_body), getSelectedEmailFieldIndex());
                    startActivity(mailIntent);
                    finish();
                    break;

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Reached when the user leaves without pressing Done, such as by pressing Back.
        if (!_wasDone) {
            StatsParams params = new StatsParams();
            if (_credit != null) {
                params.put("Credit", _credit);
            }
            if (_from != null) {
                params.put("From", _from);
            }
            params.put("Sent", "no");
            Stats.reportStatisticsEvent(_statsEvent, params);
        }
        super.onDestroy();
    }

}
