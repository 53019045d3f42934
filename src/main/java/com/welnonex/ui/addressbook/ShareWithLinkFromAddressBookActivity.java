/*
 * Shares a ring's link with chosen address-book contacts by text message or email. The static
 * share method shows a two-option chooser and launches this activity with the message type, ring
 * id and origin as extras, and it tells the caller true when an option is picked or false when the
 * chooser is cancelled. When Done is pressed the selected contacts are sent to the service as
 * invitees, and then the ring's share link is used if it is already stored or else requested with
 * shareAsCUR behind a progress dialog. doInvite then fills the chosen message template with the
 * ring's public name and link, reports a "Share" event and opens the SMS or mail composer.
 * _wasDone decides whether onDestroy reports the share as not sent.
 */
package com.welnonex.ui.addressbook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.share.ShareOtherInvitee;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.ring.Ring;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.activities.group_message.GroupMessageActivity;
import com.welnonex.ui.components.Spinner;
import com.welnonex.utils.IntentsUtil;
import com.welnonex.utils.WhenDoneListener;

import java.util.HashMap;
import java.util.Set;

public class ShareWithLinkFromAddressBookActivity extends ABGroupMessageActivity {

    private String _from = null;
    /**
     * Stays 0 when the launch intent carries no extras.
     */
    private int _ringId = 0;
    /**
     * Filled only in onDonePressed or the shareAsCUR callback, and read by doInvite, which runs
     * only after one of those assignments.
     */
    private Ring _ring = null;
    private boolean _wasDone = false;
    private String _method = null;

