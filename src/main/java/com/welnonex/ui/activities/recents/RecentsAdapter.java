/*
 * Shows recent calls, texts, emails, chats and boards from the cursor that RecentsManager
 * supplies, using one inflated row per cursor row. bindView turns each row into a RecentItem,
 * fills its text lines and time, then switches on the event type to pick the icon, the new-events
 * badge and the tap action. Tapping any call, SMS or email row except an incoming email records a
 * statistic, notifies RecentsManager through one of two methods, and starts the call, SMS or email
 * through IntentsUtil. Chat and board rows open BoardActivity instead. refresh() swaps in a new
 * cursor from the manager.
 */
package com.welnonex.ui.activities.recents;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnonex.board.Board;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.recents.RecentItem;
import com.welnonex.recents.RecentsManager;
import com.welnonex.ui.activities.board.BoardActivity;
import com.welnonex.ui.activities.group_message.GroupMessageActivity;
import com.welnonex.ui.adapters.GroupMessageAdapter;
import com.welnonex.utils.DateTimeUtils;
import com.welnonex.utils.IntentsUtil;

public class RecentsAdapter extends CursorAdapter
{

	/**
	 * Source of the cursor, and receiver of the notes that row taps send.
	 */
	private RecentsManager _recentsManager;
	/**
	 * Context used by tap handlers to start calls, messages and BoardActivity.
	 */
	private Context _context;

	public RecentsAdapter(Context context, RecentsManager recentsManager)
	{
		// Flags of 0 mean the adapter neither requeries nor watches the cursor for changes, so new
		// recents appear only after refresh().
		super(context, recentsManager.getCursor(), 0);

		this._recentsManager = recentsManager;
		this._context = context;
	}

