/*
 * Binding to the service drives the screen. onServiceReady registers _lorListener with the rings
 * manager, passes it to getLor and then asks the server for the list. Each LOR given to the
 * listener reaches the screen through onLorChanged, which moves to the UI thread and calls
 * showRings. showRings rebuilds _rings sorted by shownTitle and sets a new adapter over it, and
 * row clicks index into _rings in that same order. The options menu starts the other screens, and
 * for paired items the item id picks the mode.
 */
package com.welnonex.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.LOR;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.GCMIntentService;
import com.welnonex.ring.LorUpdateListener;
import com.welnonex.ui.activities.contacts.RingContactsActivity;
import com.welnonex.ui.activities.contacts.SearchContactActivity;
import com.welnonex.ui.activities.ringify.RingifyCameraActivity;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.activities.me.EditMeActivity;
import com.welnonex.ui.activities.group_message.GroupMessageActivity.GroupMessageType;
import com.welnonex.ui.activities.recents.RecentsActivity;
import com.welnonex.ui.addressbook.ABGroupMessageActivity;
import com.welnonex.ui.addressbook.ABSearchActivity;
import com.welnonex.ui.addressbook.InviteFromAddressBookActivity;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The home screen: the list of rings (LOR) the user has, as stored on the device, refreshed
 * from the server each time the screen is opened.
 */
public class LorActivity extends BaseSherlockActivity {

	/**
	 * Request code that the camera screen is started with.
	 */
	private static final int RINGIFY_CAMERA_ACTIVITY = 1;

