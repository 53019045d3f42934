/*
 * Shows the contacts of one ring in an expandable list so the user can pick recipients and send
 * them a group text or email. onCreate reads the message type and ring from the intent, builds the
 * list and bottom bar, and shows a cancellable loading dialog. Once the service is ready, a
 * contacts request answers RingContactsListener, which fills a by-id contact map and one
 * title-sorted flat list, then fetches the ring's category map and category list, which become
 * group-by tabs. Each tab calls onGroupByChanged to rebuild parallel lists of group names and
 * contact lists for GroupMessageAdapter. The next menu action reads the adapter's selection,
 * records a recent event and stats, and launches the messaging intent.
 */
package com.welnonex.ui.activities.group_message;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnonex.communication.pojos.RingEntry;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.recents.RecentItem;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingContacts;
import com.welnonex.ring.RingContactsUpdateListener;
import com.welnonex.ring.RingsManager;
import com.welnonex.service.Category;
import com.welnonex.service.callbacks.ICategoryListener;
import com.welnonex.ui.adapters.GroupMessageAdapter;
import com.welnonex.ui.adapters.IOnSelectedContactsCountChangeListener;
import com.welnonex.ui.components.Spinner;
import com.welnonex.ui.components.TabControl;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.GroupMessageUtil;
import com.welnonex.utils.IntentsUtil;
import com.welnonex.utils.ListViewUtils;
import com.welnonex.utils.RoleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("ALL")
public class GroupMessageActivity extends BaseSherlockActivity
{
	private ExpandableListView _expandableListView;
	private TextView _emailTo;
	private LinearLayout _emailToLayout;
	private TextView _selectText;
	protected final static int ADD_CONTACT_ACTIVITY = 2;
	/**
	 * Request code that onActivityResult matches; a RESULT_OK answer for it closes this screen as
	 * well.
	 */
	protected final static int RING_DETAILS_ACTIVITY = 3;

	private LinearLayout _groupMessageSelectAllContainer;
	private CheckBox _selectedAllCheckBox;
	/**
	 * Display name that replaces an empty group name in the named (non-role) groupings.
	 */
	protected final static String OTHER = "Other";
	protected final static String ALL_OPTION = "All";
	
	/**
	 * Read from the intent extras in onCreate. It decides whether the mail-field picker is shown
	 * and which intent the next action launches, and it is passed to the adapter with every data
	 * set.
	 */
	private GroupMessageType _groupMessageType;
	/**
	 * Action bar title; it is only set from a string resource when the intent carries extras.
	 */
	private String _selectedRingName = "";
	private int _ringId;

	/**
	 * Names of the groups now shown, kept index-aligned with the contact lists last handed to the
	 * adapter. onGroupByChanged rebuilds it and sometimes swaps in a new list object, and
	 * setSavedCategoryAndGroup looks saved group names up in it.
	 */
	private ArrayList<String> _groupCategoriesArrayList = new ArrayList<String>();
	private GroupMessageAdapter _groupMessageAdapter;
	/**
	 * Above this many selected recipients a text goes through GroupMessageUtil instead of a plain
	 * SMS intent; at exactly 10 the plain intent is still used.
	 */
	protected static final int NUMBER_OF_RECIPIENT_FOR_WARNING = 10;
	/**
	 * Holds one list, all ring contacts sorted by title, paired with the single All name in
	 * _allContactsGroupList for the ungrouped view.
	 */
	private final ArrayList<ArrayList<RingEntryContact>> _allContactsList = new ArrayList<ArrayList<RingEntryContact>>();
	private final ArrayList<String> _allContactsGroupList = new ArrayList<String>();
	private View _bottomLayoutView;
	/**
	 * Passed to the adapter with each data set: true for any category grouping, false for the
	 * ungrouped view.
	 */
	private boolean _isGroupby = false;
	private Category _selectedCategory = Category.All;
	/**
	 * Index into the group_message_email_to string array; it labels the mail field and is passed
	 * to IntentsUtil.sendMail.
	 */
	private int _selectedEmailFieldIndex = 0;
	private TextView _selectedContactsText;
		
	private SharedPreffsManager _sp;
	/**
	 * Set once a send has reported stats, so onPause skips its report of an unsent message;
	 * onResume clears it.
	 */
	private boolean _statsReported = false;

	/**
	 * Category order behind the group-by tabs: tab position N is element N, with Category.All
	 * inserted at 0 by runGetRingCategories.
	 */
	private List<Category> _groupByCategoriesList;
	/**
	 * For each category, each group name maps to the ids, as strings, of the contacts in that
	 * group; after Integer.valueOf the ids are keys into _ringEntryContactsMap.
	 */
	private Map<Category, Map<String, List<String>>> _groupByCategoriesValues;

	private Ring _ring;

	private RingContactsListener _ringContactsListener;	
	/**
	 * All contacts from the by-id map as an array, sorted by title in the listener before it is
	 * copied into _allContactsList.
	 */
	private RingEntryContact[] _ringEntriesContacts;

	private TabControl _groupByTabControl = null;

	private static final String AND_STRING_FORMAT = " and ";
	/**
	 * Joins recipient titles for the recent event. The others form takes the count of remaining
	 * recipients, so 5 selected with first title T gives "T and 4 others".
	 */
	private static final String AND_OTHERS_STRING_FORMAT = " and %s others";

