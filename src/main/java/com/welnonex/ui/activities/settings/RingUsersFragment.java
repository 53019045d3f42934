/*
 * Lists the users of the ring shown by the hosting RingSettingsTabActivity. Each time its view is
 * created, it fetches the ring from the service's rings manager, copies the ring's user list into
 * an array for RingUsersAdapter, and reports a statistics event. The inflated view is kept across
 * detach and attach, so it is reused instead of inflated again.
 */
package com.welnonex.ui.activities.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.welnonex.communication.pojos.EntityUser;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingsManager;

import java.util.List;

public class RingUsersFragment extends SherlockFragment {
	private RingSettingsTabActivity _settingsTabActivity;
	private ListView _usersListView;
	private View _contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This fragment works only inside RingSettingsTabActivity; the cast fails with any other
		// host.
		_settingsTabActivity = (RingSettingsTabActivity) getActivity();

		if (_contentView == null) {
			_contentView = inflater.inflate(R.layout.ring_users_fragment_layout, container, false);
		} else {
			// A reused view may still belong to its old parent. It must be removed before it is
			// returned, or adding it again fails.
			ViewGroup parent = (ViewGroup) _contentView.getParent();
			parent.removeView(_contentView);
		}

		_usersListView = (ListView) _contentView.findViewById(R.id.ring_users_list_view);

		RingsManager rm = _settingsTabActivity.getWelnonexService().ringsManager();
		RingInfo ringInfo = _settingsTabActivity.getRingInfo();

		Ring ring = rm.getRing(ringInfo.id);
		List<EntityUser> ringUsersList = ring.getRingUsers().getRingUsersList();
		EntityUser[] ringUsers = ringUsersList.toArray(new EntityUser[ringUsersList.size()]);
		// The adapter is given the ring id and whether the ring's settings can be changed.
		RingUsersAdapter ringUsersAdapter = new RingUsersAdapter(ringUsers, ring.getId(), ring.canChangeSettings(), getActivity());
		_usersListView.setAdapter(ringUsersAdapter);

		// Report statistics.
		Stats.reportStatisticsEvent("RingUsers", "RingId", ringInfo.id);

		return _contentView;
	}

}
