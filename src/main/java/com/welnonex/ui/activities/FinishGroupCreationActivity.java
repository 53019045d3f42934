/*
 * Finishes a ring that is still in preview by sending an update that sets its status to ALIVE.
 * blockCommunicationAndProposeGroupCreation asks the user first and then calls
 * startForGroupCreation. That method checks the ring's contact count and either shows a
 * cannot-finish alert or launches this activity with the ring ID. The activity loads the ring in
 * onCreate and builds its views only once the service is ready. The button sends the update
 * through the service, and _listener then refreshes the LOR, marks the ring proposed and closes
 * with a toast, or shows an error. Each resume cycle reports "PreviewFinished" at least once:
 * WasSent is true on a button press, and false on pause if nothing was reported.
 */
package com.welnonex.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonex.WelnonexApplication;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingContacts;
import com.welnonex.ring.RingContactsUpdateListener;
import com.welnonex.ring.RingsManager;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.components.WelnonexToast;
import com.welnonex.ui.dialogs.ConfirmationDialog;
import com.welnonex.ui.dialogs.DialogTheme;
import com.welnonex.ui.dialogs.IOnButtonClickListener;
import com.welnonex.ui.dialogs.NotificationDialog;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.SharingAndCreationProposal;

/**
 * This activity finishes the creation of a ring that is still in preview mode.
 *
 */
public class FinishGroupCreationActivity extends BaseSherlockActivity {


    public static int CAN_SHARE = 0;
    public static int CAN_NOT_SHARE = 1;

	/**
	 * Shown while the update request is pending. Both _listener outcomes dismiss it on the UI
	 * thread.
	 */
	protected ProgressDialog _progressDialog;

	private EditText _ringPublicTitleField;

	private String _publicTitle;
	private String _privateTitle;



	private Ring _ring = null;
	private int _ringId = 0;
	/**
	 * Reset in onResume, set by reportToStatistics and checked in onPause, so leaving without a
	 * press still produces one report.
	 */
	private boolean _statsReported;