	/**
	 * Every contact seen in any contacts callback, keyed by contact id. Grouping resolves ids
	 * through it and drops ids that have no entry.
	 */
	public Map<Integer, RingEntryContact> _ringEntryContactsMap = new HashMap<Integer, RingEntryContact>();
		
	/**
	 * Message kinds with fixed ids 0 and 1, which the two static methods convert to and from.
	 */
	public static enum GroupMessageType
	{
		TEXT_MESSAGE(0),
		EMAIL_MESSAGE(1);
		
		private int _id;
		
		private GroupMessageType(int id)
		{
			_id = id;
		}
		
		public int getId()
		{
			return _id;
		}

		/**
		 * Returns null for any index other than 0 or 1.
		 */
		public static GroupMessageType getGroupMessageType(int index)
		{
			GroupMessageType messageType = null;
			switch (index)
			{
			case 0:
				messageType = GroupMessageType.TEXT_MESSAGE;
				break;
			case 1:
				messageType = GroupMessageType.EMAIL_MESSAGE;
				break;
			default:
				break;
			}
			return messageType;
		}

		/**
		 * A null argument makes the switch throw NullPointerException; both constants have a case,
		 * so the default of 0 is only a fallback.
		 */
		public static int getGroupMessageIndex(GroupMessageType messageType)
		{
			int index = 0;
			switch (messageType)
			{
			case TEXT_MESSAGE:
				index = 0;
				break;
			case EMAIL_MESSAGE:
				index = 1;
				break;
			default:
				break;
			}
			return index;
		}
	}
	
	/**
	 * Receives the contacts for the ring id given at construction and turns them into the
	 * ungrouped list.
	 */
	public class RingContactsListener extends RingContactsUpdateListener
    {
		public RingContactsListener(int ringIdToListenTo)
		{
			super(ringIdToListenTo);
		}
		
		@Override
		public void onRingContactsChanged(RingContacts contacts)
		{
			try
			{
				// Starts the category-map fetch that later leads to the group-by tabs; it runs
				// through service callbacks, separately from the contact handling below.
				rungetCategoriesMapForRing(_ring.getId());

				// Null entries and null contacts are skipped. The map is not cleared, so contacts
				// from earlier callbacks stay, and a contact with a repeated id replaces the
				// earlier one.
				for(int i = 0; contacts.getEntries() != null && i < contacts.getEntries().length; i++)
				{
					RingEntry ringEntry = contacts.getEntries()[i];
					
					if (ringEntry != null)
					{
						RingEntryContact[] ringEntryContact = ringEntry.contacts;
						
						if (ringEntryContact != null)
						{
							for(int j = 0; j < ringEntryContact.length; j++)
							{
								if (ringEntryContact[j] != null)
								{
									_ringEntryContactsMap.put(ringEntryContact[j].id, ringEntryContact[j]);
								}
							}
						}
					}
				}
				
				Collection<RingEntryContact> allRecs = _ringEntryContactsMap.values();

				// When the map is empty the array keeps its previous value.
				if (allRecs != null && allRecs.size() > 0)
				{
					_ringEntriesContacts = allRecs.toArray(new RingEntryContact[allRecs.size()]);
				}
				
				// Sort all entries by title.
				try
				{
					// A failure while sorting, such as a null title, is only logged and leaves the
					// array in map order.
					Arrays.sort(_ringEntriesContacts, new Comparator<RingEntryContact>()
					{
						@Override
						public int compare(RingEntryContact arg0,RingEntryContact arg1)
						{
							return arg0.title().compareToIgnoreCase(arg1.title());
						}
					});
				}
				catch(Exception e)
				{
					Logger.d("DEBUG", "Error sorting ring entires array");
				}

				// Rebuilds the single all-contacts list and marks the view as ungrouped.
				_allContactsList.clear();
				_allContactsList.add(new ArrayList<RingEntryContact>(Arrays.asList(_ringEntriesContacts)));
				_isGroupby = false;

				if (_groupMessageAdapter != null)
				{
					// Views may only be touched on the UI thread, so the adapter update is posted
					// there; every group is expanded, and the ungrouped view has just one.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_groupMessageAdapter.setAdapterData(_allContactsGroupList,_allContactsList,_groupMessageType,_isGroupby);
							_groupMessageAdapter.notifyDataSetChanged();
							
							for (int i = 0; i < _groupMessageAdapter.getGroupCount(); i++)
							{
								_expandableListView.expandGroup(i);
							}
						}
					});
				}

