/*
 * Backs an expandable list of a ring's contacts grouped by name, from two parallel lists: group
 * names, and at the same index that group's contacts. setAdapterData copies both lists and forgets
 * the open group. The list's expand and collapse callbacks keep _expandedGroup so
 * getExpandedGroupName can report it. The group named after Category.All gets an empty header
 * layout and the group "Other" gets a localised label; the rest show their own name with an up or
 * down arrow.
 */
package com.welnonex.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.library.R;
import com.welnonex.service.Category;

import java.util.ArrayList;

/**
 * A ring's contacts in named groups; the "All" group has a blank header. Remembers which group
 * is open.
 */
public class GroupRingContactsAdapter extends BaseExpandableListAdapter {

	private final Context _context;
	private ArrayList<String> _groups = new ArrayList<String>();
	private ArrayList<ArrayList<RingEntryContact>> _children = new ArrayList<ArrayList<RingEntryContact>>();
	/**
	 * -1 means no group is open; any other value is a position in _groups.
	 */
	private int _expandedGroup = -1;

	public GroupRingContactsAdapter(Context context) {
		_context = context;
	}

	/**
	 * Null lists empty the adapter.
	 */
	public void setAdapterData(ArrayList<String> groups, ArrayList<ArrayList<RingEntryContact>> children) {
		// Copies the outer lists, so later changes to the caller's lists do not alter the adapter;
		// the inner child lists are still shared.
		_groups = groups == null ? new ArrayList<String>() : new ArrayList<String>(groups);
		_children = children == null ? new ArrayList<ArrayList<RingEntryContact>>() : new ArrayList<ArrayList<RingEntryContact>>(children);
		_expandedGroup = -1;
	}

	/**
	 * The name of the open group, or null when none is open.
	 */
	public String getExpandedGroupName() {
		return _expandedGroup >= 0 && _expandedGroup < _groups.size() ? _groups.get(_expandedGroup) : null;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Only one group is remembered, so expanding a second replaces the first even if the view
		// keeps both open.
		_expandedGroup = groupPosition;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Collapsing a group other than the remembered one leaves the remembered one unchanged.
		if (_expandedGroup == groupPosition) {
			_expandedGroup = -1;
		}
	}

	@Override
	public int getGroupCount() {
		// If the two lists differ in length, the extra entries of the longer one are not shown;
		// for example, 3 names and 2 child lists give 2 groups.
		return Math.min(_groups.size(), _children.size());
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _children.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return _children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return _children.get(groupPosition).get(childPosition).id;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String groupName = _groups.get(groupPosition);
		LayoutInflater inflater = LayoutInflater.from(_context);
		// convertView is not reused here: each call inflates one of two layouts, the empty one for
		// the All group.
		if (Category.All.name().equals(groupName)) {
			return inflater.inflate(R.layout.group_top_empty_layout, parent, false);
		}
		View view = inflater.inflate(R.layout.ring_contacts_group_layout, parent, false);
		((TextView) view.findViewById(R.id.group_name_text_view))
				.setText("Other".equals(groupName) ? _context.getString(R.string.group_other) : groupName);
		((ImageView) view.findViewById(R.id.group_arrow_image_view))
				.setImageResource(isExpanded ? R.drawable.contact_group_arrow_up : R.drawable.contact_group_arrow_down);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(R.layout.ring_contact_item, parent, false);
		}
		RingEntryContact contact = _children.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.contact_title_text_view)).setText(contact.title());
		((TextView) convertView.findViewById(R.id.contact_subtitle_text_view)).setText(contact.subTitle());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