    public static void share(final Context context, final int ringId, final String sharedFrom,
                             final WhenDoneListener whenDoneListener) {
        // The options are listed as text first and email second, and that order is what the click
        // handler's position check relies on.
        Spinner menu = new Spinner(context, context.getResources().getString(R.string.swl_share_title),
                new String[]{context.getResources().getString(R.string.swl_by_text),
                        context.getResources().getString(R.string.swl_by_email)}, null, -1,
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Position 0 means text, and any other position is treated as email.
                        if (position == 0) {
                            Intent intent = new Intent(context, ShareWithLinkFromAddressBookActivity.class);
                            intent.putExtra("selecte_group_message_type_key",
                                    GroupMessageActivity.GroupMessageType.TEXT_MESSAGE);
                            // The ring id and origin keys must match the ones read back in
                            // onCreate.
                            intent.putExtra("ring_id_extra_key", ringId);
                            intent.putExtra("share started from", sharedFrom);
                            context.startActivity(intent);
                            if (whenDoneListener != null) {
                                // The caller hears true as soon as the activity is started, not
                                // when the share is sent.
                                whenDoneListener.whenDone(true);
                            }
                        } else {
                            Intent intent = new Intent(context, ShareWithLinkFromAddressBookActivity.class);
                            intent.putExtra("selecte_group_message_type_key",
                                    GroupMessageActivity.GroupMessageType.EMAIL_MESSAGE);
                            intent.putExtra("ring_id_extra_key", ringId);
                            intent.putExtra("share started from", sharedFrom);
                            context.startActivity(intent);
                            if (whenDoneListener != null) {
                                whenDoneListener.whenDone(true);
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Dismissing the chooser without picking anything reports false.
                if (whenDoneListener != null) {
                    whenDoneListener.whenDone(false);
                }
            }
        }

                );
        menu.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            _from = bundle.getString("share started from");
            // getInt returns 0 if the key is missing.
            _ringId = bundle.getInt("ring_id_extra_key");
        }
        // As in the invite flow, anything other than TEXT_MESSAGE is labeled as email for the
        // "With" stats value.
        if (getMessageType() == GroupMessageActivity.GroupMessageType.TEXT_MESSAGE) {
            _method = "vialink_sms";
        } else {
            _method = "vialink_email";
        }
    }

    @Override
    public void onDonePressed() {
        _wasDone = true;
        if (getAdapter() != null) {
            String phonesOrEmails = getAdapter().getSelectedContactsFormattedValues(getMessageType());
            HashMap<String, String> inviteMap = getAdapter().getSelected();
            // Invitees are recorded with the service before the link is checked, so the invite
            // call runs even if creating the link later fails.
            if ((inviteMap != null) && (inviteMap.size() > 0)) {
                Set<String> keys = inviteMap.keySet();
                ShareOtherInvitee[] invites = new ShareOtherInvitee[inviteMap.keySet().size()];
                int i = 0;
                ShareOtherInvitee invitee;
                for (String key : keys) {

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

            // With nothing to address the method returns before the ring lookup and before any
            // stats, and since _wasDone is already true, onDestroy reports nothing either.
            if ((phonesOrEmails == null) || phonesOrEmails.equals("")) {
                return;
            }
            // The ring is fetched from the rings manager by the id taken from the launch extras.
            _ring = getWelnonexService().ringsManager().getRing(_ringId);

            // An existing link is reused directly, with no network call and no dialog.
            if (_ring.ringInfo().sharelink != null) {
                doInvite();
            } else {
                // _progressDialog comes from the superclass. It is indeterminate and cannot be
                // cancelled, so the user waits for either callback to dismiss it.
                _progressDialog = ProgressDialog.show(ShareWithLinkFromAddressBookActivity.this,
                        getString(R.string.swl_creating_link), getString(R.string.please_wait), true);
                _progressDialog.setCancelable(false);

                getWelnonexService().shareAsCUR(_ringId, null, false, true, null, null, new IOnDataObjectReady() {

                    @Override
                    public void onErrorResponse(ErrorData errorData) {
                        // Both callbacks post their work to the UI thread because they dismiss and
                        // show dialogs.
                        runOnUiThread(new Runnable() {

                            public void run() {
                                if (_progressDialog != null && _progressDialog.isShowing()) {
                                    _progressDialog.dismiss();
                                }
                                // The error shown depends on the network: no connection gives the
                                // connection error, and any other failure gives the default error
                                // dialog. In both cases the activity stays open and no Share event
                                // is reported here.
                                if (!isNetworkAvailable()) {
                                    showInternetConnectionError();
                                } else {
                                    showDefaultErrorDialog();
                                }
                            }
                        });
                    }

                    @Override
                    public void onDataObjectReady(Pojo dataObject) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                if (_progressDialog != null && _progressDialog.isShowing()) {
                                    _progressDialog.dismiss();
                                }
                                // The ring is looked up again so doInvite sees the link the reply
                                // has just stored.
                                _ring = getWelnonexService().ringsManager().getRing(_ringId);
                                doInvite();
                            }
                        });
                    }
                });
            }

        }
    }

    private void doInvite() {

        // The recipients are read again from the adapter, which works for both the direct path and
        // the callback path.
        String phonesOrEmails = getAdapter().getSelectedContactsFormattedValues(getMessageType());

        String ringName = _ring.ringInfo().getPublicName();
        // On the asynchronous path the ring is read again once the reply has stored its new link.
        String link = _ring.ringInfo().sharelink;
        // The outcome in the external composer is not visible, so "unknown" is reported before it
        // opens.
        reportStats("unknown");
        // Called just before the composer activity is launched.
        Stats.longExternalActivityIsAboutToStart();
        switch (getMessageType()) {
            case TEXT_MESSAGE:
                // The SMS template takes two arguments, the ring name and then the link.
                String message = String.format(getResources().getString(R.string.swl_text_sms), ringName, link);
                Intent smsIntent = IntentsUtil.sendSMS(phonesOrEmails, message);
                startActivity(smsIntent);
                finish();
                break;
            case EMAIL_MESSAGE:
                String subject = String.format(getResources().getString(R.string.swl_email_subject), ringName);
                // The email body template takes three arguments: the ring name, followed by the
                // same link twice.
                String body = String.format(getResources().getString(R.string.swl_email_body), ringName, link, link);
                Intent mailIntent = IntentsUtil.sendMail(phonesOrEmails, subject, body, getSelectedEmailFieldIndex());
                startActivity(mailIntent);
                finish();
                break;

        }
    }

    private void reportStats(String sent) {
        StatsParams params = new StatsParams();
        if (_from != null) {
            params.put("From", _from);
        }
        // Recipients is the number of selected entries in the adapter at the time of the report.
        params.put("Recipients", getAdapter().getSelected().size());
        params.put("Shared", sent);

        if (_method != null) {
            params.put("With", _method);
        }
        Stats.reportStatisticsEvent("Share", params);
    }

    @Override
    protected void onDestroy() {
        // Only a session that never reached onDonePressed is reported with Shared "no".
        if (!_wasDone) {
            reportStats("no");
        }
        super.onDestroy();
    }

}
