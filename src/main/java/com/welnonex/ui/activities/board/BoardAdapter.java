/*
 * Binds the posts of one board to list rows. For each position it takes the post from the board,
 * reuses or inflates a ring or chat row layout, and fills in the name, time, text or thumbnail,
 * the bubble placement and the read or send state. The list reuses rows, so getView resets every
 * listener, visibility and style that an earlier post may have set before it applies the current
 * one. Thumbnails come from the media repository, and tapping one opens BoardImageViewerActivity
 * with the media key, sender details and board title as extras. Failed posts get a row click that
 * offers retry or delete, and the choice is passed back to the board.
 */
package com.welnonex.ui.activities.board;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonex.WelnonexApplication;
import com.welnonex.board.Board;
import com.welnonex.board.Board.BoardType;
import com.welnonex.board.Post;
import com.welnonex.board.Post.PostStatus;
import com.welnonex.board.media.MediaRepository;
import com.welnonex.board.media.MediaRepository.MediaSize;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.Logger.LogLevel;
import com.welnonex.ring.EntityUsers;
import com.welnonex.ui.dialogs.ConfirmationDialog;
import com.welnonex.ui.dialogs.DialogTheme;
import com.welnonex.utils.DateTimeUtils;
import com.welnonex.utils.ScreensUtil;

public class BoardAdapter extends BaseAdapter
{
	private Board _board;
	private Context _context;

	/**
	 * User id of the app user, read once at construction. A chat post whose sender id equals it is
	 * drawn as the user's own post, on the right.
	 */
	private long _me;
	
	private MediaRepository _mediaRepository;
	
	public BoardAdapter(Board board, Context context, MediaRepository mediaRepository)
	{
		_board = board;
		_context = context;
		_mediaRepository = mediaRepository;
		
		_me = WelnonexApplication.getAppUserId();
	}

	@Override
	public int getCount() {
		// The row count is read from the board on every call, and the positions passed to getView
		// index the board's posts directly.
		return _board.getPostsCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to a post only while the posts keep
		// their order.
		return position;
	}

