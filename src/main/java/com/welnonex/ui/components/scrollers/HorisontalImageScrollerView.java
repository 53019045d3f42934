/*
 * Shows a horizontally scrolling strip of image items, one per entry in the supplied list, with
 * left and right arrow images that show whether more content lies off screen. setListContent
 * stores the list and rebuilds the whole view: it inflates the scroller layout, wires the arrow
 * logic, then inflates one row per item with its bitmap, a numbered page label and a click handler
 * that reports the item index. The rows sit in the images container in list order, and
 * refreshImageScrollerView relies on that order to find a row by index and reload its bitmap from
 * the same list.
 */
package com.welnonex.ui.components.scrollers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.ui.activities.settings.RingDetailsFragment;
import com.welnonex.utils.ViewUtil;

import java.util.ArrayList;

public class HorisontalImageScrollerView extends LinearLayout 
{
	private Context _context;
	private LinearLayout _imagesContainer;
	/**
	 * Called after each row is added, so N times for N items and never for an empty list; it must
	 * be set before setListContent to have any effect.
	 */
	private IOnViewCreatedListener _onViewCreatedkListener;
	private IOnListItemClickListener _onListItemClickListener;
	
	private WelnonexHorisontalScrollerView _horizontalScrollView;
	
	/**
	 * Held by reference from setListContent; row creation and refreshes both read bitmaps from it,
	 * so index i here matches child i of the images container.
	 */
	private ArrayList<RingDetailsFragment.HorisontalScrollerImage> _listItemsData;
	
	public HorisontalImageScrollerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		_context = context;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 3));
	}
	
	private int getItemCount()
	{
		// A null list counts as empty, so createView then builds the arrows and scroller but no
		// rows.
		return ((_listItemsData != null) ? _listItemsData.size() : 0);
	}
	
	private void createView()
	{
		// Clears the previous content so repeated setListContent calls replace the strip instead
		// of stacking a second one; an exception here is logged and the rebuild goes on.
		if (getChildCount() > 0)
		{
			try
			{
				removeAllViews();
			}
			catch (Exception e)
			{
				Logger.e(e, "Error creating view");
			}
		}
		
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's XML layout attributes are not applied; addView
		// below gives it this LinearLayout's default layout parameters.
		View view = inflater.inflate(R.layout.horisontal_scroller_layout, null, false);
		_imagesContainer = (LinearLayout) view.findViewById(R.id.horisontal_scroller_image_container);
		_horizontalScrollView = (WelnonexHorisontalScrollerView)view.findViewById(R.id.horisontal_scroller_scroll_view);
		
		final ImageView leftArrowImageView = ((ImageView)view.findViewById(R.id.horisontal_scroller_left_arrow_image_view));
		final ImageView rightArrowImageView = ((ImageView)view.findViewById(R.id.horisontal_scroller_right_arrow_image_view));
		
		// Check if the right arrow should be shown once the view is drawn
		ViewUtil.whatToRunJustAfterViewIsDrawn(_horizontalScrollView, new Runnable() 
		{
			@Override
			public void run() 
			{
				// A HorizontalScrollView hosts a single direct child, so this is the scrolled
				// content whose right edge marks the end of the strip.
				View view = _horizontalScrollView.getChildAt(_horizontalScrollView.getChildCount() - 1);
	            // Distance from the visible right edge to the last child's right edge. Example:
	            // child right 1000, width 400, scrollX 600 gives 0, which means scrolled fully
	            // right and the arrow is hidden; so does content narrower than the view.
	            int diff = (view.getRight() - (_horizontalScrollView.getWidth() + _horizontalScrollView.getScrollX()));
	            if (diff <= 0)
	            {
	            	rightArrowImageView.setVisibility(View.GONE);
	            }
	            else
	            {
	            	rightArrowImageView.setVisibility(View.VISIBLE);
	            }
			}
		});
		
		// On every scroll the left arrow hides only at position 0. The right-arrow check runs only
		// away from the left edge and hides the arrow only on an exact match: with child right
		// 1000 and width 400, scrollX 600 gives 0 and hides it, while 599 gives 1 and shows it. At
		// position 0 the right arrow keeps its last state.
		_horizontalScrollView.setOnScrollChangedListener(new IOnScrollChanged() 
		{
			@Override
			public void onScrollChanged(int horisontalPosition) 
			{
				if (horisontalPosition == 0) // If we reached the left most position
				{
					leftArrowImageView.setVisibility(View.GONE);
				}
				else
				{
					leftArrowImageView.setVisibility(View.VISIBLE);

					// Is the right most position
					View view = _horizontalScrollView.getChildAt(_horizontalScrollView.getChildCount() - 1);
					int diff = (view.getRight() - (_horizontalScrollView.getWidth() + _horizontalScrollView.getScrollX()));
					if (diff == 0)
					{
						rightArrowImageView.setVisibility(View.GONE);
					}
					else
					{
						rightArrowImageView.setVisibility(View.VISIBLE);
					}
	            }
	        }
		});
		
		// The third argument of this FrameLayout constructor is a gravity value, not a weight.
		_imagesContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 3));
		
		addView(view);
		
		// create the items
		for (int i = 0 ; i < getItemCount() ; i++)
		{
			// A final copy of the loop index, so each click handler reports its own row's
			// position.
			final int imageIndex = i;
			View rowView = LayoutInflater.from(_context).inflate(R.layout.horisontal_scroller_item, null);
			ImageView iconImageView = (ImageView)rowView.findViewById(R.id.horisontal_scroller_item_image_view);
			iconImageView.setImageBitmap(_listItemsData.get(i).getBitmap());
			
			TextView imageTextView = (TextView) rowView.findViewById(R.id.horisontal_scroller_item_header_text_view);
			// Labels are 1-based: the item at index 0 reads as the page string followed by 1.
			imageTextView.setText(_context.getString(R.string.page) + " " + (i + 1));
			
			rowView.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The listener is read at click time, so it can be set before or after the
					// rows are built; with none set, clicks do nothing.
					if (_onListItemClickListener != null)
					{
						_onListItemClickListener.onClick(imageIndex);
					}
				}
			});
			
			_imagesContainer.addView(rowView);
			
			if (_onViewCreatedkListener != null)
			{
				_onViewCreatedkListener.onCreated();
			}
		}	
	}

	/*
	 * Intentionally does nothing.
	 */
	public void setItemsContainerWidth(int containerWidth)
	{
	}

	public void setListContent(ArrayList<RingDetailsFragment.HorisontalScrollerImage> listItems)
	{
		_listItemsData = listItems;
		createView();
	}  
	
	public void refreshImageScrollerView(int imageIndex)
	{
		try
		{
			// Finds the row by position, which matches the list index because rows are added in
			// list order. An index out of range yields a null row, and the resulting exception is
			// caught and logged, leaving the strip unchanged.
			View convertView = _imagesContainer.getChildAt(imageIndex);
			ImageView iconImageView = (ImageView)convertView.findViewById(R.id.horisontal_scroller_item_image_view);
			iconImageView.setImageBitmap(_listItemsData.get(imageIndex).getBitmap());
			// Forces the row visible after its bitmap is replaced.
			convertView.setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			Logger.e(e, "Error refreshing image scroller view");
		}
	}
	
	public void setOnListItemClickListener(IOnListItemClickListener listener)
	{
		_onListItemClickListener = listener;
	}
	
	public void setOnViewCreatedkListener(IOnViewCreatedListener listener)
	{
		_onViewCreatedkListener = listener;
	}
}
