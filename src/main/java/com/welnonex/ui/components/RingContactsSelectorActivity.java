/*
 * Lets the user pick contacts of one ring, grouped under tabs, and hands back the chosen contact
 * ids. onCreate builds the views, the adapter and a loading dialog. Once the service is ready, the
 * ring's contacts are requested. RingContactsListener stores them by id in _ringEntryContactsMap
 * and shows them as one All group. It also starts a chain that loads the category, sub group and
 * id map into _groupByCategoriesValues, and then the category list that becomes the tabs. Picking
 * a tab calls onGroupByChanged, which turns each sub group's id strings into contacts and gives
 * group names and contact lists, index for index, to the adapter. The Done action reads the
 * adapter's selection and either passes it to a customizer or finishes with an OK result;
 * finishing without Done reports a cancelled result.
 */
package com.welnonex.ui.components;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.ring.Ring;
import com.welnonex.ring.RingContacts;
import com.welnonex.ring.RingContactsUpdateListener;
import com.welnonex.ring.RingsManager;
import com.welnonex.service.Category;
import com.welnonex.service.callbacks.ICategoryListener;
import com.welnonex.ui.adapters.ContactSelectableChecker;
import com.welnonex.ui.adapters.IOnSelectedContactsCountChangeListener;
import com.welnonex.ui.adapters.RingContactsSelectorAdapter;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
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

/**
 * The screen reads its ring id, prompt, button label, selectability checker and optional
 * customizer from the launching intent's extras. Without a customizer, the caller gets the
 * selected ids back under contact_selector_selected_contacts_key and the ring id under
 * ring_id_extra_key.
 */
public class RingContactsSelectorActivity extends BaseSherlockActivity {

    /**
     * OTHER is the display name of the empty sub group and of the contacts of a none sub group. In
     * the role tab it is also a name that joins the catch-all group.
     */
    protected static final String OTHER = "Other";
    protected static final String ALL_OPTION = "All";
    /**
     * Looked up in RingsManager by _ringId in onCreate; its id starts the category requests when
     * contacts arrive.
     */
    private Ring _ring;
    /**
     * Taken from the ring_id_extra_key extra, and 0 when the key is absent. It is sent back with
     * the selection and keys the saved grouping in preferences.
     */
    private int _ringId;
    /**
     * Categories offered as tabs, with All inserted at index 0, so a tab position is an index into
     * this list.
     */
    private List<Category> _groupByCategoriesList;
    /**
     * Created in onCreate and handed to the service in onServiceReady; stays null if its
     * constructor throws.
     */
    private RingContactsListener _ringContactsListener;
    private LinearLayout _groupMessageSelectAllContainer;
    private CheckBox _selectedAllCheckBox;
    private String[] _groupingOptions;
    private ExpandableListView _expandableListView;
    private RingContactsSelectorAdapter _adapter;
    /**
     * Every distinct contact sorted by title, ignoring case; this feeds the single All group.
     */
    private RingEntryContact[] _ringEntriesContacts;
    private LinearLayout _emailToLayout;
    private View _bottomLayoutView;
    private TextView _selectedContactsText;
    private TextView _selectText;
    /**
     * Display names of the groups now shown, in the adapter's group order. Several branches
     * replace this list object instead of clearing it, so read the field fresh rather than keeping
     * a reference.
     */
    private ArrayList<String> _groupCategoriesArrayList = new ArrayList<String>();
    /**
     * After each contacts update this holds one list with every contact, paired with the single
     * name in _allContactsGroupList for the All tab.
     */
    private final ArrayList<ArrayList<RingEntryContact>> _allContactsList = new ArrayList<ArrayList<RingEntryContact>>();
    /**
     * Gets its one name, All, in onCreate.
     */
    private final ArrayList<String> _allContactsGroupList = new ArrayList<String>();
    private int _expandedGroup = -1;
    /**
     * Category, then sub group name, then the contact ids of that sub group as strings. The ids
     * are parsed with Integer.valueOf to look contacts up in _ringEntryContactsMap.
     */
    private Map<Category, Map<String, List<String>>> _groupByCategoriesValues;
    private Category _selectedCategory = Category.All;
    /**
     * Every non-null contact of every ring entry, keyed by contact id; a later contact with the
     * same id replaces the earlier one.
     */
    public Map<Integer, RingEntryContact> _ringEntryContactsMap = new HashMap<Integer, RingEntryContact>();
    private String _title = "Select Contact";
    private String _doneButtonLabel = "Done";
    /**
     * Ids read from the adapter when Done is pressed.
     */
    private int[] _selectedContacts = null;
    /**
     * Set only when Done finds a non-empty selection; finish() checks it to decide whether to
     * report cancellation.
     */
    private boolean _pressedNext = false;
    private TabControl _groupByTabControl = null;
    /**
     * Deserialized from the selectable_checker extra and given to the adapter; null when the extra
     * is absent.
     */
    private ContactSelectableChecker _selectableChecker;
    /**
     * Holds the last grouping category and group name per ring, read back in
     * setSavedCategoryAndGroup.
     */
    private SharedPreffsManager _sp;
    /**
     * When present, it takes over what Done does instead of returning a result.
     */
    private RingContactsSelectorCustomizer _customizer;