				// The loading dialog closes once the contacts are shown, and also in the catch
				// below so that a failure does not leave it up.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (_progressDialog != null && _progressDialog.isShowing())
						{
							_progressDialog.dismiss();
						}					
					}
				});

			}
			catch(Exception e)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (_progressDialog != null && _progressDialog.isShowing())
						{
							_progressDialog.dismiss();
						}					
					}
				});

				Logger.e("Text", e, "Alex: Exception: RingInfoListener: onDataObjectReady");
			}
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// views use it.
		setTheme(R.style.WelnonexTheme);
		super.onCreate(savedInstanceState);

		// Binding starts here; onServiceReady later passes the listener created below to the
		// contacts request.
		connectToService();
		
		Bundle selectedRingBundle = getIntent().getExtras();

		if (selectedRingBundle != null)
		{
	        _groupMessageType = (GroupMessageType)selectedRingBundle.getSerializable("selecte_group_message_type_key");
	        
			_selectedRingName = getResources().getString(R.string.select_recipients);
			
			// The ring metadata extra supplies the id, and the Ring object for it comes from
			// RingsManager; _ring supplies the ring info for stats and recent events.
			RingMetadata metaData = selectedRingBundle.getParcelable("ring_extra_key");
			
			_ringId = metaData.id;
			_ring = RingsManager.getInstance().getRing(_ringId);		
		}

		setActionBarBackground();		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle(_selectedRingName);

		setContentView(R.layout.group_message_contacts_layout);

		_groupByTabControl = (TabControl)findViewById(R.id.group_by_tabs);
		_sp = new SharedPreffsManager(this);

		// The one group name for the ungrouped view, pairing with the single list in
		// _allContactsList.
		_allContactsGroupList.add(Category.All.name());
		_selectedAllCheckBox = (CheckBox)findViewById(R.id.group_message_select_all_check_box);
        _groupMessageSelectAllContainer = (LinearLayout)findViewById(R.id.group_message_select_all_container);
        
        _expandableListView = (ExpandableListView)findViewById(R.id.group_message_contacts_expandable_list_view);
        _expandableListView.setGroupIndicator(null);
        // Shows the no_contacts text while the list has nothing in it.
        ListViewUtils.setEmptyView(_expandableListView, getString(R.string.no_contacts));
        _groupMessageAdapter = new GroupMessageAdapter(getApplicationContext());

		_bottomLayoutView = findViewById(R.id.group_message_include);
		_emailToLayout = (LinearLayout) _bottomLayoutView.findViewById(R.id.email_to_layout);

		// For text messages the mail-field picker is hidden, and the selected-count container is
		// stretched to full width and aligned right instead.
		if (!_groupMessageType.equals(GroupMessageType.EMAIL_MESSAGE))
		{
			_emailToLayout.setVisibility(View.GONE);

			LinearLayout.LayoutParams selectedContactsDetailsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
																										  LinearLayout.LayoutParams.WRAP_CONTENT);
			selectedContactsDetailsLayoutParams.gravity = (Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			_bottomLayoutView.findViewById(R.id.number_of_selected_contacts_container).setLayoutParams(selectedContactsDetailsLayoutParams);
		}
		else
		{
			_emailToLayout.setVisibility(View.VISIBLE);
		}
		
		_selectText = (TextView) _bottomLayoutView.findViewById(R.id.select);
		_emailTo = (TextView) _bottomLayoutView.findViewById(R.id.email_to);

		// Labels the mail field with the entry at the current index, 0 at start;
		// showMailFieldSelectionDialog changes both the label and the index.
		String emailTo = getResources().getStringArray(R.array.group_message_email_to)[_selectedEmailFieldIndex];
		_emailTo.setText(emailTo + ":");
		_bottomLayoutView.findViewById(R.id.email_to_layout).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showMailFieldSelectionDialog();
					}
				}
				);

		_selectedContactsText = (TextView) _bottomLayoutView.findViewById(R.id.contacts);
		
		// The adapter reports selection changes here. With 0 or 1 selected the action reads select
		// all. With several, it reads select none only when every contact is selected, so 3 of 3
		// shows select none and 3 of 5 shows select all.
		_groupMessageAdapter.setOnSelectedContactsCountChangeListener(new IOnSelectedContactsCountChangeListener()
		{			
			@Override
			public void onChange(int numSelected, int totalNumOfContacts)
			{
				if (numSelected == 0)
				{
					_selectText.setText(getResources().getString(R.string.select_all));
					_selectedContactsText.setText(R.string.no_contacts_selected);
				}
				else if (numSelected == 1)
				{
					_selectText.setText(getResources().getString(R.string.select_all));
					_selectedContactsText.setText(R.string.selected_contacts_count_one);
				}
				else
				{
					_selectedContactsText.setText(String.format (getResources().getString(R.string.contacts_selected), numSelected));
					if (numSelected == totalNumOfContacts)
					{
						_selectText.setText(getResources().getString(R.string.select_none));
					}
					else
					{
						_selectText.setText(getResources().getString(R.string.select_all));
					}
				}
			}
			
			// Both the whole-list and the per-group select-all reports are mirrored into the
			// select-all checkbox.
			@Override
			public void SelectedAll(boolean isSelectedAll)
			{
				if(_selectedAllCheckBox != null)
				{
					_selectedAllCheckBox.setChecked(isSelectedAll);
				}
			}
			
			@Override
			public void SelectedAllGroup(boolean isSelectedAll)
			{
				if (_selectedAllCheckBox != null)
				{
					_selectedAllCheckBox.setChecked(isSelectedAll);
				}
			}
			
			@Override
			public void setTextSelect(String text)
			{
				_selectText.setText(text);
			}
		});

		if (_expandableListView != null)
		{
			_expandableListView.setAdapter(_groupMessageAdapter);
		}
		
		// Indeterminate, cancellable dialog shown until the contacts arrive. Cancelling it, for
		// example with Back, closes the activity; touching outside does not cancel it, as set
		// below.
		_progressDialog = ProgressDialog.show(GroupMessageActivity.this,getString(R.string.loading),getString(R.string.please_wait),true,true, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (_progressDialog != null)
				{
					finish();
				}
			}
		});

		_progressDialog.setCanceledOnTouchOutside(false);

		// Keeps one group open at a time: expanding one collapses every other index below the
		// current group-name count.
		_expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{

			@Override
			public void onGroupExpand(int groupPosition)
			{
				for ( int i = 0; i < _groupCategoriesArrayList.size(); i++ )
				{
					if ( i != groupPosition )
					{
						_expandableListView.collapseGroup(i);
					}
				}

				Logger.d("Text", "expandableListView");
			}
		});

		// Created with the ring id read from the extras; it is used only once onServiceReady hands
		// it to the service.
		_ringContactsListener = new RingContactsListener(_ringId);

		// Tapping the row flips the checkbox and applies its new state to every contact through
		// the adapter.
		_groupMessageSelectAllContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				_selectedAllCheckBox.toggle();
				_groupMessageAdapter.setSelectAllValue(_selectedAllCheckBox.isChecked());
			}
		});
	}

	/**
	 * Rebuilds the shown groups for the tab at itemPosition. The category at that position picks
	 * one of three paths: a named grouping, the Role grouping, or the flat All list. Any
	 * exception, including one from an id that Integer.valueOf cannot parse, is logged, and the
	 * method still returns true.
	 */
	public boolean onGroupByChanged(final int itemPosition)
	{
		
		try
		{
			if ( _groupByCategoriesList != null )
			{
				_selectedCategory = _groupByCategoriesList.get(itemPosition);
			}
			
			switch (_groupByCategoriesList.get(itemPosition))
			{
			// For these categories the map's group names become sorted groups, each holding the
			// contacts whose ids the name lists.
			case Room:
			case Team:
			case Class:
			case Group:
			case Company:
			case Department:
				_isGroupby = true;

				ArrayList<List<String>> groupCategoryContacts = new ArrayList<List<String>>();

				if ( _groupByCategoriesList != null )
				{
					Map<String, List<String>> groupCategoryMap = _groupByCategoriesValues.get(_groupByCategoriesList.get(itemPosition));
					Set<String> groupCategories = groupCategoryMap.keySet();
					_groupCategoriesArrayList.clear();
					_groupCategoriesArrayList.addAll(groupCategories);
	
					// Group names sort case-insensitively, then the empty name is moved to the
					// end. Example: keys none, b, empty and A sort to empty, A, b, none, then
					// become A, b, none, empty, and the step below gives none, A, b, empty.
					if ( _groupByCategoriesList.get(itemPosition) != Category.Role )
					{
						Collections.sort(_groupCategoriesArrayList, new Comparator<String>()
						{
							public int compare(String entry1,String entry2)
							{
								return entry1.compareToIgnoreCase(entry2);
							}
						});
						
						for ( int i = 0; i < _groupCategoriesArrayList.size(); i++)
						{
							if ( _groupCategoriesArrayList.get(i).equals("") )
							{
								String removedObject = _groupCategoriesArrayList.remove(i);
								_groupCategoriesArrayList.add(removedObject);
								break;
							}
						}
						// The "none" name goes first, so its contacts are held back before the group
						// they join is built.
						if (_groupCategoriesArrayList.remove(RoleType.none.name()))
						{
							_groupCategoriesArrayList.add(0, RoleType.none.name());
						}
					}
					else
					{
						Collections.sort(_groupCategoriesArrayList, new Comparator<String>()
						{
							public int compare(String entry1,String entry2)
							{
								int e1 = RoleType.getRoleId(entry1);
								int e2 = RoleType.getRoleId(entry2);
								
								return e1 < e2 ? -1 : (e1 == e2 ? 0 : 1);
							}
						});
					}
	
					// Collects each name's id list in the same order as the names.
					for ( int j = 0; j < _groupCategoriesArrayList.size(); j++ )
					{
						groupCategoryContacts.add(groupCategoryMap.get(_groupCategoriesArrayList.get(j)));
					}
				}
				
				// This list gets no entry for the none group, so until the names are adjusted
				// below, the names run one ahead of the lists.
				final ArrayList<ArrayList<RingEntryContact>> ringEntryContacts = new ArrayList<ArrayList<RingEntryContact>>();
				RingEntryContact recFound;
				final ArrayList<RingEntryContact> noneCategoryContacts = new ArrayList<RingEntryContact>();

				// Continuing the example: none's contacts are held back, A and b get their own
				// lists, and the empty-name group gets its own contacts plus the held-back ones,
				// which gives three lists for four names.
				for ( int i = 0; i < groupCategoryContacts.size(); i++ )
				{
					final ArrayList<RingEntryContact> entryContacts = new ArrayList<RingEntryContact>();
					
					if (_groupCategoriesArrayList.get(i).equals(RoleType.none.name()))
					{
						for ( int j = 0; j < groupCategoryContacts.get(i).size(); j++ )
						{
							recFound = _ringEntryContactsMap.get(Integer.valueOf(groupCategoryContacts.get(i).get(j)));
							
							if (recFound != null)
							{
								noneCategoryContacts.add(recFound);
							}
						}
					}
					else
					{
						for ( int j = 0; j < groupCategoryContacts.get(i).size(); j++ )
						{
							recFound = _ringEntryContactsMap.get(Integer.valueOf(groupCategoryContacts.get(i).get(j)));
							
							if (recFound != null)
							{
								entryContacts.add(recFound);
							}
						}

						// The empty name sorts last, so by the time it is reached every none
						// contact has already been collected.
						if (_groupCategoriesArrayList.get(i).equals("") )
						{
							entryContacts.addAll(noneCategoryContacts);
						}
						
						// Sort contacts by title.
						Collections.sort(entryContacts, new Comparator<RingEntryContact>()
						{
							public int compare(RingEntryContact arg0,RingEntryContact arg1)
							{
								return arg0.title().compareToIgnoreCase(arg1.title());
							}
						});
						
						ringEntryContacts.add(entryContacts);

						// This is the last group and it is not the empty-name group, so the
						// held-back "none" contacts had nowhere to merge. They are appended as one
						// extra trailing list, under the empty name.
						if ((groupCategoryContacts.size() - 1) == i && !_groupCategoriesArrayList.get(i).equals("") && noneCategoryContacts.size() > 0)
						{
							Collections.sort(noneCategoryContacts, new Comparator<RingEntryContact>()
							{
								public int compare(RingEntryContact arg0,RingEntryContact arg1)
								{
									return arg0.title().compareToIgnoreCase(arg1.title());
								}
							});
							
							ringEntryContacts.add(noneCategoryContacts);
							_groupCategoriesArrayList.add("");
						}
					}
				}

				if ( _groupByCategoriesList.get(itemPosition) == Category.Role )
				{
					if ( _groupCategoriesArrayList.contains(RoleType.none.name()) )
					{
						for ( int i = 0; i < _groupCategoriesArrayList.size(); i++ )
						{
							if (_groupCategoriesArrayList.get(i).equals(RoleType.none.name()) )
							{
								_groupCategoriesArrayList.remove(i);
								break;
							}
						}
					}
					
					ArrayList<String> roleCategories = new ArrayList<String>();

					for ( int i = 0; i < _groupCategoriesArrayList.size(); i++ )
					{
						roleCategories.add(RoleType.getRoleGroupName(_groupCategoriesArrayList.get(i)));
					}
					
					_groupCategoriesArrayList = roleCategories;
				}
				else
				{
					// The "none" name has no list of its own; its contacts are under the empty name.
					_groupCategoriesArrayList.remove(RoleType.none.name());
					// Every empty name is shown as Other; in the example the names end as A, b,
					// Other, matching the three lists.
					for ( int i = 0; i < _groupCategoriesArrayList.size(); i++ )
					{
						if (_groupCategoriesArrayList.get(i).equals(""))
						{
							_groupCategoriesArrayList.remove(i);
							_groupCategoriesArrayList.add(i, GroupMessageActivity.OTHER);
						}
					}
				}

				// After a regrouping all groups start collapsed, and only one can be open at a
				// time anyway.
				if (_groupMessageAdapter != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_groupMessageAdapter.setAdapterData(_groupCategoriesArrayList,ringEntryContacts,_groupMessageType,_isGroupby);
							_groupMessageAdapter.notifyDataSetChanged();
							
							for (int i = 0; i < _groupMessageAdapter.getGroupCount(); i++)
							{
								_expandableListView.collapseGroup(i);
							}
						}
					});
				}

				break;
				
			// Role groups sort by RoleType.getRoleId, and the none, Other and empty names are
			// merged into one trailing group.
			case Role:
				_isGroupby = true;
				ArrayList<RingEntryContact> roleOthersCategoryContacts = new ArrayList<RingEntryContact>();
				ArrayList<List<String>> roleGroupCategoryContacts = new ArrayList<List<String>>();
				Map<String, List<String>> roleGroupCategoryMap = _groupByCategoriesValues.get(_groupByCategoriesList.get(itemPosition));
				Set<String> roleGroupCategories = roleGroupCategoryMap.keySet();
				
				_groupCategoriesArrayList.clear();
				_groupCategoriesArrayList.addAll(roleGroupCategories);
				
				Collections.sort(_groupCategoriesArrayList, new Comparator<String>()
				{
					public int compare(String entry1,String entry2)
					{
						int e1 = RoleType.getRoleId(entry1);
						int e2 = RoleType.getRoleId(entry2);
						
						return e1 < e2 ? -1 : (e1 == e2 ? 0 : 1);
					}
				});

				for ( int j = 0; j < _groupCategoriesArrayList.size(); j++ )
				{
					roleGroupCategoryContacts.add(roleGroupCategoryMap.get(_groupCategoriesArrayList.get(j)));
				}

				ArrayList<String> groupCategoriesArray = new ArrayList<String>();
				
				// Names equal to none or Other ignoring case, or empty, give their contacts to the
				// pooled list. Their slots are set to null rather than removed, so indices still
				// match roleGroupCategoryContacts during this loop; both lists are compacted
				// afterwards.
				for( int i = 0; i  < _groupCategoriesArrayList.size(); i++)
				{
					if ( _groupCategoriesArrayList.get(i).toLowerCase().equals(RoleType.none.name().toLowerCase()) ||
						 _groupCategoriesArrayList.get(i).toLowerCase().equals(GroupMessageActivity.OTHER.toLowerCase()) ||
						 _groupCategoriesArrayList.get(i).equals(""))
					{
						for ( int j = 0; j < roleGroupCategoryContacts.get(i).size(); j++ )
						{
							recFound = _ringEntryContactsMap.get(Integer.valueOf(roleGroupCategoryContacts.get(i).get(j)));
							
							if (recFound != null)
							{
								roleOthersCategoryContacts.add(recFound);
							}
						}
						
						_groupCategoriesArrayList.set(i, null);
						roleGroupCategoryContacts.set(i, null);
					}
				}

				for ( int i = 0; i < _groupCategoriesArrayList.size(); i++ )
				{
					if (_groupCategoriesArrayList.get(i) != null)
					{
						groupCategoriesArray.add(_groupCategoriesArrayList.get(i));
					}
				}

				_groupCategoriesArrayList = groupCategoriesArray;

				ArrayList<List<String>> roleGroupCategoryContactsArray = new ArrayList<List<String>>();
				
				for ( int i = 0; i < roleGroupCategoryContacts.size(); i++ )
				{
					if (roleGroupCategoryContacts.get(i) != null)
					{
						roleGroupCategoryContactsArray.add(roleGroupCategoryContacts.get(i));
					}
				}
				
				roleGroupCategoryContacts = roleGroupCategoryContactsArray;

				final ArrayList<ArrayList<RingEntryContact>> roleRingEntryContacts = new ArrayList<ArrayList<RingEntryContact>>();

				for ( int i = 0; i < roleGroupCategoryContacts.size(); i++ )
				{
					final ArrayList<RingEntryContact> entryContacts = new ArrayList<RingEntryContact>();
					
					for ( int j = 0; j < roleGroupCategoryContacts.get(i).size(); j++ )
					{
						recFound = _ringEntryContactsMap.get(Integer.valueOf(roleGroupCategoryContacts.get(i).get(j)));
						
						if (recFound != null)
						{
							entryContacts.add(recFound);
						}
					}
					
					// Sort contacts by title.
					Collections.sort(entryContacts, new Comparator<RingEntryContact>()
					{
						public int compare(RingEntryContact arg0,RingEntryContact arg1)
						{
							return arg0.title().compareToIgnoreCase(arg1.title());
						}
					});
	
					roleRingEntryContacts.add(entryContacts);
				}

				// The pooled group is added only when it has contacts, under the none type's group
				// display name and after all other roles.
				if (roleOthersCategoryContacts != null && roleOthersCategoryContacts.size() > 0)
				{
					_groupCategoriesArrayList.add(RoleType.none.getGroupDisplayName());

					// Sort contacts by title.
					Collections.sort(roleOthersCategoryContacts, new Comparator<RingEntryContact>()
					{
						public int compare(RingEntryContact arg0,RingEntryContact arg1)
						{
							return arg0.title().compareToIgnoreCase(arg1.title());
						}
					});
					
					roleRingEntryContacts.add(roleOthersCategoryContacts);
				}

				// Every name, the pooled one included, is then mapped to its display form by
				// RoleType.getRoleGroupName.
				ArrayList<String> roleCategoriesArray = new ArrayList<String>();
				
				for ( int i = 0; i < _groupCategoriesArrayList.size(); i ++ )
				{
					roleCategoriesArray.add(RoleType.getRoleGroupName(_groupCategoriesArrayList.get(i)));
				}
				
				_groupCategoriesArrayList = roleCategoriesArray;

				if (_groupMessageAdapter != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_groupMessageAdapter.setAdapterData(_groupCategoriesArrayList,roleRingEntryContacts,_groupMessageType,_isGroupby);
							_groupMessageAdapter.notifyDataSetChanged();
							
							for (int i = 0; i < _groupMessageAdapter.getGroupCount(); i++)
							{
								_expandableListView.collapseGroup(i);
							}
						}
					});
				}
				
				break;
				
			// Returns to the one all-contacts group and expands it.
			case All:
				_isGroupby = false;
				if (_groupMessageAdapter != null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_groupMessageAdapter.setAdapterData(_allContactsGroupList,_allContactsList,_groupMessageType,_isGroupby);
							_groupMessageAdapter.notifyDataSetChanged();
							
							for (int i = 0; i < _groupMessageAdapter.getGroupCount(); i++)
							{
								_expandableListView.expandGroup(i);
							}
						}
					});
				}

				break;
				
			default:
				break;
			}
		}
		catch(Exception e)
		{
			Logger.e("GROUP MESSAGE", e, "Error on onNavigationItemSelected");
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);		

		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
    	
			// Only the next item's action view gets a click handler, and that handler does the
			// sending.
			if (item.getItemId() == R.id.menu_next_item)
			{
				View menuDoneItemView = item.getActionView();
				menuDoneItemView.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{									
								String communicationProperty = null;
								String contactsNumbers = null;
								String recipients = null;
								ArrayList<RingEntryContact> selectedContact = null;
								int totalSelectedContactsCount = 0;
								
								// The adapter supplies one string of the selected contacts' values
								// for this message type, plus the selected count and contact list.
								if (_groupMessageAdapter != null)
								{
									communicationProperty = _groupMessageAdapter.getSelectedContactsPropertyValues(_groupMessageType);
									totalSelectedContactsCount = _groupMessageAdapter.getTotalSelectedContactsCount();
									selectedContact = _groupMessageAdapter.getSelectedContacts();
								}
								
								Logger.d("DEBUG", "INTENTS communicationProperty" + communicationProperty);

								// A missing or empty value string means nothing usable was
								// selected, so only an error is shown and nothing is sent.
								if (communicationProperty == null || communicationProperty.equals(""))
								{
									showErrorMessage(getString(R.string.please_select_some_contacts));
								}
								else
								{
									if (selectedContact != null)
									{
										// Builds the recipient label for the recent event: 1
										// selected gives the first title, 2 give "T1 and T2", and
										// 4 give "T1 and 3 others".
										if (totalSelectedContactsCount > 2)
										{
											RingEntryContact contact = selectedContact.get(0);
											recipients = contact.title() + String.format(AND_OTHERS_STRING_FORMAT, (totalSelectedContactsCount - 1));
										}
										else if (totalSelectedContactsCount == 2)
										{
											RingEntryContact contact1 = selectedContact.get(0);
											RingEntryContact contact2 = selectedContact.get(1);
											recipients = contact1.title() + AND_STRING_FORMAT + contact2.title();
										}
										else
										{
											RingEntryContact contact = selectedContact.get(0);
											recipients = contact.title();
										}
									}

									// Stats are reported before the intent starts, and the flag
									// stops onPause from adding a second, unsent report.
									reportGroupMessageStats(_groupMessageType, _ring.ringInfo(), _groupMessageAdapter.getTotalSelectedContactsCount(), _groupMessageAdapter.getTotalPossibleContactsCount(), true, "Contact");

									_statsReported = true;
									
									Intent intent;

									switch (_groupMessageType)
									{
									case TEXT_MESSAGE:
										// The recent event is recorded only while the service is
										// bound.
										if (isBoundToWelnonexService() && getWelnonexService() != null)
										{
											getWelnonexService().recentsManager().addRecentEvent(RecentItem.RecentEventType.GROUP_SMS, _ring.ringInfo(), recipients, communicationProperty);
										}

										contactsNumbers = communicationProperty;

										// With 11 or more recipients the send goes through
										// GroupMessageUtil and this screen stays open; with up to
										// 10 the SMS intent starts and the screen closes.
										if (totalSelectedContactsCount > NUMBER_OF_RECIPIENT_FOR_WARNING)
										{
											GroupMessageUtil.sendSmsGroupMessage(GroupMessageActivity.this, contactsNumbers);
										}
										else
										{
											intent = IntentsUtil.sendSMS(contactsNumbers);
											startActivity(intent);
											finish();
										}
		
										break;
		
										case EMAIL_MESSAGE:
											if (isBoundToWelnonexService() && getWelnonexService() != null)
											{
												getWelnonexService().recentsManager().addRecentEvent(RecentItem.RecentEventType.GROUP_EMAIL, _ring.ringInfo(), recipients, communicationProperty);
											}

											String message = null;
											// The body is null and sent_via_welnonex is passed as
											// the next argument. _selectedEmailFieldIndex picks
											// the mail field chosen in the bottom bar.
											intent = IntentsUtil.sendMail(communicationProperty, message, getString(R.string.sent_via_welnonex), _selectedEmailFieldIndex);
											
											startActivity(intent);
											finish();
											break;
										default:
											break;
							      }
							   }
						 	}
						});
				}
			}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The home action closes the screen, and every item is reported as handled.
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		
		return true;
	}

	@Override
	protected void onServiceReady()
	{		
		// Asks for the ring's contacts; the answer arrives in
		// RingContactsListener.onRingContactsChanged.
		getWelnonexService().getRingGroupMessageProperties(String.valueOf(_ringId), _ringContactsListener);
		
    	super.onServiceReady();
	}

	private void showMailFieldSelectionDialog()
	{
		String header = getResources().getString(R.string.choose_mail);

		// Opens the choice list preselected at the current mail field; picking an entry relabels
		// the field and stores its index for the send.
		Spinner spinner = new Spinner(this, header, getResources().getStringArray(R.array.group_message_email_to), null, _selectedEmailFieldIndex,
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					String emailTo = getResources().getStringArray(R.array.group_message_email_to)[position];
					_emailTo.setText(emailTo + ":");
					_selectedEmailFieldIndex = position;
				}
			},
			null
		);
		
		spinner.show();
	}

	@Override
	protected void beforeServiceDetached()
	{
		super.beforeServiceDetached();
	}
	
	/**
	 * Fetches the per-category group map for the ring, stores it, and only then asks for the
	 * category list, so the map is in place before any tab can call onGroupByChanged.
	 */
	protected void rungetCategoriesMapForRing(final int ringId)
	{
		getWelnonexService().getCategoriesMapForRing(ringId, new ICategoryListener()
		{
			@Override
			public void onReceivedCategoriesList(List<Category> categories)
			{
			}

			@Override
			public void onReceivedCategories(Map<Category, Map<String, List<String>>> categories)
			{
				_groupByCategoriesValues = categories;
				runGetRingCategories(_ringId);

				Logger.d("GROUP MESSAGE","_groupByCateogoriesValues is ready");
			}
		});
	}

	/**
	 * Turns the ring's category list into group-by tabs; when the list is null or empty, no tabs
	 * are created.
	 */
	protected void runGetRingCategories(final int ringId)
	{
		getWelnonexService().getRingCategories(ringId, new ICategoryListener()
		{
			@Override
			public void onReceivedCategoriesList(final List<Category> categories)
			{
				// Read before posting, as the prefix for every category tab.
				final String groupBy = getString(R.string.group_by);
				 
				//will show it only if there is Categories added to the ring
				if (categories != null && categories.size() > 0)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The received list itself is kept and gets Category.All at index 0,
							// so tab positions line up with it: categories Team and Role give tabs
							// All, the group-by text plus Team, and the group-by text plus Role,
							// and a list All, Team, Role.
							_groupByCategoriesList = categories;
							ArrayList<String> categoriesArrayList = new ArrayList<String>();
					        
					        for (Category category : categories)
					        {
					        	categoriesArrayList.add(groupBy + " " + category.toString());
					        }

							_groupByCategoriesList.add(0, Category.All);
					        categoriesArrayList.add(0, Category.All.toString());
							_groupByTabControl.createTabs(categoriesArrayList.toArray(new String[categoriesArrayList.size()]));
							_groupByTabControl.setSelectedTab(0);
							_groupByTabControl.setOnTabSelectedListener(new TabControl.OnTabSelectedListener()
							{
								@Override
								public void onTabSelected(int position)
								{
									onGroupByChanged(position);
								}
							});
							
							// Restores the category last used for this ring, if one was saved.
							setSavedCategoryAndGroup();							
						}
					});
				}
			}

			@Override
			public void onReceivedCategories(Map<Category, Map<String, List<String>>> categories)
			{
				// When this callback gets a map instead, the map request is sent again without a
				// listener.
				getWelnonexService().getCategoriesMapForRing(ringId, null);				
			}
		});
	}

	/**
	 * Sets the arrow image of a group row to the given resource, but only when that row is on
	 * screen.
	 */
	public void refreshPagingExpandableListViewGroupIndicator(final int grpPosition, final int resourceId)
	{
		// The group's row on screen; a group scrolled out of sight has none.
		View convertView = _expandableListView.getChildAt(_expandableListView.getFlatListPosition(
				ExpandableListView.getPackedPositionForGroup(grpPosition)) - _expandableListView.getFirstVisiblePosition());

		if (convertView != null)
		{
			ImageView arrow = (ImageView) convertView.findViewById(R.id.group_message_group_arrow_image_view);

			if (arrow != null)
			{
				arrow.setBackgroundResource(resourceId);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The dialog is dismissed before the activity's window goes away.
		if (_progressDialog != null && _progressDialog.isShowing())
		{
			_progressDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (RESULT_OK == resultCode && RING_DETAILS_ACTIVITY == requestCode)
		{
			finish();
		}
	}

	/**
	 * Reopens the grouping last saved for this ring: the category's index in
	 * _groupByCategoriesList selects the tab, and for any category but All the saved group is
	 * expanded. Nothing happens when no name is saved or when it matches no category.
	 */
	private void setSavedCategoryAndGroup ()
	{
		// Retrieve last category name from shared preferences
		final String lastCategoryName = _sp.getLastGroupingCategoryName(_ringId);

		int idx = 0;
		int position = -1;
		Category category = null;

		// Find the position of the category which was selected last time
		if (lastCategoryName != null && _groupByCategoriesList != null)
		{
			// _groupByCategoriesList includes All at 0, so a saved All maps to tab 0.
			for ( Category cat : _groupByCategoriesList )
			{
				if (cat.name().equals(lastCategoryName))
				{
					position = idx;
					category = cat;
					break;
				}

				idx++;
			}
		}

		// Update tab selection only if we found last category on the list
		if (position != -1)
		{
			final int finalPosition = position;
			final Category finalCategory = category;

			// This runs inside the tab-building runnable on the UI thread, so runOnUiThread runs
			// it at once, and onGroupByChanged's own posted adapter update also runs at once,
			// filling the adapter before expandGroup.
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					onGroupByChanged(finalPosition);
					_groupByTabControl.setSelectedTab(finalPosition);

					// In case the category should be expanded,
					// retrieve lastGroupName from shared preferences
					if (finalCategory != Category.All)
					{
						// Retrieve last group name from SharedPreferences
						String lastGroupName = _sp.getLastGroupingGroupName(_ringId, finalCategory);

						// Retrieve index of this group name on list
						int idx = _groupCategoriesArrayList.indexOf(lastGroupName);

						if (idx != -1)
						{
							// Expand the group
							_expandableListView.expandGroup(idx);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		// A new visit starts with no report made.
		_statsReported = false;
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Leaving without sending records an unsent message with zero counts.
		if (_statsReported == false)
		{
			reportGroupMessageStats(_groupMessageType, _ring.ringInfo(), 0, 0, false, "Contact");
		}

		super.onPause();
	}

	/**
	 * Uses -1 as the ring id when no ring info is given.
	 */
	public static void reportGroupMessageStats(final GroupMessageType groupMessageType, final RingInfo ringInfo, int selectedContacts, int possibleContacts, boolean sent, String from)
	{
		long ringId = -1;

		if (ringInfo != null)
		{
			ringId = ringInfo.id;
		}
		
		reportGroupMessageStats(groupMessageType, ringId, selectedContacts, possibleContacts, sent, from);
	}
	
	/**
	 * Sends one statistics event: Group Email for mail, and Group SMS for any other type, null
	 * included.
	 */
	public static void reportGroupMessageStats(final GroupMessageType groupMessageType, long ringId, int selectedContacts, int possibleContacts, boolean sent, String from)
	{
        StatsParams params = new StatsParams();
        
        params.put("RingId", ringId);
        params.put("NoOfRecipients", selectedContacts);
        params.put("NoOfContacts", possibleContacts);
        params.put("From", from);
        params.put("Sent", sent ? "unknown" : "no");

        if (groupMessageType == GroupMessageType.EMAIL_MESSAGE)
        {
            Stats.reportStatisticsEvent("Group Email", params);
        }
        else
        {
        	Stats.reportStatisticsEvent("Group SMS", params);
        }
	}
}