	/**
	 * Shows the view and starts the frame animation from spin_animation; the cast requires that
	 * drawable to be an animation list. The start is posted to the view's queue so it runs after
	 * the current pass instead of inside getView.
	 */
	private void startSpinAnimation(ImageView imageView) {
		imageView.setVisibility(View.VISIBLE);
		imageView.setBackgroundResource(R.drawable.spin_animation);
		final AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		imageView.post(new Runnable() {
		    @Override
		    public void run() {
		        frameAnimation.start();
		    }
		});
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A recycled row is reused as it is; otherwise a new row is inflated from the ring or chat
		// layout by board type, and both layouts must hold every view id looked up below.
		if (convertView == null && _board.getBoardType() == BoardType.RING) 
		{
			LayoutInflater infalInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.board_list_view_item, null);
		}
		else if(convertView == null && _board.getBoardType() == BoardType.CHAT)
		{
			LayoutInflater infalInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.chat_list_view_item, null);
		}

		TextView userNameText = (TextView) convertView.findViewById(R.id.user_name_text);
		TextView boardTime = (TextView) convertView.findViewById(R.id.time_text);
		ImageView postImage = (ImageView) convertView.findViewById(R.id.post_image);
		ImageView progressAnimation = (ImageView) convertView.findViewById(R.id.progress);
		LinearLayout listViewItemLayout = (LinearLayout) convertView.findViewById(R.id.board_list_item_layout);
		final Post post = _board.getPostAt(position);
		TextView postText = (TextView) convertView.findViewById(R.id.post_text_sender);
		
		// A null post only logs its position and leaves the row showing whatever it held before.
		if (post == null) 
		{
			Logger.log(LogLevel.ERROR, "***** SHOULD NOT HAPPEN !!! Got null for Post index " + position);
		}
		else
		{
			FrameLayout imageWrapper = (FrameLayout) convertView.findViewById(R.id.image_wrapper);
			// Media posts hide the text and show the image frame. Text posts do the opposite and
			// clear the bitmap and click listener, so a reused image row shows nothing stale.
			if(post.hasMedia())
			{
				postText.setVisibility(View.GONE);
				imageWrapper.setVisibility(View.VISIBLE);
				// Find existing image:
				// If image found, set post to display it.
				if (_mediaRepository.hasImage(post.getMedia(), MediaSize.THUMBNAIL)) 
				{
					// With a cached thumbnail the image becomes tappable. The tap builds the same
					// comma-joined name as the row header and appends the formatted post time, so
					// first A and second B give "A, B" followed by the time.
					postImage.setImageBitmap(_mediaRepository.getImage(post.getMedia(), MediaSize.THUMBNAIL));
					postImage.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) 
						{
							Intent intent = new Intent(_context, BoardImageViewerActivity.class);
							intent.putExtra("post_key", post.getMedia().key());
							String userName = post.getSender().userNameFirst;
							if(post.getSender().userNameSecond != null && post.getSender().userNameSecond.length() > 0)
							{
								userName = userName+", "+post.getSender().userNameSecond;
							}
							String userDetails = userName+" "+DateTimeUtils.formatEventTime(post.getTimestamp());
							intent.putExtra("sender_detailes_key", userDetails);
							intent.putExtra("title", _board.getBoardTitle());
							_context.startActivity(intent);
						}
					});
				} 
				// If image is not available yet.
				// Set post to display progress spin animation.
				else 
				{
					// Without a thumbnail, the previous post's listener is removed, the spinner
					// runs and a placeholder is drawn. The spinner is stopped only by the status
					// handling below, once a thumbnail exists.
					postImage.setOnClickListener(null);
					startSpinAnimation(progressAnimation);
					postImage.setImageDrawable(_context.getResources().getDrawable(R.drawable.board_image_placeholder));
				}
			}
			else
			{
				postImage.setImageBitmap(null);
				postImage.setOnClickListener(null);
				postText.setVisibility(View.VISIBLE);
				imageWrapper.setVisibility(View.GONE);
				postText.setText(post.getText());
			}

			// System posts are recognised by identity with EntityUsers.SYSTEM, show no name, and
			// are restyled after the status switch.
			Boolean systemPost = false;
			if (post.getSender() == EntityUsers.SYSTEM)
			{
				systemPost = true;
				userNameText.setText(null);
			}
			else
			{
				String userName = post.getSender().userNameFirst;
				// The second name is appended after a comma only when it is non-empty, so first A
				// with a null or empty second gives just "A".
				if(post.getSender().userNameSecond != null && post.getSender().userNameSecond.length() > 0)
				{
					userName = userName+", "+post.getSender().userNameSecond;
				}
				
				Spannable sb = new SpannableString(userName);
				
				userNameText.setText(sb);
			}
			
			// Colors and the row click are reset before the switch because only the FAILED case
			// changes them. Otherwise a reused failed row would keep its red time text and its
			// retry handler.
			boardTime.setTextColor(_context.getResources().getColor(R.color.notification_time_color));
			postText.setTextColor(_context.getResources().getColor(R.color.black));
			convertView.setOnClickListener(null);
			
			switch (post.getStatus()) 
			{
				case READ:
					// The spinner is hidden only once the thumbnail is cached; while the thumbnail
					// is missing, the spinner started above keeps running.
					if(post.hasMedia() && _mediaRepository.hasImage(post.getMedia(), MediaSize.THUMBNAIL))
					{
						progressAnimation.setVisibility(View.GONE);
					}
					postText.setTypeface(null, Typeface.NORMAL);
					if(_board.getBoardType() == BoardType.CHAT)
					{
						// Read chat posts from the app user sit on the right on the regular
						// bubble; everyone else's sit on the left on the white bubble.
						if(post.getSender().userId == _me)
						{
							setChatPostAlignment(convertView, Gravity.RIGHT);	
							listViewItemLayout.setBackgroundResource(R.drawable.chat_bubble_reg);
						}
						else
						{
							listViewItemLayout.setBackgroundResource(R.drawable.chat_bubble_white);
							setChatPostAlignment(convertView, Gravity.LEFT);
						}
					}
					else if (_board.getBoardType() == BoardType.RING) 
					{
						listViewItemLayout.setBackgroundColor(Color.WHITE);						
					}
					// Only read and unread posts get the copy action and the formatted time.
					ScreensUtil.makeCopiable(_context, postText, _context.getResources().getString(R.string.board_content_copy_toast));
					boardTime.setText(DateTimeUtils.formatEventTimeWithTimeAlways(post.getTimestamp()));
					break;
				// Unread posts are bold and are always placed on the left in chat.
				case UNREAD:
					if(post.hasMedia() && _mediaRepository.hasImage(post.getMedia(), MediaSize.THUMBNAIL))
					{
						progressAnimation.setVisibility(View.GONE);
					}
					postText.setTypeface(null, Typeface.BOLD);
					if(_board.getBoardType() == BoardType.CHAT)
					{
						listViewItemLayout.setBackgroundResource(R.drawable.chat_bubble_white);
						setChatPostAlignment(convertView, Gravity.LEFT);
					}
					else if (_board.getBoardType() == BoardType.RING) 
					{
						listViewItemLayout.setBackgroundColor(Color.WHITE);						
					}
					ScreensUtil.makeCopiable(_context, postText, _context.getResources().getString(R.string.board_content_copy_toast));
					boardTime.setText(DateTimeUtils.formatEventTimeWithTimeAlways(post.getTimestamp()));
					break;
				// Sending, failed and media-uploading posts all sit on the right on the sending
				// bubble in chat, or on a fixed background color in ring boards, and show a status
				// word instead of the time. During SENDING the spinner runs only for media posts.
				case SENDING:
					if(post.hasMedia())
					{
						startSpinAnimation(progressAnimation);
					}
					postText.setTypeface(null, Typeface.NORMAL);
					if(_board.getBoardType() == BoardType.CHAT)
					{
						listViewItemLayout.setBackgroundResource(R.drawable.chat_bubble_sending);
						setChatPostAlignment(convertView, Gravity.RIGHT);
					}
					else
					{
						listViewItemLayout.setBackgroundColor(Color.parseColor("#efedec"));
					}
					boardTime.setText(_context.getResources().getString(R.string.sending));
					break;
				case FAILED:
					// A failed post stops the spinner, marks the time red and makes the whole row
					// open the retry dialog.
					progressAnimation.setVisibility(View.GONE);
					postText.setTypeface(null, Typeface.NORMAL);
					if(_board.getBoardType() == BoardType.CHAT)
					{
						listViewItemLayout.setBackgroundResource(R.drawable.chat_bubble_sending);
						setChatPostAlignment(convertView, Gravity.RIGHT);
					}
					else
					{
						listViewItemLayout.setBackgroundColor(Color.parseColor("#efedec"));
					}
					boardTime.setText(_context.getResources().getString(R.string.failed));
					boardTime.setTextColor(Color.RED);
					setRetryHandle(convertView, post);
					break;
				case SENDING_MEDIA:
					startSpinAnimation(progressAnimation);
					postText.setTypeface(null, Typeface.NORMAL);
					if(_board.getBoardType() == BoardType.CHAT)
					{
						listViewItemLayout.setBackgroundResource(R.drawable.chat_bubble_sending);
						setChatPostAlignment(convertView, Gravity.RIGHT);
					}
					else
					{
						listViewItemLayout.setBackgroundColor(Color.parseColor("#efedec"));
					}
					boardTime.setText(_context.getResources().getString(R.string.sending));
					break;
				default:
					break;
			}
			
			// Runs after the switch so the system style overrides the background and typeface set
			// there: italic when read, bold italic otherwise, with the text in the time color.
			if(systemPost)
			{
				listViewItemLayout.setBackgroundColor(Color.WHITE);
				if(post.getStatus() == PostStatus.READ)
				{
					postText.setTypeface(null, Typeface.ITALIC);
				}
				else
				{
					postText.setTypeface(null, Typeface.BOLD_ITALIC);	
				}
				postText.setTextColor(_context.getResources().getColor(R.color.notification_time_color));
			}
		}
		
		return convertView;
	}
	
	/**
	 * Aligns the header and bubble of a chat row to Gravity.LEFT or Gravity.RIGHT. The casts
	 * require both views to sit in LinearLayout parents, and the changed params are set back so
	 * the views lay out again.
	 */
	private void setChatPostAlignment(View convertView, int rightOrLeft)
	{
		LinearLayout baloonLayout = (LinearLayout) convertView.findViewById(R.id.board_list_item_layout);
		LinearLayout titleLayout = (LinearLayout) convertView.findViewById(R.id.list_item_title);
		TextView time = (TextView) convertView.findViewById(R.id.time_text);

		// The title row's own gravity places its children, while layout gravity on the time text
		// and the bubble places each of them within its parent.
		titleLayout.setGravity(rightOrLeft);
		LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) time.getLayoutParams();
		LinearLayout.LayoutParams baloonParams = (LinearLayout.LayoutParams) baloonLayout.getLayoutParams();
		
		titleParams.gravity = rightOrLeft;
		baloonParams.gravity = rightOrLeft;
		
		time.setLayoutParams(titleParams);
		baloonLayout.setLayoutParams(baloonParams);
	}

	/**
	 * Makes the whole row open a confirmation dialog for a failed post. The left button retries
	 * and the right button deletes; each dismisses the dialog before handing the post to the
	 * board.
	 */
	private void setRetryHandle(final View view, final Post post)
	{
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ConfirmationDialog dialog = new ConfirmationDialog(_context, 0, null, _context.getResources()
        				.getString(R.string.failed_to_send_board_message_alert), _context.getResources().getString(R.string.failed_to_send_board_message_retry),
        				_context.getResources().getString(R.string.failed_to_send_board_message_delete),DialogTheme.LIGHT);
				dialog.setCancelable(true);
				dialog.setOnLeftButtonClickListener(new OnClickListener()
 				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						_board.retryPost(post);						
					}
 				});
				dialog.setOnRightButtonClickListener(new OnClickListener()
 				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						_board.deletePost(post);						
					}
 				});
				dialog.show();
			}
		});
	}
	
}
