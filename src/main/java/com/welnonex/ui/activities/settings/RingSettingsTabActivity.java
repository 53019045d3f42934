/*
 * Hosts a tabbed settings screen for one ring. onCreate reads the ring metadata from the launching
 * intent, looks up the ring and its info, and sets a custom action bar title. Only once the
 * service is ready does onServiceReady build the editors, add the tabs and select the starting
 * tab. Each tab listener swaps its fragment into the content area and rebuilds the options menu
 * for that tab, so _currentFragment and _menu are shared between tab selection and the menu
 * callbacks. The edit item opens EditRingActivity, whose result can close this screen, and
 * onResume reloads the ring so the details tab shows edits.
 */
package com.welnonex.ui.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.WelnonexApplication;
import com.welnonex.board.Board;
import com.welnonex.board.BoardsManager;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.library.R;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingsManager;
import com.welnonex.ui.activities.ring.EditRingActivity;
import com.welnonex.ui.components.settings.BoardSettingsEditor;
import com.welnonex.ui.components.settings.RingSettingsEditor;
import com.welnonex.ui.infrastructure.BaseSherlockFragmentActivity;

import java.util.HashMap;
import java.util.Map;

public class RingSettingsTabActivity extends BaseSherlockFragmentActivity
{

	/**
	 * Tab identities. Their ordinals are the keys of _tabs, and a value passed as the
	 * ring_settings_tab extra picks the starting tab.
	 */
	public enum SettingsScreenFragments {
		RING_DETAILS,
		RING_USERS,
		SETTINGS
	};

	/**
	 * Request code for EditRingActivity
	 */
	protected static final int EDIT_RING_ACTIVITY = 1;
	
	/**
	 * Menu item codes
	 */
	protected static final int EDIT_RING = 1;
	
	private Ring _ring;
	private RingInfo _ringInfo;
	private Menu _menu;

	private RingUsersFragment _ringUsersFragment = null;
	private RingSettingsFragment _settingsFragment = null;
	private RingDetailsFragment _ringDetailsFragment = null;
	/**
	 * Maps a SettingsScreenFragments ordinal to the tab's position in the action bar. Tabs that
	 * were not added have no key, so positions can differ from ordinals: with no users tab,
	 * SETTINGS (ordinal 2) sits at position 1.
	 */
	private Map<Integer, Integer> _tabs = null;
	/**
	 * Makes sure the starting tab is selected only on the first onServiceReady call.
	 */
	private boolean uiInitialized = false;
	private RingMetadata _selectedRingMetadata;
	private SettingsScreenFragments _defaultFragment = SettingsScreenFragments.RING_DETAILS;
	private MenuItem _editButton = null;
	public BoardSettingsEditor _boardSettingsEditor = null;
	private SettingsScreenFragments _currentFragment;
	
	public RingSettingsEditor _ringSettingsEditor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragments are created before super.onCreate, so they exist by the time onResume and
		// the tab listeners use them.
		_ringUsersFragment = new RingUsersFragment();
		_settingsFragment = new RingSettingsFragment();
		_ringDetailsFragment = new RingDetailsFragment();

		setTheme(R.style.RingContactActionButtonStyleTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_layout);
		
		connectToService();
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			_selectedRingMetadata = (RingMetadata) bundle.getParcelable("ring_extra_key");
			_ring = RingsManager.getInstance().getRing(_selectedRingMetadata.id);
			