	/**
	 * Starts this activity for group creation if it has enough contacts and shows an special alert dialog instead if otherwise.
	 */
	public static void startForGroupCreation(final Activity context, final int ringId) {


		// Fetched before the contacts request because the callback checks this ring's canshare.
		final Ring ring = RingsManager.getInstance().getRing(ringId);

        RingsManager.getInstance().getRingContacts(ringId, new RingContactsUpdateListener(ringId) {

            @Override
            public void onRingContactsChanged(RingContacts contacts) {
                int contactsCount = contacts.contactsCount();
                // Finishing is blocked when there are no contacts, or when a group ring has
                // exactly one contact. For example, a private ring with one contact still launches
                // the activity, while a group ring with one contact shows the only-me message.
                if ((contactsCount == 0) || ((contactsCount == 1) && (ring.ringInfo().canshare == RingMetadata.USER_IN_RING))) {
                    final String message;
                    if (contactsCount == 0)
                        message = context.getString(R.string.finish_cannot_finish_no_contacts_text);
                    else
                        message = context.getString(R.string.finish_cannot_finish_only_me_text);

                    // Posted with runOnUiThread so the dialog is built on the UI thread, whichever
                    // thread delivers the callback.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final NotificationDialog cantFinishAlert = new NotificationDialog(context, 0, context.getString(R.string.finish_cannot_finish_title), message, context.getString(R.string.ok), DialogTheme.DARK);
                            cantFinishAlert.setOnButtonClickListener(new IOnButtonClickListener() {

                                @Override
                                public void onButtonClick() {
                                    cantFinishAlert.dismiss();
                                }
                            });
                            cantFinishAlert.show();
                        }
                    });
                } else {
                    Intent intentShare = new Intent(context, FinishGroupCreationActivity.class);
                    // The "ringID" key must match the one read in onCreate.
                    intentShare.putExtra("ringID", ringId);
                    context.startActivity(intentShare);
                }

            }
        });

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.WelnonexTheme);
		setContentView(R.layout.group_creation_finish_layout);

		_ringId = getIntent().getExtras().getInt("ringID");
		_ring = RingsManager.getInstance().getRing(_ringId);

		// Views are not built here; onServiceReady calls initContentView once the service
		// connection exists.
		connectToService();
	}

	@Override
	protected void onServiceReady() {
		super.onServiceReady();

		initContentView();
	}

	@Override
	protected void onResume() {
		// Cleared on every resume so that onPause can tell whether this visit already reported.
		_statsReported = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (!_statsReported) {
			reportToStatistics(false);
		}
		super.onPause();
	}

	/**
	 * Inits the content of the activity.
	 */
	private void initContentView() {

		boolean isGroup = isGroup();

		ImageView icon = (ImageView) findViewById(R.id.create_group_icon);
		if (isGroup) {
			getSupportActionBar().setTitle(R.string.group_creation_finish_title_cur);
			icon.setBackgroundResource(R.drawable.share_ring_icon);
		} else {
			getSupportActionBar().setTitle(R.string.group_creation_finish_title_other);
			icon.setBackgroundResource(R.drawable.ring_icon_big);
		}

		// Both titles start as the ring's stored title. Only group rings show a field for editing
		// the public title.
		_privateTitle = _ring.ringInfo().title;
		_publicTitle = _privateTitle;
		if (isGroup) {


			TextView ringPrivateTitle = (TextView)findViewById(R.id.create_group_name_explanation_label);

			_ringPublicTitleField = (EditText)findViewById(R.id.ring_name_edit_text);

			_ringPublicTitleField = (EditText)findViewById(R.id.ring_name_edit_text);
			_ringPublicTitleField.setText(_publicTitle);

			// The label shows the private title in quotes after an opening parenthesis, followed
			// by the resource text.
			ringPrivateTitle.setText("(\"" + _privateTitle + "\" " + getResources().getString(R.string.share_ring_remain_name));
		} else {
			findViewById(R.id.create_group_title_part).setVisibility(View.GONE);
		}

		TextView topTextField = (TextView)findViewById(R.id.create_group_title);
		Button shareButton = (Button)findViewById(R.id.create_group_button);
		TextView bottomTextField = (TextView)findViewById(R.id.create_group_bottom_desc);

		String topText;
		String bottomText;
		if (isGroup) {

			topText = getString(R.string.group_creation_finish_msg1_group);
			bottomText = getString(R.string.group_creation_finish_msg2_group);

		} else {
			// The private variant puts the private title into the format string. The top text is
			// parsed as HTML and the bottom text is set as plain text.
			topText = String.format(getString(R.string.group_creation_finish_msg1_private), _privateTitle);
			bottomText = getString(R.string.group_creation_finish_msg2_private);

		}

		topTextField.setText(Html.fromHtml(topText));
		bottomTextField.setText(bottomText);


		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doCreate();
			}
		});
	}

	/**
	 * A ring counts as a group when canshare equals USER_IN_RING. This choice drives the titles,
	 * texts, request fields, toast and stats.
	 */
	private boolean isGroup() {
		return _ring.ringInfo().canshare == RingMetadata.USER_IN_RING;
	}

	/**
	 * Does the creation itself.
	 */
	private void doCreate() {
		// Reported before the binding check, so every press is recorded with WasSent true.
		reportToStatistics(true);
		if (isBoundToWelnonexService()) {

			// Indeterminate and not cancelable, so only the _listener callbacks close it.
			_progressDialog = ProgressDialog.show(this, getString(R.string.processing), getString(R.string.please_wait), true);

			_progressDialog.setCancelable(false);

			if (isGroup()) {
				String privateTitle = _privateTitle;

				String publicTitle = _ringPublicTitleField.getText().toString().trim();

				// A blank or whitespace-only public title falls back to the private title.
				if (publicTitle.equals("")) {
					publicTitle = privateTitle;
				}

				String notes = null;

				try {
					notes = getWelnonexService().ringsManager().getRingInfo(_ringId).info;
				} catch (Exception e) {
					Logger.e(e, "Failed to get the ring notes through the RingsManager");
				}

				// A failed lookup or a missing info value both send empty notes.
				if (notes == null) {
					notes = "";
				}

				// Group rings send the titles and notes. Both branches send the ring ID and the
				// ALIVE status number as strings.
				getWelnonexService().sendUpdateRingRequest(Integer.toString(_ringId), publicTitle, privateTitle,
						notes, Integer.toString(RingMetadata.RingStatus.ALIVE.asNumber()), _listener);
			} else {

				getWelnonexService().sendUpdateRingRequest(Integer.toString(_ringId), null, null,
						null, Integer.toString(RingMetadata.RingStatus.ALIVE.asNumber()), _listener);
			}

			// Set as soon as the request is sent, whatever the response.
			SharedPreffsManager sp = WelnonexApplication.getPreferneces();
			sp.saveEditedContactNeedsUpdate(true);

		} else {
			Logger.log(Logger.LogLevel.ERROR, "DoShare: Service is not bound, cannot share");
			showDefaultErrorDialog();
		}
	}

	/**
	 * Shared by both request branches in doCreate.
	 */
	private IOnDataObjectReady _listener = new IOnDataObjectReady() {

		@Override
		public void onDataObjectReady(Pojo dataObject) {


			// On success the LOR is requested again, the ring is marked proposed, and the activity
			// closes through showConfirmationToast.
			getWelnonexService().sendGetLORRequest();

			new SharingAndCreationProposal(FinishGroupCreationActivity.this).markProposed(_ringId);
			showConfirmationToast();
		}

		@Override
		public void onErrorResponse(final ErrorData errorData) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_progressDialog != null && _progressDialog.isShowing()) {
						_progressDialog.dismiss();
					}
					try {
						// NO_PERMISSION shows the server message in a toast, and a connection
						// error with no network shows the connection error. Both return early;
						// every other case falls through to the default error dialog.
						if (errorData != null && errorData.getErrorCode() != null) {
							if (errorData.getErrorCode().equals(ErrorData.ErrorCode.NO_PERMISSION)) {
								String msg = errorData.getMessage();
								String title = getResources().getString(R.string.group_creation_finish_title_cur);
								WelnonexToast.show(FinishGroupCreationActivity.this, title, null, msg, DialogTheme.DARK);
								return;
							} else if (errorData.isConnectionError() && !isNetworkAvailable()) {
								showInternetConnectionError();
								return;
							}
						}
						showDefaultErrorDialog();
					} catch (Exception e) {
						Logger.e(e, "Error");
					}
				}
			});
		}

	};

	/**
	 * Dismisses the progress dialog, shows a toast naming the private title, and finishes the
	 * activity, all on the UI thread.
	 */
	private void showConfirmationToast() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_progressDialog != null && _progressDialog.isShowing()) {
					_progressDialog.dismiss();
				}

				String msg;
				if (isGroup()) {
					msg = String.format(getResources().getString(R.string.group_creation_confirmation_toast_cur), _privateTitle);
				} else {
					msg = String.format(getResources().getString(R.string.group_creation_confirmation_toast_other), _privateTitle);
				}
				WelnonexToast.show(FinishGroupCreationActivity.this, null, null, msg, DialogTheme.LIGHT);
				finish();
			}
		});
	}


    /**
     * Tells the user that communication is not possible while the ring is in preview mode
     * and offers to finish creating the group.
     */
    public static void blockCommunicationAndProposeGroupCreation(final Activity context, final int ringId) {
        final ConfirmationDialog dialog = new ConfirmationDialog(context, R.drawable.icon_preview, context.getString(R.string.preview_mode_cant_communicate_dialog_title),
                context.getString(R.string.preview_mode_cant_communicate_dialog_msg), context.getString(R.string.no), context.getString(R.string.yes), DialogTheme.LIGHT);
        // "No" only closes the dialog. "Yes" closes it and runs the contact-count check in
        // startForGroupCreation.
        dialog.setOnLeftButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.setOnRightButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                startForGroupCreation(context, ringId);

            }
        });
        dialog.show();
    }





	/**
	 * Sends RingType (Group or Private), RingId and WasSent, then marks this resume cycle as
	 * reported so onPause does not report again.
	 */
	private void reportToStatistics(boolean wasSent) {
		StatsParams params = new StatsParams();

		if (isGroup()) {
			params.put("RingType", "Group");
		} else {
			params.put("RingType", "Private");
		}

		params.put("RingId", _ringId);

		params.put("WasSent", wasSent);


		Stats.reportStatisticsEvent("PreviewFinished", params);

		_statsReported = true;
	}

    public enum SharingMode {
        ALL, SOME, OTHER_RINGS, ADDRESS_BOOK, CONTACT, LINK, CREATE_GROUP
    }

}