    /**
     * Only stores the title; it is applied once in onCreate, so it has an effect only if called
     * before that point.
     */
    protected void setTitle(String title) {
        _title = title;
    }

    /**
     * Read when the options menu is built, so it must be set before then.
     */
    protected void setDoneButtonLabel(String label) {
        _doneButtonLabel = label;
    }

    /**
     * Rebuilds the adapter's groups for the category at itemPosition, the same index as the tab.
     * All shows the single list of every contact, expanded. The other categories turn each sub
     * group's id strings into contacts, drop ids with no contact, sort each group by title
     * ignoring case, and show the groups collapsed. An exception thrown before the adapter update
     * is only logged and leaves the adapter as it was; the result is always true.
     */
    public boolean onGroupByChanged(int itemPosition) {
        try {

            if (_groupByCategoriesList != null) {
                _selectedCategory = _groupByCategoriesList.get(itemPosition);
            }

            switch (_groupByCategoriesList.get(itemPosition)) {
                case All: {
                    //all the contacts
                    if (_adapter != null) {
                        // Adapter and list view changes go through runOnUiThread; on the UI
                        // thread, as from a tab click, the runnable runs at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setAdapterData(_allContactsGroupList, _allContactsList);
                                _adapter.notifyDataSetChanged();
                                // All has one group, so this opens just that list.
                                for (int i = 0; i < _adapter.getGroupCount(); i++) {
                                    _expandableListView.expandGroup(i);
                                }

                            }
                        });
                    }
                }
                break;

                case Role: {
                    ArrayList<List<String>> roleGroupCategoryContacts = new ArrayList<List<String>>();
                    final ArrayList<RingEntryContact> roleOthersCategoryContacts = new ArrayList<RingEntryContact>();

                    // Role name to contact id strings for the Role category.
                    Map<String, List<String>> roleGroupCategoryMap = _groupByCategoriesValues.get(_groupByCategoriesList.get(itemPosition));
                    Set<String> roleGroupCategories = roleGroupCategoryMap.keySet();

                    ///arrange the groups by priority
                    _groupCategoriesArrayList.clear();
                    _groupCategoriesArrayList.addAll(roleGroupCategories);
                    // Orders role names by ascending RoleType.getRoleId. Names with equal ids keep
                    // their set order, because Collections.sort is stable.
                    Collections.sort(_groupCategoriesArrayList, new Comparator<String>() {

                        @Override
                        public int compare(String entry1, String entry2) {
                            int e1 = RoleType.getRoleId(entry1);
                            int e2 = RoleType.getRoleId(entry2);
                            return e1 < e2 ? -1 : e1 == e2 ? 0 : 1;
                        }
                    });

                    // The id lists are added in the sorted name order, so index i of both lists
                    // refers to the same group.
                    for (int j = 0; j < _groupCategoriesArrayList.size(); j++) {
                        roleGroupCategoryContacts.add(roleGroupCategoryMap.get(_groupCategoriesArrayList.get(j)));
                    }

                    for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {

                        // Names equal to none or Other ignoring case, or empty, are catch-all
                        // groups. Their contacts go to roleOthersCategoryContacts, and both slots
                        // become null so the compaction below removes them together. Example:
                        // names [A, Other, none] leave only [A], with the contacts of Other and
                        // none gathered.
                        if (_groupCategoriesArrayList.get(i).toLowerCase().equals(RoleType.none.name().toLowerCase())
                                || _groupCategoriesArrayList.get(i).toLowerCase().equals(OTHER.toLowerCase())
                                || _groupCategoriesArrayList.get(i).equals("")) {

                            for (int j = 0; j < roleGroupCategoryContacts.get(i).size(); j++) {
                                RingEntryContact recFound = _ringEntryContactsMap.get(Integer.valueOf(roleGroupCategoryContacts.get(i).get(j)));
                                if (recFound != null) {
                                    roleOthersCategoryContacts.add(recFound);
                                }
                            }

                            _groupCategoriesArrayList.set(i, null);
                            roleGroupCategoryContacts.set(i, null);
                        }
                    }

                    //build the new arraylist for groups without the null entries
                    ArrayList<String> groupCategoriesArray = new ArrayList<String>();
                    // Drops the nulled names; the same pass over the id lists below keeps both
                    // lists aligned.
                    for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
                        if (_groupCategoriesArrayList.get(i) != null) {
                            groupCategoriesArray.add(_groupCategoriesArrayList.get(i));
                        }
                    }