			_ringInfo = _ring.ringInfo();
			// This extra is optional; when it is absent the screen opens on RING_DETAILS.
			SettingsScreenFragments defaultFragment = (SettingsScreenFragments) this.getIntent().getSerializableExtra("ring_settings_tab");
			if (defaultFragment != null)
			{
				_defaultFragment = defaultFragment;
			}
			
		} else {
			//logic error
			finish();
		}
		

		setActionBarBackground();
		
		// A non-empty private title takes precedence over the ring's public title.
		if(_selectedRingMetadata != null && _selectedRingMetadata.privatetitle != null && !_selectedRingMetadata.privatetitle.equals("")) {
			setRingSettingsTabCustomTitle(_selectedRingMetadata.privatetitle);
		} else {
			setRingSettingsTabCustomTitle(_selectedRingMetadata.title);
		}
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	void setRingSettingsTabCustomTitle(String title) {
		// setDisplayOptions replaces every display flag, which clears the home flags, so they are
		// set again below.
		getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.ring_settings_tabs_action_bar_title_layout);
		TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
		titleTextView.setText(title);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onServiceReady()
	{
		// The editors are built here because they need the service and the ring's permissions, and
		// addTabs decides from them which tabs exist.
		_currentFragment = _defaultFragment;
		if (!WelnonexApplication.isContactBox())
		{
			BoardsManager bm = this.getWelnonexService().boardsManager();
			Board board = bm.getBoard(Board.BoardType.RING, _ringInfo.id);
			
			// Board settings are editable only when the ring allows both editing and settings
			// changes. On a contact box no board editor is made.
			_boardSettingsEditor = new BoardSettingsEditor(this, board, _ring.canEdit() && _ring.canChangeSettings());
		}
	
		if (_ring.canChangeSettings()){
			_ringSettingsEditor = new RingSettingsEditor(this, _ringInfo);
		}
		
		// Tabs are added once, even if the service becomes ready again.
		if (_tabs == null)
		{
			addTabs();
		}
		
		if (!uiInitialized)
		{
			uiInitialized = true;
			// The starting tab's ordinal is turned into its tab position through _tabs. Selecting
			// it fires onTabSelected, which attaches the fragment.
			getSupportActionBar().setSelectedNavigationItem(_tabs.get(_currentFragment.ordinal()));
		}
	}
	
	/**
	 * The removal is posted to the UI thread so this can be called from any thread. _editButton is
	 * set only after the details menu has been built.
	 */
	public void removeEditButtonIfNotEditable(){
		if(_ring != null && !_ring.canEdit()){
			if (_editButton != null){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_menu.removeItem(EDIT_RING);
					}
				});
			}
		}
	}

	public RingInfo getRingInfo(){
		return _ringInfo;
	}
	
	public Ring getRing()
	{
		return _ring;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; null and unknown items go to the superclass.
		boolean result = true;
		
		if (item == null)
		{
			result = super.onOptionsItemSelected(item);
		}
		else
		{
			switch (item.getItemId()) {
				case EDIT_RING:
				{
					// For a ring that cannot be edited, the item does nothing.
					if(_ring.canEdit()){
						Intent intent = new Intent(this, EditRingActivity.class);
						intent.putExtra("ring_info_key", _ringInfo);
						startActivityForResult(intent, EDIT_RING_ACTIVITY);
					}
					
					break;
				}
				case android.R.id.home:
				{
					finish();
					break;
				}
				default:
				{
					result = super.onOptionsItemSelected(item);
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is kept so that tab changes can rebuild it. It is rebuilt for the current tab
		// each time it is prepared.
		_menu = menu;
		updateMenuContent(_currentFragment);
		return super.onPrepareOptionsMenu(menu);
	}
	
	public void updateMenuContent(SettingsScreenFragments fragmentType)
	{
		if (_menu != null)
		{
			// Clearing first leaves only the current tab's items. Tabs other than RING_DETAILS
			// have no items.
			_menu.clear();

			switch (fragmentType)
			{
			case RING_DETAILS:
				_menu.add(0, EDIT_RING, 0, getString(R.string.edit_ring_details)).setIcon(R.drawable.edit_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// After the clear, the item just added is at index 0.
				_editButton = _menu.getItem(0);
				//Enter only if _ring is initialized.
				removeEditButtonIfNotEditable();
				break;

			default:
				break;
			}
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		_menu = menu;
		updateMenuContent(_currentFragment);
        return true;
    }
	
	protected void addTabs()
	{
		final ActionBar actionBar = getSupportActionBar();
		setActionBarBackground();
		
		_tabs = new HashMap<Integer, Integer>();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		_tabs.put(SettingsScreenFragments.RING_DETAILS.ordinal(), addTab(actionBar, _ringDetailsFragment, R.string.ring_details_tab, SettingsScreenFragments.RING_DETAILS));
		
		// The users tab appears only for rings that are neither public nor private.
		if (!_ring.isPublic() && !_ring.isPrivate())
		{
			_tabs.put(SettingsScreenFragments.RING_USERS.ordinal(), addTab(actionBar, _ringUsersFragment, R.string.ring_users_tab, SettingsScreenFragments.RING_USERS));
		}
		
		// The settings tab needs at least one editor from onServiceReady, so addTabs must run
		// after they are created.
		if (_ringSettingsEditor != null || _boardSettingsEditor != null)
		{
			_tabs.put(SettingsScreenFragments.SETTINGS.ordinal(), addTab(actionBar, _settingsFragment, R.string.ring_settings_tab, SettingsScreenFragments.SETTINGS));
		}
		
	}
	
	@Override
	protected void onResume()
	{
		// _ringInfo stays null unless onCreate found the intent extras.
		if (_ringInfo != null)
		{
			// The ring is read again, so the details show what changed while away (an edit).
			_ring = RingsManager.getInstance().getRing(_ring.getId());
			_ringInfo = _ring.ringInfo();
			_ringDetailsFragment.setRingData();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK)
		{
			if(requestCode == EDIT_RING_ACTIVITY && data != null)
			{
				// EditRingActivity can ask this screen to close as well, and the OK result is then
				// passed on to the activity that opened this one.
				if (data.getExtras().getBoolean("close_this_activity_key"))
				{
					Intent i = new Intent();
					setResult(RESULT_OK, i);
					finish();
				}
			}
		}
	}
	
	private int addTab(ActionBar actionBar, final Fragment fragment, int title, final SettingsScreenFragments fragmentType)
	{
		ActionBar.Tab tab = actionBar.newTab().setText(getResources().getString(title)).setTabListener(new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Detaching keeps the fragment instance, so its view can be reused when the tab
				// comes back.
				ft.detach(fragment);
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// The fragment is put into the lor_content container and attached, and the menu is
				// rebuilt for its tab.
				ft.add(R.id.lor_content, fragment);
				ft.attach(fragment);
				updateMenuContent(fragmentType);
				_currentFragment = fragmentType;
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				
			}
			
		});
		
		// The tab is not selected when added, so selection happens once, in onServiceReady.
		actionBar.addTab(tab, false);
		
		// This position is the value stored in _tabs.
		return tab.getPosition();
	}

	public int getRingId()
	{
		return _selectedRingMetadata.id;
	}

	@Override
	protected void onDestroy() {
		// A LOR request is sent through the service as the screen is destroyed.
		getWelnonexService().sendGetLORRequest();
		super.onDestroy();
	}
	
	
	
}
