/*
 * Contact search screen: text typed in an action-bar field is debounced through a Handler and
 * sent, with a time stamp, to the bound service's getContactsBySearch. The service answers through
 * onSearchReady, which closes the loading dialog and, on the UI thread, swaps in the
 * ring-to-contacts map only when the answer is newer than the last one applied. That map then goes
 * to the expandable list adapter together with the current term and the ring id taken from the
 * launching intent. Tapping a contact opens ViewContactActivity with the contact's id, its ring's
 * id, title and sharing status, and where it was opened from. onPause reports term length and
 * result count as a statistics event.
 */
package com.welnonex.ui.activities.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingIdentification;
import com.welnonex.library.R;
import com.welnonex.logic.controllers.SearchController;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.ui.adapters.SearchContantsAdapter;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SearchContactActivity extends BaseSherlockActivity implements ActionBar.OnNavigationListener,SearchController.OnSearchReady{
	
	private ExpandableListView _expandableListView;
	private SearchContantsAdapter _searchContantsAdapter;
	private Handler _searchRequestHandler;
	private EditText _searchText;	
	private String _searchTerm;
	/**
	 * Zero means no ring was passed in; it picks the statistics event name and the "opened_from"
	 * extra, and goes to the adapter.
	 */
	private int _selectedRingId=0;
	
	/**
	 * Replaced whole by each accepted search result; read by the child-click handler and by
	 * onPause to count results.
	 */
	private HashMap<RingIdentification, List<RingEntryContact>> _contactsByRingMap;
	private boolean _isListCreated=false;	
	private ReentrantLock _reentraLock;	
	/**
	 * Time stamp of the last applied result; starting at 0 lets the first result through.
	 */
	private long _lastTimeStamp;
	protected ProgressDialog _progressDialog;
	private int _ringNumOfContact;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		connectToService();
		getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		_searchRequestHandler = new Handler();
		_contactsByRingMap = new HashMap<RingIdentification, List<RingEntryContact>>();
		_reentraLock = new ReentrantLock();
		_lastTimeStamp = 0;
		setActionBarBackground();
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		initSearchEditText();
		
		// Without extras the ring id stays 0 and the ring contact count is never set.
		if (getIntent().getExtras()!=null)
		{
			_selectedRingId = getIntent().getExtras().getInt("ringID");
			_ringNumOfContact = getIntent().getExtras().getInt("ring_num_of_contact");
		}
		
		// Must precede initListView(), which looks the list up by id in this layout.
		setContentView(R.layout.search_contacts_layout);
		
		initListView();
		
		// Stays up until the first onSearchReady; cancelling it closes the activity.
		_progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true,
				true, new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (_progressDialog != null)finish();
			}
		});
		_progressDialog.setCancelable(true);
		_progressDialog.setCanceledOnTouchOutside(false);
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.search_menu_item, menu);
		
		for (int i=0;i<menu.size();i++)
		{
			final MenuItem item = menu.getItem(i);
			// Emptying the field fires onTextChanged, which schedules a search for the empty term.
			if (item.getItemId() == R.id.search_clear_item)
			{
				View clearItemView = item.getActionView();
				clearItemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_searchText.setText("");
					}
				});
			}
		}
		return true;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		Logger.log(Logger.LogLevel.DEBUG, "SEARCH", "in OnResume");
		// Posted without delay; on the first resume _searchTerm is still null, so the request
		// carries null.
		_searchRequestHandler.post(new SearchRequest(_searchTerm));
	}
	@Override
	protected void onServiceReady()
	{
		// The search sent by onResume() is dropped while the service is not yet bound.
		_searchRequestHandler.post(new SearchRequest(_searchTerm));
	}

	@Override
	protected void onDestroy()
	{
		if (_progressDialog !=null && _progressDialog.isShowing())
		{
			_progressDialog.dismiss();
		} 
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		// Sums contacts over all rings, skipping null lists, e.g. rings with 3 and 5 contacts give
		// 8.
		int resultCount=0;
		for (List<RingEntryContact> contactsInRing : _contactsByRingMap.values()) {
			if (contactsInRing!=null){
			resultCount+= contactsInRing.size();}
		}
		
		StatsParams params = new StatsParams();
		if (_searchText!=null)
			params.put("TermLength", _searchText.getEditableText().length());
		else
			params.put("TermLength", 0);
		params.put("ResultsCount",resultCount);
		

		// A selected ring also adds its id and contact count and reports "Search Ring"; otherwise
		// "Search LOR" is sent.
		if (_selectedRingId != 0){
			params.put("RingId", _selectedRingId);
			params.put("NoOfContacts", _ringNumOfContact);
			Stats.reportStatisticsEvent("Search Ring", params);
		}
		else
			Stats.reportStatisticsEvent("Search LOR", params);
		super.onPause();
}



	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
	{
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	private void initSearchEditText()
	{
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.search_input_layout, null);
		getSupportActionBar().setCustomView(v);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		_searchText = (EditText) v.findViewById(R.id.search_text);
		
		_searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) 
			{
				boolean handled = false;
				// Only the search key hides the keyboard and is consumed; other editor actions go
				// to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(_searchText.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
		
		_searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
							int count) {
				// Dropping all pending posts, including any from onResume or onServiceReady,
				// debounces typing: keys "a", "ab", "abc" 100 ms apart send only "abc", 200 ms
				// after the last key.
				_searchRequestHandler.removeCallbacksAndMessages(null);
				Logger.log(Logger.LogLevel.DEBUG, "SEARCH", "in onTextChanged");
				_searchRequestHandler.postDelayed(new SearchRequest(String.valueOf(s)), SearchRequest.SEARCH_PERIOD);
				// Kept so resume and service binding can repeat the latest term, and so the
				// adapter filters by it.
				_searchTerm = String.valueOf(s);					
			}

		});

	}
	
	
	private void initListView()
	{
		_expandableListView = (ExpandableListView) findViewById(R.id.search_contacts_expandable_list_view);
		try
		{
			// The adapter starts with the map created in onCreate; later results reach it through
			// setData in refreshSearchActivity.
			_searchContantsAdapter = new SearchContantsAdapter(SearchContactActivity.this, _contactsByRingMap ,_selectedRingId);
			_expandableListView.setGroupIndicator(null);	
			if (_expandableListView != null)
			{
				_expandableListView.setAdapter(_searchContantsAdapter);
			}
		}
		catch (Exception e)
		{
			Logger.e(e,"Error initializing list view");
		}
		_expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) 
			{
				// Groups are rings and children index that ring's list in _contactsByRingMap, so
				// map and adapter must hold the same data, which onSearchReady ensures by updating
				// both together on the UI thread.
				RingIdentification ring =(RingIdentification)_searchContantsAdapter.getGroup(groupPosition);
				
				Intent intent = new Intent(SearchContactActivity.this, ViewContactActivity.class);
				
				intent = intent.putExtra("contactID", String.valueOf(_contactsByRingMap.get(ring).get(childPosition).id));
				intent = intent.putExtra("sharingStatus", ring.sharingstatus);
				intent = intent.putExtra("ringID", ring.id);
				// Tapped ring equals the selected ring gives "searchring"; another ring while one
				// is selected gives "searchotherring"; with no ring selected, "searchlor".
				if (ring.id == _selectedRingId)
					intent = intent.putExtra("opened_from", "searchring");
				else
					if (_selectedRingId != 0)
						intent = intent.putExtra("opened_from", "searchotherring");
				else
					intent = intent.putExtra("opened_from", "searchlor");
				
				intent = intent.putExtra("ringName", ring.title);
				
				
				// A failed name lookup is only logged; the contact still opens without the name
				// extra.
				try
				{
					String name = _contactsByRingMap.get(ring).get(childPosition).title;
					if (name != null) 
					{
						intent = intent.putExtra("contact_name_key", name);
					}
				}
				catch (Exception e)
				{
					Logger.e(e, "SearchContactActivity get rec name");
				}
				
				startActivity(intent);
				return true;
			}	
		});
		
		_expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Every scroll state change moves focus to the list.
				SearchContactActivity.this._expandableListView.requestFocusFromTouch();
			}

			@Override
			public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// empty
			}
		});
	}
	
	
	/**
	 * Hands term and map to the adapter, then triggers the redraw on the UI thread.
	 */
	private void refreshSearchActivity()
	{
		if (_searchContantsAdapter!=null)
		{
			_searchContantsAdapter.setFilterString(_searchTerm);
			_searchContantsAdapter.setData(_contactsByRingMap,_selectedRingId);
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					_searchContantsAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	

	public class SearchRequest implements Runnable
	{
		/**
		 * Debounce delay in milliseconds between the last text change and the request.
		 */
		private static final long SEARCH_PERIOD = 200;
		private String _searchData;

		public SearchRequest(final String searchData) 
		{
			_searchData = searchData;
		}

		@Override
		public void run() 
		{
			// With no bound service the request is silently dropped, which is why onServiceReady
			// posts it again.
			if (isBoundToWelnonexService() && getWelnonexService()!=null)
			{
				Logger.d("Text", "New Search: _searchData: " + _searchData);
				Date currDate = new java.util.Date();
				// Current time is passed along with the query; onSearchReady compares the
				// identifier it receives with _lastTimeStamp.
				long searchTimeStamp = currDate.getTime();
				getWelnonexService().getContactsBySearch(_searchData, SearchContactActivity.this, searchTimeStamp);
			}
		}
	}

	@Override
	public synchronized void onSearchReady(final HashMap<RingIdentification, List<RingEntryContact>> searchResult, final long searchIdentifier) 
	{	
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (_progressDialog !=null && _progressDialog.isShowing())
				{
					_progressDialog.dismiss();
				}
			}
		});

		// Only results newer than the last accepted one are applied, so a slow earlier search
		// cannot overwrite a later one; e.g. a result stamped 1000 arriving after one stamped 1200
		// is ignored, as is one with an equal stamp. The list's data is changed on the UI thread only.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (searchIdentifier > _lastTimeStamp)
				{
					_lastTimeStamp = searchIdentifier;
					// The old map object is emptied before the reference is swapped for the new
					// result.
					if( _contactsByRingMap != null && !_contactsByRingMap.isEmpty())
					{
						_contactsByRingMap.clear();
					}
					_contactsByRingMap = searchResult;
					refreshSearchActivity();
				}
			}
		});
	
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK with an empty intent and finishes, then still passes the key to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);			
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