	private ListView _ringsListView;
	private TextView _emptyTextView;
	/**
	 * Kept in the sorted order showRings gives it, so a clicked position maps straight to its
	 * ring; the list is empty until the first LOR arrives.
	 */
	private List<RingMetadata> _rings = new ArrayList<RingMetadata>();
	private final LorListener _lorListener = new LorListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lor_layout);
		getSupportActionBar().setTitle(R.string.lor_title);
		setActionBarBackground();
		_ringsListView = (ListView) findViewById(R.id.lor_list_view);
		_emptyTextView = (TextView) findViewById(R.id.lor_empty_text_view);
		_ringsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RingMetadata ring = _rings.get(position);
				// The ring's sharing status also travels as its own extra, and "lor" tells the
				// next screen where it was opened from.
				startActivity(new Intent(LorActivity.this, RingContactsActivity.class).putExtra("ring_extra_key", ring)
						.putExtra("sharingStatus", ring.sharingstatus).putExtra("opened_from", "lor"));
			}
		});
		// Lets a notification that opened this screen be handled from the intent's extras.
		GCMIntentService.doWhateverNeededWhenOpenedUponNotificationIfApplicable(getIntent().getExtras());
		connectToService();
	}

	@Override
	protected void onServiceReady() {
		// The listener is registered before the request goes out, so the server's answer cannot
		// arrive unheard.
		getWelnonexService().ringsManager().addLorUpdateListener(_lorListener);
		getWelnonexService().getLor(_lorListener);
		getWelnonexService().sendGetLORRequest();
	}

	@Override
	protected void onDestroy() {
		// Without binding there is no service to remove the listener from, for example when the
		// screen closes before onServiceReady.
		if (isBoundToWelnonexService()) {
			getWelnonexService().ringsManager().removeLorUpdateListener(_lorListener);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.lor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			// Without a ring, the search runs across all rings.
			startActivity(new Intent(this, SearchContactActivity.class));
			return true;
		case R.id.menu_ringify:
			// The new ring comes in with the list of rings once its pages are sent. The camera takes
			// the server's settings as the sync stored them.
			SharedPreffsManager prefs = WelnonexApplication.getPreferneces();
			startActivityForResult(new Intent(this, RingifyCameraActivity.class)
					.putExtra(RingifyCameraActivity.INTENT_PARAM_JPEG_COMPRESSION, prefs.getCameraCompression())
					.putExtra(RingifyCameraActivity.INTENT_PARAM_MAX_HEIGHT, prefs.getCameraMaxHeight())
					.putExtra(RingifyCameraActivity.INTENT_PARAM_MAX_WIGHT, prefs.getCameraMaxWidth()), RINGIFY_CAMERA_ACTIVITY);
			return true;
		case R.id.menu_edit_me:
			startActivity(new Intent(this, EditMeActivity.class));
			return true;
		case R.id.menu_report_problem:
			// The report is sent only through a bound service; otherwise the tap is dropped.
			if (isBoundToWelnonexService()) {
				getWelnonexService().sendProblemReport(new ReportListener());
			}
			return true;
		case R.id.menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.menu_forget_device:
		case R.id.menu_deactivate:
			// Both items open the same screen, and the item id picks DEACTIVATE or FORGET_DEVICE.
			startActivity(new Intent(this, DeactivateOrForgetActivity.class).putExtra(DeactivateOrForgetActivity.DEACTIVATE_OR_FORGET_KEY,
					item.getItemId() == R.id.menu_deactivate ? DeactivateOrForgetActivity.DEACTIVATE : DeactivateOrForgetActivity.FORGET_DEVICE));
			return true;
		case R.id.menu_recents:
			startActivity(new Intent(this, RecentsActivity.class));
			return true;
		case R.id.menu_ab_group_sms:
		case R.id.menu_ab_group_email:
			// One case serves both items, and the item id picks the message type passed under the
			// shared key.
			startActivity(new Intent(this, ABGroupMessageActivity.class).putExtra("selecte_group_message_type_key",
					item.getItemId() == R.id.menu_ab_group_sms ? GroupMessageType.TEXT_MESSAGE : GroupMessageType.EMAIL_MESSAGE));
			return true;
		case R.id.menu_invite_friends_sms:
		case R.id.menu_invite_friends_email:
			startActivity(new Intent(this, InviteFromAddressBookActivity.class).putExtra("selecte_group_message_type_key",
					item.getItemId() == R.id.menu_invite_friends_sms ? GroupMessageType.TEXT_MESSAGE : GroupMessageType.EMAIL_MESSAGE));
			return true;
		case R.id.menu_ab_search:
			startActivity(new Intent(this, ABSearchActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The private title when the user gave one, else the ring's title.
	 */
	static String shownTitle(RingMetadata ring) {
		// An empty private title counts as none. For example, privatetitle "" with title "Work"
		// gives "Work", and a null title gives "", so sorting never meets null.
		if (ring.privatetitle != null && ring.privatetitle.length() > 0) {
			return ring.privatetitle;
		}
		return ring.title == null ? "" : ring.title;
	}

	private void showRings(LOR lor) {
		// A new list is made on each call, so the rings behind an earlier adapter keep their own
		// order. A null LOR or a null array leaves the list empty and shows the empty text.
		_rings = new ArrayList<RingMetadata>();
		if (lor != null && lor.ringsMetadata != null) {
			_rings.addAll(Arrays.asList(lor.ringsMetadata));
		}
		// Sorted by shown title, ignoring case: "beta", "Alpha" and a private title "zed" come out
		// as Alpha, beta, zed.
		Collections.sort(_rings, new Comparator<RingMetadata>() {
			public int compare(RingMetadata ring1, RingMetadata ring2) {
				return shownTitle(ring1).compareToIgnoreCase(shownTitle(ring2));
			}
		});
		List<String> titles = new ArrayList<String>();
		for (RingMetadata ring : _rings) {
			titles.add(shownTitle(ring));
		}
		// The adapter reads status through this final reference, the same list the titles were
		// built from, so positions match.
		final List<RingMetadata> rings = _rings;
		_ringsListView.setAdapter(new ArrayAdapter<String>(this, R.layout.lor_item, R.id.lor_item_ring_title, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Rows reuse ArrayAdapter's title binding and only add the status mark, which
				// shows while the ring's status equals BEING_RINGIFIED's number.
				boolean beingRingified = rings.get(position).status == RingMetadata.RingStatus.BEING_RINGIFIED.asNumber();
				row.findViewById(R.id.lor_item_status).setVisibility(beingRingified ? View.VISIBLE : View.GONE);
				return row;
			}
		});
		_emptyTextView.setVisibility(_rings.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class LorListener extends LorUpdateListener {
		@Override
		public void onLorChanged(final LOR lor) {
			// showRings touches views, so the update runs on the UI thread whatever thread reports
			// it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showRings(lor);
				}
			});
		}
	}

	private class ReportListener extends IOnDataObjectReady {
		@Override
		public void onDataObjectReady(Pojo dataObject) {
			// IOnDataObjectReady callbacks come on a background thread, so the dialog is shown
			// from the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(getString(R.string.report_problem_sent), getString(R.string.report_problem_title), null);
				}
			});
		}

		@Override
		public void onErrorResponse(ErrorData errorData) {
			showDefaultErrorDialog();
		}
	}
}
