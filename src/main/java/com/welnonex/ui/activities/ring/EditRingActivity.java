/*
 * Lets the user edit a ring's title and note, prefilled from the RingInfo parcel in the intent.
 * Save checks the network, shows a blocking progress dialog and sends an update request through
 * the bound service. Both callbacks move to the UI thread before dismissing the dialog. Success
 * finishes with RESULT_OK plus a flag for the caller; errors show a connection or generic dialog
 * and leave the screen open for another try.
 */
package com.welnonex.ui.activities.ring;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.library.R;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

/**
 * Edits the ring's title as this user sees it and its note, and sends them to the server. Once
 * the server has them (and the ring is stored again), the screen closes with RESULT_OK.
 */
public class EditRingActivity extends BaseSherlockActivity {

	/**
	 * Menu item id for Save; it must differ from android.R.id.home, which the same switch also
	 * handles.
	 */
	private static final int SAVE = 1;

	private RingInfo _ringInfo;
	private EditText _titleEditText;
	private EditText _noteEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_ring_layout);
		setActionBarBackground();
		getSupportActionBar().setTitle(R.string.edit_ring_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_ringInfo = getIntent().getParcelableExtra("ring_info_key");
		_titleEditText = (EditText) findViewById(R.id.edit_ring_title);
		_noteEditText = (EditText) findViewById(R.id.edit_ring_note);
		_titleEditText.setText(_ringInfo.getTitleForUser());
		_noteEditText.setText(_ringInfo.info);
		connectToService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SAVE, 0, R.string.edit_ring_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE:
			save();
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The public title and the status stay as they are.
	 */
	private void save() {
		if (!isNetworkAvailable()) {
			showInternetConnectionError();
			return;
		}
		_progressDialog = ProgressDialog.show(this, null, getString(R.string.edit_ring_saving), true);
		// The title is trimmed but the note is sent as typed, so leading or trailing spaces and
		// blank lines in the note are kept.
		getWelnonexService().sendUpdateRingRequest(String.valueOf(_ringInfo.id), null, _titleEditText.getText().toString().trim(),
				_noteEditText.getText().toString(), null, new IOnDataObjectReady() {
					@Override
					public void onDataObjectReady(Pojo dataObject) {
						// The callback is not assumed to run on the UI thread, so dismissing the
						// dialog and finishing are posted back to it.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressDialog.dismiss();
								Intent result = new Intent();
								// close_this_activity_key is set to false next to RESULT_OK for
								// the calling screen to read.
								result.putExtra("close_this_activity_key", false);
								setResult(RESULT_OK, result);
								finish();
							}
						});
					}

					@Override
					public void onErrorResponse(final ErrorData errorData) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressDialog.dismiss();
								// Connection failures get the internet dialog; every other error
								// gets the generic one.
								if (errorData.isConnectionError()) {
									showInternetConnectionError();
								} else {
									showDefaultErrorDialog();
								}
							}
						});
					}
				});
	}
}
