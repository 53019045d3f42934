package com.welnonex.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.welnonex.library.R;
import com.welnonex.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Horizontally scrolling strip of Tab views. If the tabs fit on the display, they are widened so
 * they fill its full width.
 */
public class TabControl  extends HorizontalScrollView 
{
	private Context _context;
	private LinearLayout _tabsContainer;
	private ArrayList<Tab> _tabs = null;
	private int[] _requiredTabsTextWidths = null;
	private int[] _requiredTabsWidths = null;
	private int _selectedTab = 0;
	private OnTabSelectedListener _listener;
	
	/*
	 * Constructor used when the control is inflated from XML
	 */
	public TabControl(Context context, AttributeSet attrSet) 
	{
		super(context, attrSet);
		_context = context;
		LayoutInflater layoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.tab_control_layout, this, true);
		_tabsContainer = (LinearLayout)findViewById(R.id.tab_container);
		
		// Hide the scroll bar
		setHorizontalScrollBarEnabled(false);
	}
	
	/*
	 * According to the tabs array create new Tab views
	 */
	public void createTabs(String[] tabsArr)
	{	
		// Reuse also clears the cached width arrays, so the new titles are measured again instead
		// of reusing the old tabs' widths.
		if(_tabs != null)
		{
			// Reuse the tab control: drop the tabs that were created before
			reuseTabControl();
		}
		
		setVisibility(View.VISIBLE);
		int i = 0;
		_tabs = new ArrayList<Tab>();
		for(String tabTitle : tabsArr)
		{
			Tab tab = new Tab(this, _context, tabTitle, i++);
			_tabs.add(tab);
			_tabsContainer.addView(tab);
		}

		// tabsArr needs at least one title. With an empty array, get(-1) throws before any tab is
		// selected.
		_tabs.get(_tabs.size() - 1).setLast(true);
		// By default select the 1st tab
		setSelectedTab(0); 
		matchTabsSize();
	}
	
	/*
	 * When we reuse the tab control this function remove all the currently existed tabs
	 */
	private void reuseTabControl()
	{
		_tabsContainer.removeAllViews();
		_requiredTabsTextWidths = null;	
		_requiredTabsWidths = null;
		_selectedTab = 0;
	}
	
	
	/*
	 * This overridden function gets called when the device orientation changes, when this happends we need to recalculate the tab width size
	 * @see android.widget.HorizontalScrollView#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) 
	{
		// Before createTabs there are no tabs and no width caches to size.
		if(_tabs != null)
			matchTabsSize();
	}
	
	private int [] getTabsTextWidth()
	{
		// Filled once per createTabs, before matchTabsSize changes any widths. Later calls then
		// start from each tab's natural text width, so growth doesn't pile up on each rotation.
		if(_requiredTabsTextWidths == null)
		{
			_requiredTabsTextWidths = new int[_tabs.size()];
			int idx = 0;
			for(final Tab tab : _tabs)
			{
				_requiredTabsTextWidths[idx++] = tab.getTextWidth();
			}
		}
		
		return _requiredTabsTextWidths;
	}
	
	private int [] getTabsWidth()
	{
		if(_requiredTabsWidths == null)
		{
			_requiredTabsWidths = new int[_tabs.size()];
			int idx = 0;
			for(final Tab tab : _tabs)
			{
				_requiredTabsWidths[idx++] = tab.getTabWidth();
			}
		}
		
		return _requiredTabsWidths;
	}
	
	/*
	 * This function make sure that the tab area will be filled all the area, so if I have 2 tabs and the screen can contain them both, 
	 * if the title can draw all the area, it will do so, if not it will grow correctly so that the 2 tabs will fill the entire scroll view width
	 */
	private void matchTabsSize()
	{
		// Calculate all the tabs width
		this.measure(0, 0);
		int requiredTabsWidth = 0;
		// Summed natural tab widths. If they reach the display width, the tabs keep their natural
		// widths and the control just scrolls.
		int[] tabsWidth = getTabsWidth();
		for(int width : tabsWidth)
		{
			requiredTabsWidth += width;
		}
		int currentDisplayWidth = DeviceUtils.getCurrentDisplayWidth();
		int availableWidth =  currentDisplayWidth - requiredTabsWidth;
		if(availableWidth > 0)
		{
			int[] tabsTextWidth = getTabsTextWidth();
			// Example: 100 spare px, text widths 40/60/50. Average is (100+150)/3 = 83. 60 fits,
			// so the first two get 83 and the last gets 83 + 1 remainder = 84.
			int tabsCount = _tabs.size();
			int requiredTabsTextWidth = 0;
			int maxTabTextWidth = 0;
			for(int width : tabsTextWidth)
			{
				maxTabTextWidth = Math.max(maxTabTextWidth, width);
				requiredTabsTextWidth += width;
			}
			
			// Calculate the avg text with required to be drawn. Take into account the tabs current text width, and the available pixels for each tab
			int maximaumPossibleAvgTextSize = (availableWidth + requiredTabsTextWidth) / _tabs.size();
			
			// Check if the bigest title tab will be shown in the entire area
			if (maxTabTextWidth <= maximaumPossibleAvgTextSize)
			{
				// If so calculate the pixels left over by the integer division
				int sparePixels = (availableWidth + requiredTabsTextWidth) - (maximaumPossibleAvgTextSize * tabsCount);
				
				// Now just set the new maximaum pixels that each tab can handle.
				for (int i = 0 ; i < tabsCount - 1 ; i++)
				{
					_tabs.get(i).setTextWidth(maximaumPossibleAvgTextSize);
				}
				
				// The last tab will get the remainder, so that no pixels are lost by the division.
				_tabs.get(tabsCount - 1).setTextWidth(maximaumPossibleAvgTextSize + sparePixels);
			}
			else
			{
				// If the space is not engouh as explained above for each tab, just enlarge each tab according to it's original size
				int addToEachTab = availableWidth / _tabs.size();
				// Example: 11 spare px, text widths 10/10/80. Average 37 < 80, so each gets +3,
				// and the last also takes the 2 spare px: 13/13/85.
				int sparePixels = availableWidth - (addToEachTab * tabsCount);
				
				for (int i = 0 ; i < tabsCount - 1 ; i++)
				{
					// Uses the cached natural widths, not the current ones.
					_tabs.get(i).setTextWidth(_requiredTabsTextWidths[i] + addToEachTab);
				}
				
				_tabs.get(tabsCount - 1).setTextWidth(_requiredTabsTextWidths[tabsCount - 1] + addToEachTab + sparePixels);
			}	
		}
		else
		{
			// The tabs don't fit: each goes back to its natural width, and the control scrolls.
			int[] tabsTextWidth = getTabsTextWidth();
			for (int i = 0 ; i < _tabs.size() ; i++)
			{
				_tabs.get(i).setTextWidth(tabsTextWidth[i]);
			}
		}
	}
	
	/*
	 * This function is called when a tab is clicked - just update the selected tab property and move to call to set selected tab
	 */
	public void tabClicked(int position) 
	{
		// The tab is marked selected before the listener runs. The listener fires even when the
		// already-selected tab is clicked again.
		setSelectedTab(position);
		if(_listener != null)
			_listener.onTabSelected(position);
	}
	
	/*
	 * This function changes the selected tab.
	 * First if the changed selected tab is different than the currently selected tab - unselect 
	 */
	public void setSelectedTab(int newSelected) 
	{
		// Needs createTabs to have run, and newSelected must be a valid index, or get throws.
		if(newSelected != _selectedTab)
		{
			_tabs.get(_selectedTab).setSelected(false);
			_selectedTab = newSelected;
		}

		_tabs.get(newSelected).setSelected(true);
	}
	
	public void ensureVisible(int tabPosition)
	{
		// Vertical offset stays 0.
		scrollTo(_tabs.get(tabPosition).getTabLeftCorner(), 0);
	}
	
	public void setOnTabSelectedListener(OnTabSelectedListener listener)
	{
		_listener = listener;
	}
	
	public static interface OnTabSelectedListener
	{

		public void onTabSelected(int position);

	}
}
