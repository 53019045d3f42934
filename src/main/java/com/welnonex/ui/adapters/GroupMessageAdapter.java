/*
 * Backs an expandable list of named groups of contacts, where the user ticks contacts to receive
 * one group text or email. setAdapterData must run first: it stores the groups and children and
 * builds a selection map keyed by contact, plus one flag per group that is true only while every
 * tickable child of that group is ticked. Row and group click handlers flip entries in the map,
 * keep a running selected count, push the count and the select-all label to the registered
 * listener, then refresh the group flags and call notifyDataSetChanged. getSelectedContacts and
 * getSelectedContactsPropertyValues read the same map to produce the sorted selection and the
 * joined recipient string.
 */
package com.welnonex.ui.adapters;

import android.content.Context;
import android.os.Build;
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
import com.welnonex.ui.activities.group_message.GroupMessageActivity;
import com.welnonex.utils.IntentsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class GroupMessageAdapter extends BaseExpandableListAdapter  {
	/**
	 * getPropertySeparator returns this only for TEXT_MESSAGE on a device whose manufacturer name
	 * does not contain SAMSUNG.
	 */
	public static final String SEMICOLON_SEPARATOR = "; ";
	/**
	 * Separator for every other case, and always the one passed to containsProperty, so whether a
	 * row gets a checkbox does not depend on the device.
	 */
	public static final String COMMA_SEPARATOR = ", ";
	/**
	 * Matched as a substring of the lowercased Build.MANUFACTURER.
	 */
	public static final String SAMSUNG = "samsung";
	private static final String TAG = "group_message";

	/**
	 * Running count, moved by one per child click, by the group loop per group click, and set
	 * outright by setSelectAllValue; it is not recomputed from the map, unlike
	 * getTotalSelectedContactsCount.
	 */
	private int _selectedContactsCount = 0;
	/**
	 * Number of distinct keys in the selection map, fixed when the map is first built; comparing
	 * the running count against it drives the select-all state.
	 */
	private int _countOfCheckBox = 0;
	private int _countChildGroup = 0;
	private ArrayList<String> _groupsArrayList;
	private ArrayList<ArrayList<RingEntryContact>> _ringEntryItemChildren;
	private Context _context;
	/**
	 * Keyed by the contact object, so contacts that compare equal share one entry wherever they
	 * appear in the groups; null until setAdapterData receives a non-empty children list.
	 */
	private HashMap<RingEntryContact, Boolean> _contactIdCheckBoxSelected;
	/**
	 * Keyed by group name; a group with no child that has a map key gets no entry from
	 * setAdapterData or setSelectValuesByChild.
	 */
	private HashMap<String, Boolean> groupCheckBoxSelected;
	private boolean _selectedAll;
	/**
	 * Read by getChildView and the group click handler; setSelectAllValue updates this flag but
	 * not _selectedAll, which is the one handed to the listener's SelectedAll.
	 */
	private boolean _isSelectedAll;
	private IOnSelectedContactsCountChangeListener _onSelectedContactsCountChangeListener;
	private GroupMessageActivity.GroupMessageType _messageType;
	/**
	 * Passed with _messageType to containsProperty and propertyValueByType on RingEntryContact.
	 */
	private String _messageTypeIndex;
	/**
	 * The selection as the last getSelectedContacts call found it.
	 */
	ArrayList<RingEntryContact> _finallySelectedContacts;

	/**
	 * The selection map stays null here, so every selection query answers empty or null until
	 * setAdapterData builds it.
	 */
	public GroupMessageAdapter(Context context){
		super();
		_context = context;
		_contactIdCheckBoxSelected = null;
	}

	/**
	 * The selection map and _countOfCheckBox are filled only on the first call that brings
	 * children. Later calls keep the earlier selection and count, and only rebuild the group
	 * flags. A type other than TEXT_MESSAGE or EMAIL_MESSAGE keeps the previous _messageTypeIndex,
	 * which is null on a first call.
	 */
	public void setAdapterData(ArrayList<String> groups,
			ArrayList<ArrayList<RingEntryContact>> ringEntryItemChildren,
			GroupMessageActivity.GroupMessageType type,
			boolean groupBy) {

		_groupsArrayList = groups;
		_ringEntryItemChildren = ringEntryItemChildren;
		_messageType = type;
		// Switching on a null enum throws a NullPointerException, so type must be non-null.
		switch (_messageType) {
		case TEXT_MESSAGE:
			_messageTypeIndex = "21013";
			break;
		case EMAIL_MESSAGE:
			_messageTypeIndex = "20";
			break;
		default:
			break;
		}

		// With a null or empty children list nothing below runs: on a first call the map and group
		// flags stay null, and getSelectedContactsPropertyValues then returns null.
		if (ringEntryItemChildren != null && ringEntryItemChildren.size() > 0) {
			Logger.d(TAG, "Initializating Adapter");
			if (_contactIdCheckBoxSelected == null) {
				_contactIdCheckBoxSelected = new HashMap<RingEntryContact, Boolean>();
				
				//this will initalize check box data with false values
				for (int itemsLoop = 0; itemsLoop < ringEntryItemChildren.size(); itemsLoop++) {
					for (int childLoop = 0;childLoop < ringEntryItemChildren.get(itemsLoop).size(); childLoop++) {
						// Only contacts for which containsProperty holds get a key, once however many
						// groups list them. Elsewhere, a null lookup means the row has no checkbox.
						boolean hasProperty = (ringEntryItemChildren.get(itemsLoop).get(childLoop)).containsProperty(_messageTypeIndex, _messageType, COMMA_SEPARATOR);
						if(hasProperty && !_contactIdCheckBoxSelected.containsKey(ringEntryItemChildren.get(itemsLoop).get(childLoop))){
							_contactIdCheckBoxSelected.put(ringEntryItemChildren.get(itemsLoop).get(childLoop), false);
							// Counted once per distinct key; a tickable contact listed in two
							// groups adds 1, not 2.
							_countOfCheckBox++;
						}
					}
				}
			}
			// Rebuilt on every call from the kept selection map, so group flags match the current
			// grouping of children.
			groupCheckBoxSelected = new HashMap<String, Boolean>();
			// Example for a group whose children are [ticked, unticked]: the first writes true,
			// the second overwrites it with false and stops the scan; for [no key, ticked] the
			// keyless child is skipped and the flag ends true.
			for (int groupLoop = 0; groupLoop < _ringEntryItemChildren.size(); groupLoop++) {
				for (int childLoopforGroup = 0; childLoopforGroup < _ringEntryItemChildren.get(groupLoop).size(); childLoopforGroup++) {
					// An exception here, such as groups being shorter than the children list, is
					// logged and the scan goes on with the next child.
					try{
						Boolean isSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupLoop).get(childLoopforGroup));
						if (isSelected != null){
							if (isSelected == false) {
								groupCheckBoxSelected.put(_groupsArrayList.get(groupLoop), false);
								break;
							} else {
								groupCheckBoxSelected.put(_groupsArrayList.get(groupLoop), true);
							}
						}
					}catch(Exception e){
						Logger.e(TAG, e, "Failed on set check boxes selection (QZ FIXED)");
					}

				}
			}
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Throws if either position is out of range; no bounds check is made here.
		return _ringEntryItemChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final RingEntryContact ringContact = (RingEntryContact) getChild(groupPosition,
				childPosition);
		String ringContactTitle = ringContact.title();
		String aboveRingContactTitle = null;
		String nextRingContactTitle = null;

		// The neighbours' titles decide below whether this row opens a new letter section and
		// whether a separator follows it.
		if (childPosition > 0) {
			RingEntryContact aboveRingContact = _ringEntryItemChildren
					.get(groupPosition).get(childPosition - 1);
			aboveRingContactTitle = aboveRingContact.title();
		}
		if (childPosition < (getChildrenCount(groupPosition) - 1)) {
			RingEntryContact nextRingContact = _ringEntryItemChildren
					.get(groupPosition).get(childPosition + 1);
			nextRingContactTitle = nextRingContact.title();
		}


		// A recycled row is reused as is, so every widget state and both listeners are set again
		// on each bind to drop what the earlier contact left.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.group_message_ring_contacts_item, null);
		}

		final View seperatorView = convertView.findViewById(R.id.list_item_seperator);
		final TextView title = (TextView) convertView.findViewById(R.id.group_message_contact_title);
		final TextView subTitle = (TextView) convertView.findViewById(R.id.group_message_contact_sub_title);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_message_contact_check_box);
		final LinearLayout contactFirstLetter = (LinearLayout) convertView.findViewById(R.id.group_name_layout);
		final TextView contactFirstLetterText = (TextView) convertView.findViewById(R.id.group_name_text_view);
		final ImageView hasRingOrWelnonexImage = (ImageView) convertView.findViewById(R.id.has_ring_or_welnonex_image);

		// Unboxing the map value throws for a contact without a key; the catch logs it, so such a
		// click changes nothing.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					final boolean isSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren
							.get(groupPosition).get(childPosition));
					ArrayList<RingEntryContact> children = _ringEntryItemChildren.get(groupPosition);
					RingEntryContact child = children.get(childPosition);
					// Writes the flipped value before the count is adjusted, so the count always
					// follows the value just stored.
					_contactIdCheckBoxSelected.put(child, (isSelected == false) ? true : false);
					
					if(_contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition))){
						_selectedContactsCount++;
					}else{
						_selectedContactsCount--;
					}
					
					if(_onSelectedContactsCountChangeListener != null){
						_onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);
					}
					// Example with 3 tickable contacts and 2 ticked: ticking the third brings the
					// count to 3, which is not below 3, so the label becomes select none and both
					// select-all flags turn true.
					if(_selectedContactsCount < _countOfCheckBox){
						_onSelectedContactsCountChangeListener.setTextSelect(v.getResources().getString(R.string.select_all));
						_selectedAll = false;
						_isSelectedAll = false;
					}else{
						_onSelectedContactsCountChangeListener.setTextSelect(v.getResources().getString(R.string.select_none));
						_selectedAll = true;
						_isSelectedAll = true;
					}

					_onSelectedContactsCountChangeListener.SelectedAll(_selectedAll);
					// Refreshes this group's flag from the map and redraws the list.
					setSelectValuesByChild(groupPosition, childPosition, !isSelected);
				}catch(Exception e){
					Logger.e(TAG, e, "Failed on check box press  on position - Group : " + groupPosition + " child : " + childPosition );
				}
			}
		});

		// Set image
		if(ringContact.userId == WelnonexApplication.getAppUserId()){
			hasRingOrWelnonexImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.ring_contacts_you));
			hasRingOrWelnonexImage.setVisibility(View.VISIBLE);
		}else if(!ringContact.hasRing() && ringContact.hasWelnonex()){
				hasRingOrWelnonexImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.ring_contacts_has_welnonex));
				hasRingOrWelnonexImage.setVisibility(View.VISIBLE);
		}else if(ringContact.hasWelnonex() && ringContact.hasRing()){
			hasRingOrWelnonexImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.ring_contacts_has_ring));
			hasRingOrWelnonexImage.setVisibility(View.VISIBLE);
		}else{
			hasRingOrWelnonexImage.setVisibility(View.GONE);
		}

		title.setText(ringContact.title());
		String subtitleToSet = ringContact.subTitle();
		subTitle.setText(subtitleToSet);
		// A null subtitle collapses its view so the row shrinks to the title.
		if(subtitleToSet != null){
			subTitle.setVisibility(View.VISIBLE);
		}else{
			subTitle.setVisibility(View.GONE);
		}
		
		// This is the same test that decided which contacts got map keys, so for an unchanged
		// message type a visible checkbox means the contact has a key.
		boolean hasProperty = ringContact.containsProperty(_messageTypeIndex, _messageType, COMMA_SEPARATOR);
		if(hasProperty){
			if (checkBox.getVisibility() != View.VISIBLE)
				checkBox.setVisibility(View.VISIBLE);
			if(_contactIdCheckBoxSelected != null){
				// Both branches set the box from the map; only the second guards against a missing
				// key, and then it leaves the recycled box as it was.
				if(_isSelectedAll && _selectedContactsCount < _countOfCheckBox){
					_contactIdCheckBoxSelected.put(_ringEntryItemChildren.get(groupPosition).get(childPosition), _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition)));
					checkBox.setChecked(_contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition)));
				}else{
					boolean isSelected = false;
					try{
						Boolean keyExist = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition));
						if(keyExist != null){
							isSelected = keyExist.booleanValue();
							checkBox.setChecked(isSelected);
						}
					}catch(Exception e){
						Logger.e(TAG, e, "Failed on initialize group_message_contact_check_box (QZ FIXED)");
					}	
				}
			}
			LinearLayout item = (LinearLayout) convertView.findViewById(R.id.item_layout);
			// Tapping anywhere on a tickable row does what the checkbox click does, and also sets
			// the checkbox view directly because the tap did not go through it.
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						Boolean contactSelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition));
						if(contactSelected != null){
							boolean isSelected = false;
							isSelected = contactSelected.booleanValue();
							_contactIdCheckBoxSelected.put(_ringEntryItemChildren.get(groupPosition).get(childPosition), (isSelected == false) ? true : false);
							boolean isChecked = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition));
							checkBox.setChecked(isChecked); 
							if(_contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(childPosition))){
								_selectedContactsCount++;
							}else{
								_selectedContactsCount--;
							}
							if(_onSelectedContactsCountChangeListener != null){
								_onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);
							}
							
							// Same select-all rule as the checkbox handler: below _countOfCheckBox
							// shows select all, otherwise select none.
							if(_selectedContactsCount < _countOfCheckBox){
								_onSelectedContactsCountChangeListener.setTextSelect(v.getResources().getString(R.string.select_all));
								_selectedAll = false;
								_isSelectedAll = false;
							}else{
								_onSelectedContactsCountChangeListener.setTextSelect(v.getResources().getString(R.string.select_none));
								_selectedAll = true;
								_isSelectedAll = true;
							}
							_onSelectedContactsCountChangeListener.SelectedAll(_selectedAll);
							setSelectValuesByChild(groupPosition, childPosition, !isChecked);
						}else{
							Logger.d(TAG, "ERRRRRRRRRRRRRRRRRRRRRRRRRRROR - We should not be here! - line item listener where there is no check box !");
						}
					}catch(Exception e){
						Logger.e(TAG, e, "Failed on list item click (QZ Fixed)");
					}
				}
			});
		}else {
			// INVISIBLE rather than GONE keeps the box's space, so titles stay aligned with
			// tickable rows.
			checkBox.setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.item_layout).setClickable(false);
		}
		// Set title and separators
		// A contact with no title gets no letter header.
		if (ringContactTitle.length() == 0 || (aboveRingContactTitle != null
				&& ringContactTitle.regionMatches(true, 0, aboveRingContactTitle, 0, 1))) {
			contactFirstLetter.setVisibility(View.GONE);
		} else {
			String firstLetter = String.valueOf(ringContactTitle.charAt(0));
			if (firstLetter != null){
				firstLetter = firstLetter.toUpperCase();
			}
			contactFirstLetter.setVisibility(View.VISIBLE);
			contactFirstLetterText.setText(firstLetter);
		}
		// The separator shows only when the next contact shares this one's first letter and this
		// is not the last child: "Adam" above "Alice" gets one, "Alice" above "Bob" does not.
		if ((nextRingContactTitle == null || ringContactTitle.regionMatches(true, 0, nextRingContactTitle, 0, 1)) == false
				|| isLastChild) {
			seperatorView.setVisibility(View.GONE);
		} else {
			seperatorView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int childrenCount = 0;
		try {
			// A null children list or an out-of-range position gives 0 instead of an exception.
			childrenCount = _ringEntryItemChildren.get(groupPosition).size();
		} catch (Exception e) {
			childrenCount = 0;
		}
		return childrenCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object toReturn = null;
		// An out-of-range position returns null rather than throwing.
		if (_groupsArrayList != null && groupPosition < _groupsArrayList.size()) {
			toReturn = _groupsArrayList.get(groupPosition);
		}
		return toReturn;
	}

	@Override
	public int getGroupCount() {
		int toReturn = 0;
		if (_groupsArrayList != null) {
			toReturn = _groupsArrayList.size();
		}
		return toReturn;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String groupName = (String) getGroup(groupPosition);

		if(groupName != null && groupName.equals(Category.All.name())){
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.group_top_empty_layout, null);
		}else{
			if (groupName == null || !groupName.equals(Category.All.name())) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(
						R.layout.group_message_group_layout, null);
			}

			TextView textView = (TextView) convertView
					.findViewById(R.id.group_message_group_name_text_view);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.group_message_group_arrow_image_view);

			if (isExpanded) {
				imageView
				.setBackgroundResource(R.drawable.contact_group_arrow_up);
			} else {
				imageView
				.setBackgroundResource(R.drawable.contact_group_arrow_down);
			}

			// The group name "Other" is replaced by the localized string; a null name would throw
			// a NullPointerException on this call.
			if (groupName.equals("Other")) {
				textView.setText(WelnonexApplication.getApplication()
						.getResources().getString(R.string.group_other));
			} else {
				textView.setText(groupName);
			}

			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_message_group_check_box);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_groupsArrayList != null) {
						// Reads this group's flag and inverts it to get the state the click
						// requests for all its tickable children.
						String groupName = _groupsArrayList.get(groupPosition);
						// A group without an entry (no keyed child) counts as unchecked.
						boolean isSelected = Boolean.TRUE.equals(groupCheckBoxSelected.get(groupName));
						isSelected = isSelected == false;
						if(_isSelectedAll){
							_onSelectedContactsCountChangeListener.SelectedAllGroup(isSelected);
						}
						// Only children that would change state move the count: for 3 tickable
						// children with 1 ticked, checking the group adds 2; unchecking it
						// subtracts 1.
						for(int selectAllCount = 0; selectAllCount < _ringEntryItemChildren
								.get(groupPosition).size(); selectAllCount++){
							boolean selected = _ringEntryItemChildren
									.get(groupPosition).get(selectAllCount).containsProperty(_messageTypeIndex, _messageType, COMMA_SEPARATOR);

							if(selected){
								// Unboxing is safe here because a child passing containsProperty
								// with the current type got a key when the map was built.
								boolean isCurrentlySelected = _contactIdCheckBoxSelected.get(_ringEntryItemChildren
										.get(groupPosition).get(selectAllCount));
								if(isSelected && isCurrentlySelected == false){
									_selectedContactsCount++;
								}else if(!isSelected && isCurrentlySelected){
									_selectedContactsCount--;
								}
							}

							// Evaluated once per child, so the select-all flags reflect the count
							// after the last child.
							if(_selectedContactsCount < _countOfCheckBox){
								_selectedAll = false;
								_isSelectedAll = false;
							}else{
								_selectedAll = true;
								_isSelectedAll = true;
							}
						}
						// The map is updated only after the count loop, which compares each
						// child's old value with the requested one.
						setSelectValuesByGroup(groupPosition, isSelected);
						groupCheckBoxSelected.put(_groupsArrayList.get(groupPosition), isSelected);		
						_onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);
						_onSelectedContactsCountChangeListener.SelectedAll(_selectedAll);
					}
				}

			});

			if(groupName !=null &&  groupName.equals(Category.All.name())){
				convertView.setVisibility(View.GONE);	
				checkBox.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				convertView.setClickable(false);	
				ExpandableListView expandable_ring_contacts_list = (ExpandableListView) parent;
				expandable_ring_contacts_list.expandGroup(groupPosition);
			}else{
				convertView.setVisibility(View.VISIBLE);
				// The group checkbox is shown once any child is tickable; if none is, the last
				// pass leaves it INVISIBLE, and with no children the layout's default stands.
				for(int itemsLoop = 0; itemsLoop < _ringEntryItemChildren.get(groupPosition).size(); itemsLoop++){
					boolean hasProperty = (_ringEntryItemChildren.get(groupPosition).get(itemsLoop)).containsProperty(_messageTypeIndex, _messageType, COMMA_SEPARATOR);
					if(hasProperty){
						checkBox.setVisibility(View.VISIBLE);
						break;
					}else{
						checkBox.setVisibility(View.INVISIBLE);
					}
				}
				imageView.setVisibility(View.VISIBLE);
				
				try{
						// A group without a flag keeps the freshly inflated checkbox state.
						if(groupCheckBoxSelected != null){
							Boolean isChecked = groupCheckBoxSelected.get(_groupsArrayList.get(groupPosition));
							if(isChecked != null){
								checkBox.setChecked(isChecked);
							}
					}
				}catch(Exception e){
					Logger.e(TAG, e, "Failed on setChecked (QZ FIXED)");
				}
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
		return true;
	}

	/**
	 * Ticks or unticks every keyed contact and every group, then sets the count to 0 or
	 * _countOfCheckBox and tells the listener.
	 */
	public void setSelectAllValue(boolean isChecked){
		if(_contactIdCheckBoxSelected != null){
			Set<RingEntryContact> keys = _contactIdCheckBoxSelected.keySet();
			Iterator<RingEntryContact> myVeryOwnIterator = keys.iterator();
			if(_contactIdCheckBoxSelected != null){
				// Replacing a value for an existing key is not a structural change to a HashMap,
				// so writing while iterating its key set does not break the iterator.
				while(myVeryOwnIterator.hasNext()) {
					RingEntryContact key = myVeryOwnIterator.next();
					_contactIdCheckBoxSelected.put(key, isChecked);
				}
				// Assumes groups and group flags exist, which holds whenever the map does because
				// setAdapterData builds them in the same call; here groups without tickable
				// children get a flag too.
				for(int itemsLoop = 0; itemsLoop < _groupsArrayList.size(); itemsLoop++){
					groupCheckBoxSelected.put(_groupsArrayList.get(itemsLoop), isChecked);
				}

				if(!isChecked){
					_selectedContactsCount = 0;
				}else{
					_selectedContactsCount = _countOfCheckBox;
				}

				if(_selectedContactsCount == _countOfCheckBox){
					_isSelectedAll = true;
				}else{
					_isSelectedAll = false;
				}

				_onSelectedContactsCountChangeListener.onChange(_selectedContactsCount, _countOfCheckBox);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Only the group's children that have a key, those with the property, change.
	 */
	public void setSelectValuesByGroup(int groupPosition, boolean isChecked){
		// Group flags and the running count are left to the caller, as the group click handler
		// does.
		if(_contactIdCheckBoxSelected != null){
			ArrayList<RingEntryContact> children = _ringEntryItemChildren.get(groupPosition);
			if(children != null){
				for(int itemsLoop = 0; itemsLoop < children.size(); itemsLoop++){
					if(_contactIdCheckBoxSelected.containsKey(children.get(itemsLoop))){
						_contactIdCheckBoxSelected.put(children.get(itemsLoop), isChecked);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Recomputes the group's flag from the map with the same rule as setAdapterData: a single
	 * unticked keyed child makes it false, otherwise any ticked child makes it true.
	 */
	public void setSelectValuesByChild(int groupPosition, int childPosition, boolean isChecked){
		if(_contactIdCheckBoxSelected != null){
			ArrayList<RingEntryContact> children = _ringEntryItemChildren.get(groupPosition);
			if(children != null){
				boolean isSelected = false;
				for(int itemsLoop = 0; itemsLoop < _ringEntryItemChildren.get(groupPosition).size(); itemsLoop++){
					try{
						Boolean keyExist = _contactIdCheckBoxSelected.get(_ringEntryItemChildren.get(groupPosition).get(itemsLoop));
						if(keyExist != null){
							isSelected = keyExist.booleanValue();
							if(isSelected == false){
								groupCheckBoxSelected.put(_groupsArrayList.get(groupPosition), false);
								break;
							}else{
								groupCheckBoxSelected.put(_groupsArrayList.get(groupPosition), true);
							}
						}
					}catch(Exception e){
						Logger.e(TAG, e, "Failed on SetSelectValuesByChild (QZ FIXED)");
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns null if the map was never built and "" if nothing is selected. The separator follows
	 * _messageType, while the value lookup uses the messageType argument.
	 */
	public String getSelectedContactsPropertyValues(GroupMessageActivity.GroupMessageType messageType){
		String messageValue = null;
		if(_contactIdCheckBoxSelected != null){	
			// Example: selected values "a" and "b" with "; " are appended as "a; b; " and trimmed
			// below to "a; b".
			String separator = getPropertySeparator(_messageType);

			ArrayList<RingEntryContact> chosenContacts = getSelectedContacts();

			StringBuilder result = new StringBuilder();
			for(RingEntryContact contact : chosenContacts){
				// Contacts with no value for this type are skipped, so the result can hold fewer
				// entries than getSelectedContacts returns.
				String propertyValue = contact.propertyValueByType(_messageTypeIndex, messageType, separator);
				if(propertyValue != null){
					if (messageType == GroupMessageActivity.GroupMessageType.EMAIL_MESSAGE) {
						// For email each address is rewritten together with the contact's title
						// before it is joined.
						propertyValue = IntentsUtil.getLegalEmailName(contact.title, propertyValue);
					}
					result.append(propertyValue).append(separator);
				}
			}

			// Removes only the one trailing separator left by the last append.
			if (result.length() > 0) {
				String cut = result.substring(result.length() - separator.length());
				if (cut.equals(separator)) {
					result.replace(result.length() - separator.length(), result.length(), "");
				}
			}

			messageValue = result.toString();
		}
		return messageValue;
	}


	public ArrayList<RingEntryContact> getSelectedContacts(){
		// Cleared first, so every call rebuilds the list from the map rather than serving an
		// earlier result.
		_finallySelectedContacts = null;
		if(_finallySelectedContacts == null){
			ArrayList<RingEntryContact> chosenContacts = new ArrayList<RingEntryContact>();
			if(_contactIdCheckBoxSelected != null){
				Set<RingEntryContact> keys = _contactIdCheckBoxSelected.keySet();
				for (RingEntryContact contact:keys){
					if(_contactIdCheckBoxSelected.get(contact)){
						chosenContacts.add(contact);
					}
				}
			}
			// Key-set order of a HashMap is unspecified, so the list is sorted by
			// RingEntryContact's natural ordering.
			Collections.sort(chosenContacts); 
			_finallySelectedContacts = chosenContacts;
		}
		return _finallySelectedContacts;
	}	

	/**
	 * Walks the map in key-set order, not in the sorted order of getSelectedContacts, and returns
	 * the contact at the given place among ticked keys. Example: ticked keys met as X then Y give
	 * X for 0 and Y for 1; a position past the end returns the last ticked key met, Y; with none
	 * ticked it returns null.
	 */
	public RingEntryContact getSelectedContact(int position){
		RingEntryContact entryContact = null;
		if(_contactIdCheckBoxSelected == null){
			entryContact = null;
		}else{
			int j = 0;
			Set<RingEntryContact> keys = _contactIdCheckBoxSelected.keySet();
			Iterator<RingEntryContact> myVeryOwnIterator = keys.iterator();
			if(_contactIdCheckBoxSelected != null){
				while(myVeryOwnIterator.hasNext()) {
					RingEntryContact key = myVeryOwnIterator.next();
					if(_contactIdCheckBoxSelected.get(key)){
						entryContact = key;
						if (position != j) {
							//not found yet
							j++;
						} else {
							//found 
							break;
						}
					}
				}
			}
		}
		return entryContact;
	}

	public void setOnSelectedContactsCountChangeListener(IOnSelectedContactsCountChangeListener onSelectedContactsCountChangeListener) {
		this._onSelectedContactsCountChangeListener = onSelectedContactsCountChangeListener;
	}

	public static String getPropertySeparator(GroupMessageActivity.GroupMessageType messageType) {
		try {
			// A null type, or any failure reading the manufacturer, falls through to the comma
			// separator.
			if (messageType != null) {
				if (messageType == GroupMessageActivity.GroupMessageType.TEXT_MESSAGE) {
					if (!Build.MANUFACTURER.toLowerCase().contains(SAMSUNG)) {
						return SEMICOLON_SEPARATOR;
					}
				}
			} 
		} catch (Exception e) {
			Logger.e(TAG, e, "Failed on set separator ");
		}
		return COMMA_SEPARATOR;
	}

	/**
	 * Counts ticked keys directly from the map, so it can differ from the running count the
	 * listener is given.
	 */
	public int getTotalSelectedContactsCount() {
		int totalValue = 0;
		if(_contactIdCheckBoxSelected == null){
			totalValue = 0;
		}else{
			try{
				totalValue = 0;
				Set<RingEntryContact> keys = _contactIdCheckBoxSelected.keySet();
				Iterator<RingEntryContact> myVeryOwnIterator = keys.iterator();
				while(myVeryOwnIterator.hasNext()) {
					RingEntryContact key = myVeryOwnIterator.next();
					if(_contactIdCheckBoxSelected.get(key)){
						totalValue++;
					}
				}
			}catch(Exception e){
				Logger.e(TAG, e, "Failed on getTotalSelectedContactsCount");
				totalValue = _countChildGroup;
			}

		}
		return totalValue;
	}

	public int getTotalPossibleContactsCount() {
		// The number of contacts that got a checkbox when the map was first built; later
		// setAdapterData calls do not change it.
		return _countOfCheckBox;
	}
}