                    _groupCategoriesArrayList = groupCategoriesArray;

                    //remove all the null from the roleGroupCategoryContacts list
                    ArrayList<List<String>> roleGroupCategoryContactsArray = new ArrayList<>();
                    for (int i = 0; i < roleGroupCategoryContacts.size(); i++) {
                        if (roleGroupCategoryContacts.get(i) != null) {
                            roleGroupCategoryContactsArray.add(roleGroupCategoryContacts.get(i));
                        }
                    }

                    roleGroupCategoryContacts = roleGroupCategoryContactsArray;

                    // Each id list becomes a list of contacts, skipping ids with no contact,
                    // sorted by title ignoring case.
                    final ArrayList<ArrayList<RingEntryContact>> roleRingEntryContacts = new ArrayList<ArrayList<RingEntryContact>>();
                    for (int i = 0; i < roleGroupCategoryContacts.size(); i++) {
                        ArrayList<RingEntryContact> entryContacts = new ArrayList<RingEntryContact>();
                        for (int j = 0; j < roleGroupCategoryContacts.get(i).size(); j++) {
                            RingEntryContact recFound = _ringEntryContactsMap.get(Integer.valueOf(roleGroupCategoryContacts.get(i).get(j)));
                            if (recFound != null) {
                                entryContacts.add(recFound);
                            }
                        }

                        Collections.sort(entryContacts, new Comparator<RingEntryContact>() {
                            @Override
                            public int compare(RingEntryContact entry1, RingEntryContact entry2) {
                                return entry1.title().compareToIgnoreCase(entry2.title());
                            }
                        });

                        roleRingEntryContacts.add(entryContacts);
                    }

                    //add to group none the other contacts
                    if (roleOthersCategoryContacts != null && roleOthersCategoryContacts.size() > 0) {
                        _groupCategoriesArrayList.add(RoleType.none.getGroupDisplayName());
                        Collections.sort(roleOthersCategoryContacts, new Comparator<RingEntryContact>() {
                            @Override
                            public int compare(RingEntryContact entry1, RingEntryContact entry2) {
                                return entry1.title().compareToIgnoreCase(entry2.title());
                            }
                        });

                        roleRingEntryContacts.add(roleOthersCategoryContacts);
                    }

