/*
 * Backs an expandable list of search results held in a map from ring to matching contacts. setData
 * sorts the map's rings into a list: the ring whose id equals selectedRingId comes first, and the
 * rest are ordered by title, ignoring case. Group and child lookups go through that list into the
 * map, and group and child ids are the ring and contact ids. setFilterString sets the text that
 * highlight makes bold at its first case-insensitive match in each child title; the change shows
 * when child views are next bound.
 */
package com.welnonex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.welnonex.communication.pojos.RingEntryContact;
import com.welnonex.communication.pojos.RingIdentification;
import com.welnonex.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Search results: one group per ring, the chosen ring first and the others by title, each with
 * its matching contacts in the order found; the searched text is shown in bold.
 */
public class SearchContantsAdapter extends BaseExpandableListAdapter {

	private final Context _context;
	private HashMap<RingIdentification, List<RingEntryContact>> _contactsByRing;
	private List<RingIdentification> _rings = new ArrayList<RingIdentification>();
	private String _filterString;

	public SearchContantsAdapter(Context context, HashMap<RingIdentification, List<RingEntryContact>> contactsByRing, int selectedRingId) {
		_context = context;
		setData(contactsByRing, selectedRingId);
	}

	public void setFilterString(String filterString) {
		_filterString = filterString;
	}

	public void setData(HashMap<RingIdentification, List<RingEntryContact>> contactsByRing, final int selectedRingId) {
		// A null map becomes an empty one, giving zero groups. A non-null map is kept as is, not
		// copied, so its later changes show up in the children but not in the ring order.
		_contactsByRing = contactsByRing == null ? new HashMap<RingIdentification, List<RingEntryContact>>() : contactsByRing;
		List<RingIdentification> rings = new ArrayList<RingIdentification>(_contactsByRing.keySet());
		Collections.sort(rings, new Comparator<RingIdentification>() {
			public int compare(RingIdentification ring1, RingIdentification ring2) {
				// This branch applies only when exactly one of the two is the selected ring; with
				// selected id 7, ring 7 sorts before any other title. Otherwise titles are
				// compared as text, and String.valueOf turns a null title into "null".
				if ((ring1.id == selectedRingId) != (ring2.id == selectedRingId)) {
					return ring1.id == selectedRingId ? -1 : 1;
				}
				return String.valueOf(ring1.title).compareToIgnoreCase(String.valueOf(ring2.title));
			}
		});
		_rings = rings;
	}

	@Override
	public int getGroupCount() {
		return _rings.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _contactsByRing.get(_rings.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _rings.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return _contactsByRing.get(_rings.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ring ids serve as group ids, and hasStableIds reports true.
		return _rings.get(groupPosition).id;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return ((RingEntryContact) getChild(groupPosition, childPosition)).id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(R.layout.search_group_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.search_group_title_text_view)).setText(_rings.get(groupPosition).title);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(R.layout.search_child_item, parent, false);
		}
		RingEntryContact contact = (RingEntryContact) getChild(groupPosition, childPosition);
		((TextView) convertView.findViewById(R.id.search_child_title_text_view)).setText(highlight(contact.title()));
		((TextView) convertView.findViewById(R.id.search_child_subtitle_text_view)).setText(contact.subTitle());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private CharSequence highlight(String text) {
		// A null or empty filter gives -1, so the title comes back as plain text. Example: title
		// "Orange" with filter "AN" matches the lower-cased text at index 2, so characters 2 to 4
		// ("an") become bold.
		int start = _filterString == null || _filterString.length() == 0 ? -1
				: text.toLowerCase(Locale.getDefault()).indexOf(_filterString.toLowerCase(Locale.getDefault()));
		if (start < 0) {
			return text;
		}
		SpannableString highlighted = new SpannableString(text);
		// The span end uses the filter's length, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted
		// at either edge out of the bold.
		highlighted.setSpan(new StyleSpan(Typeface.BOLD), start, start + _filterString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return highlighted;
	}
}
