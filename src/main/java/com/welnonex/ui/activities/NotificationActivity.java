/*
 * onServiceReady shows the notifications the manager already holds, then asks the server for
 * changes of the NOTIFS type only. On success it reads the manager again on the UI thread.
 * showNotifications rebuilds the adapter from the manager's messages on each call, so it draws
 * whatever the manager has at that moment.
 */
package com.welnonex.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.Pojo;
import com.welnonex.communication.pojos.getmetadata.GetAllChangesResponse;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.GCMIntentService;
import com.welnonex.service.WelnonexService.ChangeType;
import com.welnonex.service.callbacks.IOnDataObjectReady;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's notifications, newest first, as NotificationsManager holds them; they are brought
 * from the server again when the screen opens.
 */
public class NotificationActivity extends BaseSherlockActivity {

	private ListView _notificationsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifications_layout);
		getSupportActionBar().setTitle(R.string.notifications_title);
		setActionBarBackground();
		_notificationsListView = (ListView) findViewById(R.id.notifications_list_view);
		GCMIntentService.doWhateverNeededWhenOpenedUponNotificationIfApplicable(getIntent().getExtras());
		connectToService();
	}

	@Override
	protected void onServiceReady() {
		// Shown at once, so the stored list is visible while the request runs.
		showNotifications();
		getWelnonexService().sendGetAllChangesRequest(new IOnDataObjectReady() {
			@Override
			public void onDataObjectReady(Pojo dataObject) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNotifications();
					}
				});
			}

			// On failure the list drawn from the stored notifications stays as it is.
			@Override
			public void onErrorResponse(ErrorData errorData) {
			}
		}, new ChangeType[] { ChangeType.NOTIFS });
	}

	private void showNotifications() {
		List<String> messages = new ArrayList<String>();
		// Messages keep the manager's order; with none, the empty text shows instead of an empty
		// list.
		for (GetAllChangesResponse.Notification notification : getWelnonexService().notificationsManager().getNotifications()) {
			messages.add(notification.message);
		}
		_notificationsListView.setAdapter(new ArrayAdapter<String>(this, R.layout.notification_item, R.id.notification_item_text, messages));
		findViewById(R.id.notifications_empty_text_view).setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
