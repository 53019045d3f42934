/*
 * Backs an expandable list where contacts sit under group headers and can be checked one at a
 * time, a whole group at a time, or all at once. setAdapterData takes the group names and a
 * parallel list of child lists. It registers each selectable contact in a contact-to-checked map
 * and derives a checked flag for each group. Rows read these maps when drawn. Their click handlers
 * flip entries, adjust a running selected count, report it to the registered listener and redraw
 * through notifyDataSetChanged. setAdapterData must run before any row is drawn or clicked, and
 * the listener must be set before the user can click, because most calls to it have no null check.
 */
package com.welnonex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonex.WelnonexApplication;
import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.service.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RingContactsSelectorAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "ring_contacts_selector";
    private Context _context;
    /**
     * Entry i names the group whose children are entry i of _ringEntryItemChildren; the list
     * view's group positions index both lists.
     */
    private ArrayList<String> _groupsArrayList;
    private ArrayList<ArrayList<RingEntryContact>> _ringEntryItemChildren;
    /**
     * Holds only contacts that were selectable when setAdapterData got them. A lookup for any other
     * contact returns null, and the code treats null as "no check box".
     */
    private HashMap<RingEntryContact, Boolean> _contactIdCheckBoxSelected;
    /**
     * Running count of checked contacts, changed by the click handlers and setSelectAllValue
     * rather than recounted from the map; setAdapterData does not reset it.
     */
    private int _selectedContactsCount = 0;
    /**
     * Number of keys ever added to the check map, i.e. selectable contacts seen so far; the
     * handlers compare the selected count with it to pick the select all or select none state.
     */
    private int _countOfCheckBox = 0;
    /**
     * Read only as the fallback of getTotalSelectedContactsCount, and nothing in this class
     * changes it from 0.
     */
    private int _countChildGroup = 0 ;
    /**
     * Reported through SelectedAll. The child click handlers set it together with _isSelectedAll,
     * but setSelectAllValue changes only _isSelectedAll.
     */
    private boolean _selectedAll ;

    /**
     * Also decides how getChildView applies a row's check state and whether a group click calls
     * SelectedAllGroup.
     */
    private boolean _isSelectedAll ;


    private IOnSelectedContactsCountChangeListener _onSelectedContactsCountChangeListener = null;

    private ContactSelectableChecker _selectableChecker = null;

    /**
     * Checked flag per group, keyed by group name and rebuilt by each setAdapterData. Groups with
     * no selectable child get no entry, and two groups with the same name share one flag.
     */
    private HashMap<String,Boolean> groupCheckBoxSelected;

    public RingContactsSelectorAdapter(Context context, ContactSelectableChecker selectableChecker) {
        _context = context;
        _selectableChecker = selectableChecker;
        // The map stays null until setAdapterData gets a non-empty child list; several methods
        // treat null as no data yet and return early.
        _contactIdCheckBoxSelected = null;
    }


    /**
     * The adapter keeps the caller's list references. A null or empty child list stops after
     * storing them, leaving any earlier maps as they were.
     */
    public void setAdapterData(ArrayList<String> groupsArrayList, ArrayList<ArrayList<RingEntryContact>> ringEntryItemChildren) {
        _groupsArrayList = groupsArrayList;
        _ringEntryItemChildren = ringEntryItemChildren;
        if(null!=ringEntryItemChildren && ringEntryItemChildren.size() > 0) {
            Logger.d(TAG, "Initializating Adapter");

			/*
             * Every selectable contact not seen before starts unchecked; known ones keep their state
			 */
            if (_contactIdCheckBoxSelected == null) {
                _contactIdCheckBoxSelected = new HashMap<RingEntryContact, Boolean>();
            }
            // Keys are never removed, so a contact missing from a later list stays in the map, in
            // _countOfCheckBox and in the selected results. Matching depends on RingEntryContact's
            // equals and hashCode.
            for (int i = 0; i < ringEntryItemChildren.size(); i++) {
                for (int j = 0; j < ringEntryItemChildren.get(i).size(); j++) {

                    boolean isSelectable = selectableContact(ringEntryItemChildren.get(i).get(j));
                    if(isSelectable && !_contactIdCheckBoxSelected.containsKey(ringEntryItemChildren.get(i).get(j))){
                        _contactIdCheckBoxSelected.put(ringEntryItemChildren.get(i).get(j), false);
                        _countOfCheckBox++;
                    }
                }
            }

            // Flag rule: walk the children in order, skip those without a key, write true for each
            // checked one and stop with false at the first unchecked one. Example: checked,
            // unselectable, unchecked gives false; checked, checked gives true. A group whose
            // index has no name throws IndexOutOfBounds, which is caught and logged per child.
            groupCheckBoxSelected =  new HashMap<String, Boolean>();
            for (int i = 0; i < _ringEntryItemChildren.size(); i++) {
                for (int j = 0; j < _ringEntryItemChildren.get(i).size(); j++) {
                    try {
                        Boolean checkBoxSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(i).get(j));
                        if (checkBoxSelected != null) {
                            if (!checkBoxSelected) {
                                groupCheckBoxSelected.put(_groupsArrayList.get(i), false);
                                break;
                            } else {
                                groupCheckBoxSelected.put(_groupsArrayList.get(i), true);
                            }
                        }
                    } catch (Exception e) {
                        Logger.d("DEBUG", "Failed on set check boxes selection");
                    }
                }
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public boolean areAllItemsEnabled(){
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return _ringEntryItemChildren.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position within the group, so children of different groups share ids.
        return childPosition;
    }

    /**
     * Builds one contact row (icon, title, subtitle, check box, letter header, separator) and
     * attaches handlers that toggle this contact's entry in the shared map.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             final boolean isLastChild, View convertView, final ViewGroup parent) {

        String contactTitleAbove = null;
        String contactTitleBelow = null;


        final RingEntryContact ringEntryContact = (RingEntryContact) getChild(groupPosition, childPosition);
        final String contactTitleCurrent = ringEntryContact.title();


        // The neighbours' titles decide the letter header above this row and the separator below
        // it.
        if(childPosition > 0){
            RingEntryContact ringContactAbove = _ringEntryItemChildren.get(groupPosition).get(childPosition - 1);
            contactTitleAbove = ringContactAbove.title();
        }

        if (childPosition < getChildrenCount(groupPosition) - 1) {
            RingEntryContact ringContactBelow = _ringEntryItemChildren.get(groupPosition).get(childPosition + 1);
            contactTitleBelow = ringContactBelow.title();
        }


        // A recycled row comes back with the previous contact's state, so every view set below is
        // set on both branches of each condition.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.group_message_ring_contacts_item,null);
        }
        final View view = convertView;
        View seperatorView = view.findViewById(R.id.list_item_seperator);
        TextView contactTitle = (TextView) view.findViewById(R.id.group_message_contact_title);
        TextView contactSubTitle = (TextView) view.findViewById(R.id.group_message_contact_sub_title);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.group_message_contact_check_box);

        LinearLayout groupNameView = (LinearLayout) view.findViewById(R.id.group_name_layout);
        TextView groupNameLabel = (TextView) view.findViewById(R.id.group_name_text_view);

        final ImageView hasRingOrWelnonexImage = (ImageView) convertView
                .findViewById(R.id.has_ring_or_welnonex_image);


        // The state is read from the map, not from the CheckBox. Unboxing the entry needs the
        // contact to have a key, and any failure is only logged.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean isChecked = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition));
                    ArrayList<RingEntryContact> children = _ringEntryItemChildren.get(groupPosition);
                    RingEntryContact child = children.get(childPosition);
                    isChecked = !isChecked;
                    _contactIdCheckBoxSelected.put(child, isChecked);
                    if(isChecked){
                        _selectedContactsCount++;
                    }else{
                        _selectedContactsCount--;
                    }
                    if(_onSelectedContactsCountChangeListener != null)
                        _onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);
                    // Example with 5 selectable contacts: 4 checked gives the select_all text and
                    // false flags; 5 checked gives select_none and true.
                    if(_selectedContactsCount<_countOfCheckBox){
                    _onSelectedContactsCountChangeListener.setTextSelect(view.getResources().getString(R.string.select_all));
                    _selectedAll = false ;
                    _isSelectedAll = false ;
                    }else{
                        _onSelectedContactsCountChangeListener.setTextSelect(view.getResources().getString(R.string.select_none));
                        _selectedAll = true ;
                        _isSelectedAll = true ;


                    }
                    _onSelectedContactsCountChangeListener.SelectedAll(_selectedAll);
                    // Recomputes this group's flag from the map and redraws; that method does not
                    // read the value argument.
                    setSelectValuesByChild(groupPosition, childPosition, isChecked);
                } catch (Exception e) {
                    Logger.e(TAG,e ,"Failed on check box press  on position - Group : " + groupPosition + " child : " + childPosition);
                }
            }
        });

        // The current user's own entry gets the "you" icon ahead of any ring/welnonex icon. A
        // contact with ring but without welnonex shows no icon.
        if(ringEntryContact.userId == WelnonexApplication.getAppUserId()){
            hasRingOrWelnonexImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.ring_contacts_you));
            hasRingOrWelnonexImage.setVisibility(View.VISIBLE);
        }else{
            if(!ringEntryContact.hasRing() && ringEntryContact.hasWelnonex()){
                hasRingOrWelnonexImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.ring_contacts_has_welnonex));
                hasRingOrWelnonexImage.setVisibility(View.VISIBLE);
            }else if(ringEntryContact.hasWelnonex() && ringEntryContact.hasRing()){
                hasRingOrWelnonexImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.ring_contacts_has_ring));
                hasRingOrWelnonexImage.setVisibility(View.VISIBLE);
            }else{
                hasRingOrWelnonexImage.setVisibility(View.GONE);
            }
        }

        contactTitle.setText(ringEntryContact.title());
        String contactSubTitleStringValue = ringEntryContact.subTitle();
        contactSubTitle.setText(contactSubTitleStringValue);
        // An empty but non-null subtitle still keeps the view visible.
        if(contactSubTitleStringValue != null){
            contactSubTitle.setVisibility(View.VISIBLE);
        }else{
            contactSubTitle.setVisibility(View.GONE);
        }

        // Asked again on each draw, while only contacts registered as keys by setAdapterData carry
        // a check state.
        boolean isSelectable = selectableContact(ringEntryContact);
        if(isSelectable){
            if(checkBox.getVisibility() != View.VISIBLE){
                checkBox.setVisibility(View.VISIBLE);
            }
            if (_contactIdCheckBoxSelected != null) {
                // While the all-selected flag is set but the count is below the total, the entry
                // is written back unchanged and applied, which unboxes it. On the other path a
                // contact without an entry leaves the CheckBox as the recycled view had it.
                if (_isSelectedAll && _selectedContactsCount < _countOfCheckBox) {
                    _contactIdCheckBoxSelected.put(_ringEntryItemChildren.get(groupPosition).get(childPosition),_contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition)));
                    checkBox.setChecked(_contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition)));
                } else {
                    try {
                        Boolean checkBoxSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition));
                        if (checkBoxSelected != null) {
                            checkBox.setChecked(checkBoxSelected);
                        }
                    } catch (Exception e) {
                        Logger.d("DEBUG", "Failed on initialize group_message_contact_check_box ");
                    }
                }
            }
            LinearLayout listItemLayout = (LinearLayout) view.findViewById(R.id.item_layout);

            // The whole row is a second toggle for the same entry, with the same counting and
            // listener calls as the check box handler. It also sets the CheckBox itself, since the
            // tap did not land on it.
            listItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Boolean checkBoxSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition));
                        if (checkBoxSelected != null) {
                            boolean isChecked = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition));
                            isChecked = !isChecked;
                            _contactIdCheckBoxSelected.put(_ringEntryItemChildren.get(groupPosition).get(childPosition), isChecked);

                            checkBox.setChecked(_contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition)));
                            if(_contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition))){
                                _selectedContactsCount++;
                            }else{
                                _selectedContactsCount--;
                            }
                            if(_onSelectedContactsCountChangeListener != null)
                                _onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);

                            if(_selectedContactsCount<_countOfCheckBox){
                                _onSelectedContactsCountChangeListener.setTextSelect(view.getResources().getString(R.string.select_all));
                                _selectedAll = false ;
                                _isSelectedAll = false ;
                            }else{
                                _onSelectedContactsCountChangeListener.setTextSelect(view.getResources().getString(R.string.select_none));
                                _selectedAll = true ;
                                _isSelectedAll = true ;
                            }
                            _onSelectedContactsCountChangeListener.SelectedAll(_selectedAll);
                            // Passes the old state, but setSelectValuesByChild recomputes the
                            // group flag from the map regardless.
                            setSelectValuesByChild(groupPosition, childPosition, !isChecked);
                        } else {
                            Logger.d(TAG,"ERRRRRRRRRRRRRRRRRRRRRRRRRRROR - We should not be here! - line item listener where there is no check box !");
                        }
                    } catch (Exception e) {
                        Logger.d("DEBUG", "Failed on list item click ");
                    }
                }
            });
        }
        else{
            // INVISIBLE, unlike GONE, keeps the check box's space in the row layout.
            checkBox.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.item_layout).setClickable(false);
        }


        // The letter header is hidden when the previous contact starts with the same letter,
        // compared case-insensitively, and for a contact with no title. Otherwise the first child
        // shows it.
        if (contactTitleCurrent.length() == 0 || ((contactTitleAbove != null)
                && contactTitleCurrent.regionMatches(true, 0, contactTitleAbove, 0, 1))) {
            groupNameView.setVisibility(View.GONE);
        } else {
            // Example: "bob" after "Adam" shows "B". An empty title above never matches in
            // regionMatches, so the header shows.
            String initialLetter = String.valueOf(contactTitleCurrent.charAt(0));
            if (initialLetter != null)
                initialLetter = initialLetter.toUpperCase();
            groupNameView.setVisibility(View.VISIBLE);
            groupNameLabel.setText(initialLetter);
        }

        // && binds before ||, so the separator hides at the last child or when the next title
        // starts with another letter. It shows only between two titles that share a first letter,
        // e.g. "Anna" then "alex", and hides for "Anna" then "Bob".
        if (contactTitleBelow != null
                && !contactTitleCurrent.regionMatches(true, 0, contactTitleBelow, 0, 1) || isLastChild) {
            seperatorView.setVisibility(View.GONE);
        } else {
            seperatorView.setVisibility(View.VISIBLE);
        }
        return view;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        int childSize = 0;
		/*
		 * A missing group counts as empty
		 */
        try{
            childSize = _ringEntryItemChildren.get(groupPosition).size();
        }catch(Exception e){}
        return childSize;

    }

    @Override
    public Object getGroup(int groupPosition) {
        // Gives null past the end or before any data; a negative position still throws from get.
        return (_groupsArrayList!=null && groupPosition < _groupsArrayList.size())?_groupsArrayList.get(groupPosition):null;
    }

    @Override
    public int getGroupCount() {
        return (_groupsArrayList!=null)?_groupsArrayList.size():0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Inflates a fresh header on every call instead of reusing convertView, so no state carries
     * over between groups.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        final String headerTitle = (String) getGroup(groupPosition);
        // The group named after Category.All gets the empty top layout and none of the header
        // logic below.
        if(headerTitle != null && headerTitle.equals(Category.All.name())){
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return infalInflater.inflate(R.layout.group_top_empty_layout, null);
        }
        LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.group_message_group_layout, null);
        TextView groupName = (TextView) convertView.findViewById(R.id.group_message_group_name_text_view);
        ImageView groupArrow = (ImageView)convertView.findViewById(R.id.group_message_group_arrow_image_view);


        if(isExpanded)
            groupArrow.setBackgroundResource(R.drawable.contact_group_arrow_up);
        else
            groupArrow.setBackgroundResource(R.drawable.contact_group_arrow_down);


        // Only the exact name "Other" is swapped for the localized string.
        if(headerTitle.equals("Other"))
            groupName.setText(WelnonexApplication.getApplication().getResources().getString(R.string.group_other));
        else
            groupName.setText(headerTitle);


        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_message_group_check_box);
        checkBox.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View v) {
                if(_groupsArrayList == null){
                    return;
                }
                // A group without a flag (no selectable child yet) counts as unchecked.
                boolean isChecked = Boolean.TRUE.equals(groupCheckBoxSelected.get(_groupsArrayList.get(groupPosition)));
                isChecked = !isChecked;
                if(_isSelectedAll){
                    _onSelectedContactsCountChangeListener.SelectedAllGroup(isChecked);
                }

                // The count changes only for selectable children whose state will flip. Example: 3
                // selectable children, 1 checked, flag false; isChecked becomes true and the count
                // rises by 2. Reading an entry unboxes it, so every selectable child needs a key.
                for (int i = 0; i <  _ringEntryItemChildren.get(groupPosition).size(); i++) {
                    boolean isSelectable = selectableContact(_ringEntryItemChildren.get(groupPosition).get(i));
                    if(isSelectable){
                        boolean isItemSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(i));
                        if(isChecked && !isItemSelected){
                            _selectedContactsCount++;
                        }
                        else if(!isChecked && isItemSelected){
                            _selectedContactsCount--;
                        }
                    }
                    // The flags are recomputed on each pass, so only the value after the last
                    // child counts.
                    if(_selectedContactsCount<_countOfCheckBox){
                        _selectedAll = false ;
                        _isSelectedAll = false ;
                    }
                    else{
                        _selectedAll = true ;
                        _isSelectedAll = true ;
                    }

                }
                // Writes the new state into every keyed child and redraws; the group flag is then
                // stored here.
                setSelectValuesByGroup(groupPosition,isChecked);
                groupCheckBoxSelected.put(_groupsArrayList.get(groupPosition), isChecked);

                // The group handler calls onChange and SelectedAll but not setTextSelect.
                _onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);
                _onSelectedContactsCountChangeListener.SelectedAll(_selectedAll);
            }
        });

        if(headerTitle != null && headerTitle.equals(Category.All.name())){
            convertView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            groupArrow.setVisibility(View.GONE);
            convertView.setClickable(false);
            ExpandableListView listView = (ExpandableListView) parent;
            listView.expandGroup(groupPosition);
        }else{
            convertView.setVisibility(View.VISIBLE);
			/*
			 * Show the group check box only when the group has at least one selectable contact.
			 */
            for (int i = 0; i <  _ringEntryItemChildren.get(groupPosition).size(); i++) {
                boolean isSelectable = selectableContact(_ringEntryItemChildren.get(groupPosition).get(i));
                if(isSelectable){
                    checkBox.setVisibility(View.VISIBLE);
                    break;
                }else{
                    checkBox.setVisibility(View.INVISIBLE);
                }
            }
            // An empty group skips the loop above, so its check box keeps the visibility the
            // layout gives it.
            groupArrow.setVisibility(View.VISIBLE);
            try {
                Boolean groupSelected = groupCheckBoxSelected.get(_groupsArrayList.get(groupPosition));


                // With no flag, the freshly inflated box keeps its layout default.
                if (groupSelected != null){
                    checkBox.setChecked(groupSelected);
                }
            }
            catch(Exception e) {
                Logger.d("DEBUG", "Failed on setChecked ");
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports selectable to the list view; whether a row toggles is decided by
        // selectableContact in getChildView.
        return true;
    }


    /**
     * Sets every known contact and every group flag to one value, including groups with no
     * selectable child. It then sets the counter straight to 0 or the total. Only _isSelectedAll
     * follows, and SelectedAll is not called. Example: with no selectable contacts, passing false
     * gives 0 == 0, so _isSelectedAll becomes true. Nothing happens before setAdapterData has
     * built the map.
     */
    public void setSelectAllValue(boolean isChecked) {
        if (_contactIdCheckBoxSelected != null) {
            Iterator<RingEntryContact> myVeryOwnIterator = _contactIdCheckBoxSelected.keySet().iterator();
            if (_contactIdCheckBoxSelected != null) {
                while (myVeryOwnIterator.hasNext()) {
                    RingEntryContact key = myVeryOwnIterator.next();
                    // Putting an existing key replaces its value without a structural change, so
                    // the key-set iterator stays valid.
                    _contactIdCheckBoxSelected.put(key, isChecked);

                }
                for (int i = 0; i < _groupsArrayList.size(); i++) {
                    groupCheckBoxSelected.put(_groupsArrayList.get(i), isChecked);
                }
                if(!isChecked)
                    _selectedContactsCount = 0;
                else
                    _selectedContactsCount = _countOfCheckBox ;

                if(_selectedContactsCount == _countOfCheckBox){
                    _isSelectedAll = true;
                }
                else{
                    _isSelectedAll = false;
                }
                _onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);
                notifyDataSetChanged();
            }
        }


    }


    /**
     * Sets every selectable child of the group (those with a key), and redraws. It neither touches
     * the counter nor the group flag.
     */
    public void setSelectValuesByGroup(int groupIndex, boolean value){
        if (_contactIdCheckBoxSelected != null) {
            // Only keyed children change, so a contact that was not selectable when registered
            // never becomes checked.
            ArrayList<RingEntryContact> arr = _ringEntryItemChildren.get(groupIndex);
            if(null!=arr){
                for(int i=0;i<arr.size();i++){
                    if(_contactIdCheckBoxSelected.containsKey(arr.get(i))){
                        _contactIdCheckBoxSelected.put(arr.get(i), value);
                    }
                }
            }
            notifyDataSetChanged();
        }


    }


    /**
     * Recomputes the group's flag with the same walk setAdapterData uses, then redraws. The
     * childIndex and value arguments are not read.
     */
    public void setSelectValuesByChild(int groupIndex, int childIndex, boolean value){
        if (_contactIdCheckBoxSelected != null) {
            ArrayList<RingEntryContact> arr = _ringEntryItemChildren.get(groupIndex);
            if(null!=arr){

                for(int i=0;i<_ringEntryItemChildren.get(groupIndex).size();i++){
                    try {
                        Boolean checkBoxSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupIndex).get(i));
                        if(checkBoxSelected!=null){
                            if (!checkBoxSelected) {
                                groupCheckBoxSelected.put(_groupsArrayList.get(groupIndex), false);
                                break;
                            } else {
                                groupCheckBoxSelected.put(_groupsArrayList.get(groupIndex), true);
                            }
                        }
                    } catch (Exception e) {
                        Logger.d("DEBUG", "Failed on SetSelectValuesByChild");
                    }
                }
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Ids of all checked contacts in HashMap iteration order, not list order. Gives null before
     * any data and an empty array when nothing is checked. The array size comes from a count over
     * the same map, so idx stays inside it.
     */
    public int[] getSelectedContacts() {
        int[] recIds = null;

        if (_contactIdCheckBoxSelected == null) {
            return null;
        }

        recIds = new int[getTotalSelectedContactsCount()];
        Iterator<RingEntryContact> myVeryOwnIterator = _contactIdCheckBoxSelected.keySet().iterator();
        if (_contactIdCheckBoxSelected != null) {

            int idx = 0;

            while (myVeryOwnIterator.hasNext()) {
                RingEntryContact key=myVeryOwnIterator.next();
                Boolean checkBoxSelected = _contactIdCheckBoxSelected.get(key);
                if(checkBoxSelected){
                    if(key != null){
                        recIds[idx] = key.id;
                        idx++;
                    }

                }
            }
        }
        return recIds;
    }

    /**
     * Walks the map in the same order as getSelectedContacts, so index i means the same contact in
     * both while the map is unchanged. An index past the last checked contact gives the last one
     * found, and none checked gives null. Example: two checked and index 5 returns the second.
     */
    public RingEntryContact getSelectedContact(int index) {
        RingEntryContact recSelected = null;
        int idx = 0;
        if (_contactIdCheckBoxSelected == null) {
            return recSelected;
        }

        Iterator<RingEntryContact> myVeryOwnIterator = _contactIdCheckBoxSelected.keySet().iterator();
        if (_contactIdCheckBoxSelected != null) {

            while (myVeryOwnIterator.hasNext()) {
                RingEntryContact key = myVeryOwnIterator.next();
                Boolean checkBoxSelected = _contactIdCheckBoxSelected.get(key);
                if(checkBoxSelected){
                    recSelected = key;
                    if(index==idx){
                        return recSelected;
                    }
                    idx++;
                }
            }
        }
        return recSelected;
    }



    /**
     * A new listener receives no replay of the current counts.
     */
    public void setOnSelectedContactsCountChangeListener(IOnSelectedContactsCountChangeListener listener){
        _onSelectedContactsCountChangeListener =  listener;
    }

    /**
     * Counts true entries in the map directly, so it can differ from the running counter passed to
     * the listener.
     */
    public int getTotalSelectedContactsCount() {
        int contactsCount = 0;
        if (_contactIdCheckBoxSelected == null) {
            return contactsCount;
        }
        try {
            Iterator<RingEntryContact> myVeryOwnIterator = _contactIdCheckBoxSelected.keySet().iterator();

            while (myVeryOwnIterator.hasNext()) {
                RingEntryContact key = myVeryOwnIterator.next();
                Boolean checkBoxSelected = _contactIdCheckBoxSelected.get(key);
                if (checkBoxSelected) {
                    contactsCount++;
                }
            }
        }
        catch(Exception e) {
            // On failure the count falls back to _countChildGroup.
            contactsCount = _countChildGroup;
            Logger.d("DEBUG", "Failed on getTotalSelectedContactsCount");
        }
        return contactsCount;
    }

    /**
     * Grows with each selectable contact a setAdapterData call brings for the first time.
     */
    public int getTotalPossibleContactsCount(){
        return _countOfCheckBox;
    }

    /**
     * Without a checker every contact is selectable.
     */
    private boolean selectableContact(RingEntryContact rec){
        return (_selectableChecker != null) ? _selectableChecker.isSelectable(rec) : true;
    }
}