	public void refresh()
	{
		// changeCursor closes the previous cursor and rebinds the list to the one the manager
		// returns now.
		this.changeCursor(this._recentsManager.getCursor());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// Each bind decodes a fresh RecentItem, and this final copy is what the row's tap handler
		// captures.
		final RecentItem recentItem = RecentsManager.dbCursorToRecentItem(cursor);

		TextView firstLineText = (TextView) view.findViewById(R.id.first_line);
		final TextView repeated_events_count = (TextView) view.findViewById(R.id.repeated_events_count);
		TextView second_line_text = (TextView) view.findViewById(R.id.second_line);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView event_time_text = (TextView) view.findViewById(R.id.event_time_text);
		final TextView notification_count = (TextView) view.findViewById(R.id.notification_count);

		RecentItem.RecentEventType type = recentItem.getType();

		firstLineText.setText(recentItem.getFirstLine());
		// The repeat count shows only above one: a count of 3 is formatted into the string
		// resource, while a count of 1 clears the text so a recycled row keeps no old count.
		if(recentItem.getRepeatedEventsCount() > 1){
			repeated_events_count.setText(String.format(context.getResources().getString(R.string.recent_repeated_events_count), String.valueOf(recentItem.getRepeatedEventsCount())));
		} else {
			repeated_events_count.setText("");
		}
		
		
		second_line_text.setText(recentItem.getSecondLine());
		// Rows are recycled, so marquee scrolling left over from a chat or board row with new
		// events is reset here before the type switch may turn it on again.
		second_line_text.setSelected(false);
		second_line_text.setEllipsize(TextUtils.TruncateAt.END);
		event_time_text.setText(DateTimeUtils.formatEventTime(recentItem.getEventTimeStamp()));
		
		switch (type)
		{
			// Incoming and missed calls record the reverse event through addReciprocalRecentEvent,
			// while outgoing items mark the same item as repeated.
			case INCOMING_CALL:
			{
				icon.setBackgroundResource(R.drawable.call_in);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						StatsParams params = new StatsParams();
						params.put("From", "Recents");
						Stats.reportStatisticsEvent("Initiate Call", params);					
						
						_recentsManager.addReciprocalRecentEvent(recentItem);
						IntentsUtil.doCall(_context, recentItem.getCommunicationData());
					}
				});
				break;
			}
			case OUTGOING_CALL:
			{
				icon.setBackgroundResource(R.drawable.call_out);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						StatsParams params = new StatsParams();
						params.put("From", "Recents");
						Stats.reportStatisticsEvent("Initiate Call", params);					
						
						_recentsManager.recentItemRepeated(recentItem);
						IntentsUtil.doCall(_context, recentItem.getCommunicationData());
					}
				});
				break;
			}

			case MISSED_CALL:
			{
				icon.setBackgroundResource(R.drawable.call_in_missed);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{		
						StatsParams params = new StatsParams();
						params.put("From", "Recents");
						Stats.reportStatisticsEvent("Initiate Call", params);						
						
						_recentsManager.addReciprocalRecentEvent(recentItem);
						IntentsUtil.doCall(_context, recentItem.getCommunicationData());
					}
				});
				break;
			}

			case INCOMING_SMS:
			{
				icon.setBackgroundResource(R.drawable.text_in);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_recentsManager.addReciprocalRecentEvent(recentItem);
						StatsParams params = new StatsParams();
						params.put("From", "Recents");
						Stats.reportStatisticsEvent("Send SMS", params);	
						IntentsUtil.doSendSMS( _context, recentItem.getCommunicationData());
					}
				});
				break;
			}
			
			case OUTGOING_SMS:
			{
				icon.setBackgroundResource(R.drawable.text_out);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_recentsManager.recentItemRepeated(recentItem);
						
						StatsParams params = new StatsParams();
						params.put("From", "Recents");
						Stats.reportStatisticsEvent("Send SMS", params);	
						
						IntentsUtil.doSendSMS( _context, recentItem.getCommunicationData());
					}
				});
				break;
			}
			
			case GROUP_SMS:
			{
				icon.setBackgroundResource(R.drawable.text_out);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{	
						_recentsManager.recentItemRepeated(recentItem);
						// The recipient count for the statistic is the number of parts when the
						// communication data is split by the text-message separator; for example,
						// three recipients joined by two separators give 3.
						GroupMessageActivity.reportGroupMessageStats(GroupMessageActivity.GroupMessageType.TEXT_MESSAGE, -1L ,recentItem.getCommunicationData().split(GroupMessageAdapter.getPropertySeparator(GroupMessageActivity.GroupMessageType.TEXT_MESSAGE)) .length, -1, true, "Recents");	
												
						IntentsUtil.doSendSMS(_context, recentItem.getCommunicationData());
					}
				});
				break;
			}
			
			case INCOMING_EMAIL:
			{
				icon.setBackgroundResource(R.drawable.email_in);
				notification_count.setVisibility(View.GONE);
				// recycled rows must not keep the click action of a previous item
				view.setOnClickListener(null);
				break;
			}
			
			case OUTGOING_EMAIL:
			{
				icon.setBackgroundResource(R.drawable.email_out);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						_recentsManager.recentItemRepeated(recentItem);
						StatsParams params = new StatsParams();
						params.put("From", "Recents");
						Stats.reportStatisticsEvent("Send Email", params);	
						IntentsUtil.doSendMail( _context, recentItem.getCommunicationData());
					}
				});
				break;
			}
			
			case GROUP_EMAIL:
			{
				icon.setBackgroundResource(R.drawable.email_out);
				notification_count.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{	
						_recentsManager.recentItemRepeated(recentItem);							
						// Uses the same count as the group SMS case, but with the email separator.
						GroupMessageActivity.reportGroupMessageStats(GroupMessageActivity.GroupMessageType.EMAIL_MESSAGE, -1L,recentItem.getCommunicationData().split(GroupMessageAdapter.getPropertySeparator(GroupMessageActivity.GroupMessageType.EMAIL_MESSAGE)) .length, -1, true, "Recents");	
						IntentsUtil.doSendMail(_context, recentItem.getCommunicationData());
					}
				});
				break;
			}
			
			case CHAT:
			{
				icon.setBackgroundResource(R.drawable.recents_chat);
				// With new events, the badge shows their number and the second line scrolls as a
				// marquee; with none, the badge is hidden.
				if (recentItem.getNewEventsCount() > 0){
					notification_count.setText(String.valueOf(recentItem.getNewEventsCount()));
					notification_count.setVisibility(View.VISIBLE);
					second_line_text.setSelected(true);
					second_line_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				}
				else{
					notification_count.setVisibility(View.GONE);}	
				notification_count.setText(String.valueOf(recentItem.getNewEventsCount()));				
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{							
						// Chat rows open the board for the related object id as a CHAT board;
						// board rows below use RING.
						BoardActivity.start(_context, recentItem.getRelevantObjectId(), Board.BoardType.CHAT, "Recents");		
					}
				});
				break;
			}
			case BOARD:
			{
				icon.setBackgroundResource(R.drawable.recent_board);
				if (recentItem.getNewEventsCount() > 0){
					notification_count.setText(String.valueOf(recentItem.getNewEventsCount()));
					notification_count.setVisibility(View.VISIBLE);
					second_line_text.setSelected(true);
					second_line_text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				}
				else{
					notification_count.setVisibility(View.GONE);}			
				
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{							
						BoardActivity.start(_context, recentItem.getRelevantObjectId(), Board.BoardType.RING, "Recents");		
					}
				});
				break;
			}
			default:
				break;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
	{
		LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Rows are inflated from recent_item; bindView fills them afterwards, whether they are new
		// or recycled.
		return infalInflater.inflate(R.layout.recent_item, null);
	}

}
