/*
 * Lists a ring's users from the array given at construction, one inflated row each, with the item
 * id equal to its position. A row shows the first name, followed by ", " and the second name only
 * when the second is non-empty.
 */
package com.welnonex.ui.activities.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnonex.communication.pojos.EntityUser;
import com.welnonex.library.R;

/**
 * One row for each user of the ring, named "First, Second" when two people share it.
 */
public class RingUsersAdapter extends BaseAdapter {

	private final EntityUser[] _users;
	private final Activity _activity;

	public RingUsersAdapter(EntityUser[] users, int ringId, boolean canChangeSettings, Activity activity) {
		_users = users;
		_activity = activity;
	}

	@Override
	public int getCount() {
		return _users.length;
	}

	@Override
	public Object getItem(int position) {
		return _users[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and only new rows are inflated.
		if (convertView == null) {
			convertView = _activity.getLayoutInflater().inflate(R.layout.ring_users_list_item, parent, false);
		}
		EntityUser user = _users[position];
		String userName = user.userNameFirst;
		// Example: first "A" and second "B" give "A, B"; a null or empty second gives just "A".
		if (user.userNameSecond != null && user.userNameSecond.length() > 0) {
			userName = userName + ", " + user.userNameSecond;
		}
		((TextView) convertView.findViewById(R.id.ring_users_item_name)).setText(userName);
		return convertView;
	}
}