                    // Every name, the appended catch-all one included, is mapped through
                    // RoleType.getRoleGroupName for display.
                    ArrayList<String> roleCategoriesArray = new ArrayList<String>();
                    for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
                        roleCategoriesArray.add(RoleType.getRoleGroupName(_groupCategoriesArrayList
                                .get(i)));
                    }

                    _groupCategoriesArrayList = roleCategoriesArray;

                    if (_adapter != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setAdapterData(_groupCategoriesArrayList, roleRingEntryContacts);
                                _adapter.notifyDataSetChanged();
                                // Role groups open collapsed, unlike All.
                                for (int i = 0; i < _adapter.getGroupCount(); i++) {
                                    _expandableListView.collapseGroup(i);
                                }

                            }
                        });
                    }

                }
                break;

                case Company:
                case Department:
                case Team:
                case Class:
                case Room:
                // Each of these categories is grouped by its own sub group names from
                // _groupByCategoriesValues.
                case Group: {
                    final ArrayList<List<String>> groupCategoryContacts = new ArrayList<List<String>>();
                    Set<String> groupCategories = null;

                    if (_groupByCategoriesList != null) {
                        //Sub group (Team Name/Department/Room) -> contact ids
                        Map<String, List<String>> groupCategoryMap = _groupByCategoriesValues.get(_groupByCategoriesList.get(itemPosition));
                        groupCategories = groupCategoryMap.keySet();

                        _groupCategoriesArrayList.clear();
                        _groupCategoriesArrayList.addAll(groupCategories);

                        //IF not by role - sort the group ids
                        if (_groupByCategoriesList.get(itemPosition) != Category.Role) {
                            // Sorting alphabetically ignoring case puts an empty name first; the
                            // loop below then moves it to the end. Example: [B, none, a, ""] sorts
                            // to ["", a, B, none] and ends as [a, B, none, ""].
                            Collections.sort(_groupCategoriesArrayList, new Comparator<String>() {
                                @Override
                                public int compare(String entry1, String entry2) {
                                    return entry1.compareToIgnoreCase(entry2);
                                }
                            });

                            for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
                                //if is ""
                                if (_groupCategoriesArrayList.get(i).equals("")) {
                                    //remove it from its spot in the array
                                    String removedObject = _groupCategoriesArrayList.remove(i);
                                    //add to the last index in the array
                                    _groupCategoriesArrayList.add(removedObject);
                                    // Map keys are unique, so at most one empty name exists, and
                                    // stopping here avoids meeting the moved name again at the
                                    // end.
                                    break;
                                }
                            }
                        } else {
                            Collections.sort(_groupCategoriesArrayList, new Comparator<String>() {

                                @Override
                                public int compare(String entry1, String entry2) {
                                    int e1 = RoleType.getRoleId(entry1);
                                    int e2 = RoleType.getRoleId(entry2);
                                    return e1 < e2 ? -1 : e1 == e2 ? 0 : 1;
                                }
                            });
                        }

                        // Id lists are added in the final name order, so name i and list i match.
                        for (int j = 0; j < _groupCategoriesArrayList.size(); j++) {
                            groupCategoryContacts.add(groupCategoryMap.get(_groupCategoriesArrayList.get(j)));
                        }
                    }

                    //groupCategoryContacts now holds the contact ids of each sub group.
                    //Now we need to convert it to list of:
                    //Group(id,Title), contacts{ title } 
                    final ArrayList<ArrayList<RingEntryContact>> ringEntryContacts = new ArrayList<ArrayList<RingEntryContact>>();
                    //add contacts without category
                    ArrayList<RingEntryContact> noneCategoryContacts = new ArrayList<RingEntryContact>();

                    //go over all the lists before adding the last one
                    for (int i = 0; i < groupCategoryContacts.size(); i++) {

                        ArrayList<RingEntryContact> entryContacts = new ArrayList<>();

                        //if we are in the none group
                        if (_groupCategoriesArrayList.get(i).equals(RoleType.none.name())) {
                            for (int j = 0; j < groupCategoryContacts.get(i).size(); j++) {
                                // Integer.valueOf throws on a non-numeric id, which ends the
                                // method in the outer catch.
                                RingEntryContact recFound = _ringEntryContactsMap.get(Integer.valueOf(groupCategoryContacts.get(i).get(j)));
                                if (recFound != null) {
                                    noneCategoryContacts.add(recFound);
                                }
                            }
                        } else {
                            //if we are in any other group
                            for (int j = 0; j < groupCategoryContacts.get(i).size(); j++) {
                                RingEntryContact recFound = _ringEntryContactsMap.get(Integer.valueOf(groupCategoryContacts.get(i).get(j)));
                                if (recFound != null) {
                                    entryContacts.add(recFound);
                                }
                            }


                            // The empty-named group takes in the contacts gathered from a none
                            // group. Because it sorts last, all of them are already in
                            // noneCategoryContacts at this point.
                            if (_groupCategoriesArrayList.get(i).equals("")) {
                                entryContacts.addAll(noneCategoryContacts);
                            }

                            //sort the entires
                            Collections.sort(entryContacts, new Comparator<RingEntryContact>() {
                                @Override
                                public int compare(RingEntryContact entry1, RingEntryContact entry2) {
                                    return entry1.title().compareToIgnoreCase(entry2.title());
                                }
                            });

                            // Each name other than none adds exactly one list, so up to here the
                            // lists match the names with none left out.
                            ringEntryContacts.add(entryContacts);
                        }

                        //if it is the last group, none included, add the contacts without category
                        if (groupCategoryContacts.size() - 1 == i) {
                            if (!_groupCategoriesArrayList.get(i).equals("") && noneCategoryContacts.size() > 0) {

                                Collections.sort(noneCategoryContacts, new Comparator<RingEntryContact>() {
                                    @Override
                                    public int compare(RingEntryContact entry1, RingEntryContact entry2) {
                                        return entry1.title().compareToIgnoreCase(entry2.title());
                                    }
                                });

                                ringEntryContacts.add(noneCategoryContacts);
                            }
                        }
                    }

                    if (_groupByCategoriesList.get(itemPosition) == Category.Role) {

                        if (_groupCategoriesArrayList.contains(RoleType.none.name())) {
                            for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
                                if (_groupCategoriesArrayList.get(i).equals(RoleType.none.name())) {
                                    _groupCategoriesArrayList.remove(i);
                                    break;
                                }
                            }
                        }

                        final ArrayList<String> roleCategories = new ArrayList<String>();
                        for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
                            roleCategories.add(RoleType.getRoleGroupName(_groupCategoriesArrayList.get(i)));

                        }
                        _groupCategoriesArrayList = roleCategories;

                    } else {
                        // The empty name sorts last here, and renaming it gives the catch-all
                        // group the title Other.
                        for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
                            //replace "" with OTHER
                            if (_groupCategoriesArrayList.get(i).equals("")) {
                                _groupCategoriesArrayList.remove(i);
                                _groupCategoriesArrayList.add(i, (OTHER));
                            }
                        }
                        // The none group has no list of its own: its contacts joined Other, or
                        // follow the last group as an Other group of their own.
                        _groupCategoriesArrayList.remove(RoleType.none.name());
                        // Lists outnumber names only when the held none contacts were appended as
                        // their own list, which is then titled Other. Example: names [x] after
                        // none is removed, with 2 lists, become [x, Other].
                        if (ringEntryContacts.size() > _groupCategoriesArrayList.size()) {
                            _groupCategoriesArrayList.add(OTHER);
                        }
                    }

                    if (_adapter != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.setAdapterData(_groupCategoriesArrayList, ringEntryContacts);
                                _adapter.notifyDataSetChanged();

                                // Sub group tabs also open with every group collapsed.
                                for (int i = 0; i < _adapter.getGroupCount(); i++) {
                                    _expandableListView.collapseGroup(i);
                                }
                            }
                        });
                    }

                }
            }
        } catch (Exception e) {
            // Any failure above, such as a non-numeric id, is only logged.
            Logger.d("DEBUG", "Error");
        }

        return true;
    }

    /**
     * Inflates the menu and wires the Done item, whose action view shows _doneButtonLabel.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        for (int i = 0; i < menu.size(); ++i) {

            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.menu_next_item) {
                View menuDoneItemView = item.getActionView();
                TextView doneButton = (TextView) menuDoneItemView.findViewById(R.id.done_button_label);
                doneButton.setText(_doneButtonLabel);

                // The click is set on the item's action view, so Done is handled here rather than
                // in onOptionsItemSelected.
                menuDoneItemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        _selectedContacts = _adapter.getSelectedContacts();

                        // A null or empty selection shows an error and keeps the screen open; only
                        // a non-empty one sets _pressedNext before leaving.
                        if (_selectedContacts != null && _selectedContacts.length != 0) {
                            _pressedNext = true;
                            whenDone();

                        } else {
                            showErrorMessage(getString(R.string.please_select_some_contacts));
                        }
                    }
                });
            }
        }

        return true;
    }

    /**
     * With a customizer, it receives the activity, the service, the ring id and the selection and
     * decides what follows. Otherwise the ids and the ring id go back as an OK result and the
     * screen closes.
     */
    private void whenDone() {
        if (_customizer != null) {
            _customizer.whenDone(this, getWelnonexService(), _ringId, _selectedContacts);
        } else {
            Intent data = new Intent();
            data.putExtra("contact_selector_selected_contacts_key", _selectedContacts);
            data.putExtra("ring_id_extra_key", _ringId);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Any finish without a successful Done, such as back or cancelling the loading dialog, reports
     * RESULT_CANCELED; after Done, the result set in whenDone is kept.
     */
    @Override
    public void finish() {
        if (!_pressedNext) {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(R.style.WelnonexTheme);
        super.onCreate(savedInstanceState);
        // Service calls wait for onServiceReady, which sends the contacts request.
        connectToService();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString("contact_selector_prompt_key");
            if (title != null) {
                setTitle(title);
            }

            String buttonLabel = bundle.getString("contact_selector_button_key");
            if (buttonLabel != null) {
                setDoneButtonLabel(buttonLabel);
            }

            // getInt gives 0 when the key is absent.
            _ringId = bundle.getInt("ring_id_extra_key");
            _ring = RingsManager.getInstance().getRing(_ringId);
            // Both extras are optional: a null checker goes to the adapter as is, and a null
            // customizer makes Done return a result.
            _selectableChecker = (ContactSelectableChecker) bundle.getSerializable("selectable_checker");
            _customizer = (RingContactsSelectorCustomizer) bundle.getSerializable("selector_customizer");
        }

        //init ActionBar
        setActionBarBackground();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The title is applied only here, so setTitle has to run before this line.
        getSupportActionBar().setTitle(_title);

        setContentView(R.layout.group_message_contacts_layout);

        _groupByTabControl = (TabControl) findViewById(R.id.group_by_tabs);
        // The All tab shows a single group with this name.
        _allContactsGroupList.add(Category.All.name());
        _selectedAllCheckBox = (CheckBox) findViewById(R.id.group_message_select_all_check_box);
        _groupMessageSelectAllContainer = (LinearLayout) findViewById(R.id.group_message_select_all_container);
        _expandableListView = (ExpandableListView) findViewById(R.id.group_message_contacts_expandable_list_view);

        // No default indicator is drawn; group rows carry their own arrow image, set by
        // refreshPagingExpandableListViewGroupIndicator.
        _expandableListView.setGroupIndicator(null);
        _sp = new SharedPreffsManager(this);

        ListViewUtils.setEmptyView(_expandableListView, getString(R.string.no_contacts));
        _adapter = new RingContactsSelectorAdapter(getApplicationContext(), _selectableChecker);
        _bottomLayoutView = findViewById(R.id.group_message_include);
        _emailToLayout = (LinearLayout) _bottomLayoutView.findViewById(R.id.email_to_layout);
        // The email field of the shared bottom layout is hidden on this screen.
        _emailToLayout.setVisibility(View.GONE);

        // The selection count container is stretched across the row and aligned right.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        View number_of_selected_contacts_container = _bottomLayoutView.findViewById(R.id.number_of_selected_contacts_container);
        number_of_selected_contacts_container.setLayoutParams(layoutParams);

        _selectText = (TextView) _bottomLayoutView.findViewById(R.id.select);
        _selectedContactsText = (TextView) _bottomLayoutView.findViewById(R.id.contacts);

        // Keeps the bottom texts and the select-all check box in step with the adapter's
        // selection.
        _adapter.setOnSelectedContactsCountChangeListener(new IOnSelectedContactsCountChangeListener() {

            @Override
            public void onChange(int count, int totalCount) {
                // Example: 3 of 3 selected shows the formatted count and offers select none, while
                // 3 of 5 offers select all.
                if (count == 0) {
                    _selectText.setText(getResources().getString(R.string.select_all));
                    _selectedContactsText.setText(R.string.no_contacts_selected);
                } else if (count == 1) {
                    _selectText.setText(getResources().getString(R.string.select_all));
                    _selectedContactsText.setText(R.string.selected_contacts_count_one);
                } else {
                    _selectedContactsText.setText(String.format(getResources().getString(R.string.contacts_selected), count));
                    if (count == totalCount) {
                        _selectText.setText(getResources().getString(R.string.select_none));
                    } else {
                        _selectText.setText(getResources().getString(R.string.select_all));
                    }
                }
            }


            @Override
            public void SelectedAll(boolean enabled) {
                // Both select-all callbacks only mirror the state into the check box; the row's
                // click listener is not triggered by setChecked.
                if (_selectedAllCheckBox != null) {
                    _selectedAllCheckBox.setChecked(enabled);
                }
            }


            @Override
            public void SelectedAllGroup(boolean enabled) {
                if (_selectedAllCheckBox != null) {
                    _selectedAllCheckBox.setChecked(enabled);

                }
            }


            @Override
            public void setTextSelect(String text) {
                _selectText.setText(text);
            }

        });


        if (_expandableListView != null) {
            _expandableListView.setAdapter(_adapter);
        }

        // Cancelling the loading dialog finishes the screen, which reports a cancelled result. The
        // dialog is dismissed when contacts load or fail, or in onDestroy.
        _progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait), true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (_progressDialog != null) {
                    finish();
                }
            }
        });
        // Touches outside the dialog do not cancel it; only the back key does.
        _progressDialog.setCanceledOnTouchOutside(false);

        _expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                // Expanding a group collapses every other index in _groupCategoriesArrayList, so
                // only the chosen group among those stays open.
                for (int i = 0; i < _groupCategoriesArrayList.size(); i++) {
                    if (i != groupPosition) {
                        _expandableListView.collapseGroup(i);
                    }
                }

                Logger.d("Text", "expandableListView");
            }
        });

        try {
            // The listener is bound to _ringId; if construction throws, it stays null and the
            // failure is only logged.
            _ringContactsListener = new RingContactsListener(_ringId);
        } catch (Exception e) {
            Logger.d("DEBUG", "Error creating RingInfoListener");
        }

        // Tapping anywhere in the row flips the check box and passes its new state to the
        // adapter's select-all.
        _groupMessageSelectAllContainer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                _selectedAllCheckBox.toggle();
                _adapter.setSelectAllValue(_selectedAllCheckBox.isChecked());
            }
        });

    }

    @Override
    protected void onServiceReady() {
        //request the ring's contacts; they arrive through _ringContactsListener
        this.getWelnonexService().getRingGroupMessageProperties(String.valueOf(_ringId), _ringContactsListener);

        super.onServiceReady();
    }

    @Override
    protected void beforeServiceDetached() {
        super.beforeServiceDetached();
    }

    /**
     * First step of the category chain: it stores the category map and only then asks for the
     * category list, so _groupByCategoriesValues is set before any tab can call onGroupByChanged.
     */
    protected void rungetCategoriesMapForRing(final int ringId) {

        this.getWelnonexService().getCategoriesMapForRing(ringId, new ICategoryListener() {
            @Override
            public void onReceivedCategoriesList(List<Category> categories) {
            }

            @Override
            public void onReceivedCategories(Map<Category, Map<String, List<String>>> categories) {
                //save a map of the groups and sub groups by each group by
                _groupByCategoriesValues = categories;

                runGetRingCategories(ringId);
            }

        });
    }

    /**
     * Second step of the chain: the received category list becomes the tabs.
     */
    protected void runGetRingCategories(final int ringId) {

        this.getWelnonexService().getRingCategories(ringId, new ICategoryListener() {
            @Override
            public void onReceivedCategoriesList(final List<Category> categories) {
                final String groupBy = getString(R.string.group_by);

                // With no categories, no tabs are built, and the All view shown by the listener
                // stays.
                if (categories != null && categories.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Save a list of all the categories we can grouping by
                            _groupByCategoriesList = categories;

                            final ArrayList<String> categoriesArrayList = new ArrayList<String>();
                            for (Category category : categories) {
                                // Tab labels are the group_by string followed by the category; All
                                // keeps its plain name.
                                categoriesArrayList.add(groupBy + " " + category.toString());
                            }

                            //add All as the first item
                            _groupByCategoriesList.add(0, Category.All);
                            categoriesArrayList.add(0, Category.All.toString());

                            _groupByTabControl.createTabs(categoriesArrayList.toArray(new String[categoriesArrayList.size()]));
                            // Tab 0 is selected before the listener is attached;
                            // setSavedCategoryAndGroup then applies any saved category on its own.
                            _groupByTabControl.setSelectedTab(0);
                            _groupByTabControl.setOnTabSelectedListener(new TabControl.OnTabSelectedListener() {
                                @Override
                                public void onTabSelected(int position) {
                                    onGroupByChanged(position);
                                }
                            });

                            setSavedCategoryAndGroup();
                        }
                    });
                }
            }

            @Override
            public void onReceivedCategories(Map<Category, Map<String, List<String>>> categories) {
                getWelnonexService().getCategoriesMapForRing(ringId, null);
            }
        });

    }

    /**
     * Sets the arrow image of one group's row to groupIndicatorId, if that row is on screen.
     * Example: a group at flat position 12, with first visible position 10, is child 2 of the list
     * view.
     */
    public void refreshPagingExpandableListViewGroupIndicator(int groupPosition, int groupIndicatorId) {
        // The group's row as the list shows it; a group scrolled out of sight has none.
        View convertView = _expandableListView.getChildAt(_expandableListView.getFlatListPosition(
                ExpandableListView.getPackedPositionForGroup(groupPosition)) - _expandableListView.getFirstVisiblePosition());
        if (convertView != null) {
            ImageView arrowImageView = (ImageView) convertView.findViewById(R.id.group_message_group_arrow_image_view);
            if (arrowImageView != null) {
                arrowImageView.setBackgroundResource(groupIndicatorId);
            }
        }
    }

    /**
     * Receives the ring's contacts and fills the lists shown by the selector.
     */
    public class RingContactsListener extends RingContactsUpdateListener {

        public RingContactsListener(int ringIdToListenTo) {
            super(ringIdToListenTo);
        }

        @Override
        public void onRingContactsChanged(RingContacts ringContacts) {
            try {
                // The categories request goes out before the contacts are stored; onGroupByChanged
                // reads whatever _ringEntryContactsMap holds when a tab is picked.
                rungetCategoriesMapForRing(_ring.getId());

                // getEntries() is checked on every pass, and null entries and null contacts are
                // skipped.
                for (int i = 0; ringContacts.getEntries() != null && i < ringContacts.getEntries().length; i++) {
                    RingEntry ringEntry = ringContacts.getEntries()[i];
                    if (ringEntry != null) {
                        RingEntryContact[] ringEntryContact = ringEntry.contacts;
                        if (ringEntryContact != null) {
                            for (int j = 0; j < ringEntryContact.length; j++) {
                                if (ringEntryContact[j] != null) {
                                    // The map is not cleared first, so contacts from earlier
                                    // updates remain and a repeated id keeps the newest object.
                                    _ringEntryContactsMap.put(ringEntryContact[j].id, ringEntryContact[j]);
                                }
                            }
                        }
                    }
                }

                Collection<RingEntryContact> allRecs = _ringEntryContactsMap.values();
                if (allRecs != null && allRecs.size() > 0) {
                    _ringEntriesContacts = allRecs.toArray(new RingEntryContact[allRecs.size()]);
                }

                try {

                    //sorting Ring Entries
                    Arrays.sort(_ringEntriesContacts, new Comparator<RingEntryContact>() {
                        @Override
                        public int compare(RingEntryContact entry1, RingEntryContact entry2) {
                            return entry1.title().compareToIgnoreCase(entry2.title());
                        }
                    });
                } catch (Exception e) {
                    Logger.d("DEBUG", "Error sorting ring entires array");
                }

                _allContactsList.clear();
                // A new ArrayList copies the contacts, so the adapter's list does not share
                // storage with the array.
                _allContactsList.add(new ArrayList<RingEntryContact>(Arrays.asList(_ringEntriesContacts)));

                if (_adapter != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //default option is All
                            _adapter.setAdapterData(_allContactsGroupList, _allContactsList);
                            _adapter.notifyDataSetChanged();
                            for (int i = 0; i < _adapter.getGroupCount(); i++) {
                                _expandableListView.expandGroup(i);
                            }
                        }
                    });
                }

                // The loading dialog is dismissed on the UI thread after the data has been posted.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (_progressDialog != null && _progressDialog.isShowing()) {
                            _progressDialog.dismiss();
                        }
                        return;
                    }
                });

            } catch (Exception e) {
                // On failure the dialog is still dismissed, so the screen is not left behind it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (_progressDialog != null && _progressDialog.isShowing()) {
                            _progressDialog.dismiss();
                        }
                    }
                });
                Logger.e("Text", e, "Alex: Exception: RingInfoListener: onDataObjectReady");
            }

        }
    }

    @Override
    protected void onDestroy() {

        // Dismissing here keeps the dialog from outliving the activity's window.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Restores this ring's saved grouping. It finds the saved category name in
     * _groupByCategoriesList, applies that category and selects its tab, and for categories other
     * than All expands the saved group if its name is shown. Nothing happens when no name is saved
     * or none matches.
     */
    private void setSavedCategoryAndGroup() {
        final String lastCategoryName = _sp.getLastGroupingCategoryName(_ringId);

        // find the index
        int categoryPosition = -1;
        Category lastCategory = null;
        if (lastCategoryName != null && _groupByCategoriesList != null) {
            int idx = 0;

            // Matches on the enum name; idx counts from 0 over a list that starts with All, so it
            // equals the tab position.
            for (Category category : _groupByCategoriesList) {
                if (category.name().equals(lastCategoryName)) {
                    categoryPosition = idx;
                    lastCategory = category;
                    break;
                }
                idx++;
            }
        }

        if (categoryPosition != -1) {
            final int position = categoryPosition;
            final Category category = lastCategory;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This runs on the UI thread, so the adapter update inside onGroupByChanged
                    // happens at once and its collapse comes before the expand below.
                    onGroupByChanged(position);
                    _groupByTabControl.setSelectedTab(position);

                    if (category != Category.All) {
                        String lastGroupName = _sp.getLastGroupingGroupName(_ringId, category);

                        // find the index
                        int groupIdx = _groupCategoriesArrayList.indexOf(lastGroupName);

                        if (groupIdx != -1) {
                            _expandableListView.expandGroup(groupIdx);
                        }
                    }
                }
            });
        }
    }
}
