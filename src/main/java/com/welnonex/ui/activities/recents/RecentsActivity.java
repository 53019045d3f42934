package com.welnonex.ui.activities.recents;

import android.os.Bundle;
import android.widget.ListView;

import com.welnonex.library.R;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.ListViewUtils;

/**
 * The recents: the user's calls, messages and board events, newest first; a tap on one does it
 * again.
 */
public class RecentsActivity extends BaseSherlockActivity {

	private ListView _recentsListView;
	private RecentsAdapter _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recents_layout);
		getSupportActionBar().setTitle(R.string.recents_title);
		setActionBarBackground();
		_recentsListView = (ListView) findViewById(R.id.recents_list_view);
		ListViewUtils.setEmptyView(_recentsListView, getString(R.string.recents_empty));
		connectToService();
	}

	@Override
	protected void onServiceReady() {
		super.onServiceReady();
		_adapter = new RecentsAdapter(this, getWelnonexService().recentsManager());
		_recentsListView.setAdapter(_adapter);
	}

	/**
	 * Back from the call or message a row started: the row shows it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (_adapter != null) {
			_adapter.refresh();
		}
	}

	@Override
	protected void onDestroy() {
		if (_adapter != null) {
			_adapter.changeCursor(null);
		}
		super.onDestroy();
	}
}
