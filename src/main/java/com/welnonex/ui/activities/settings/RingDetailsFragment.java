/*
 * Shows a ring's details tab inside RingSettingsTabActivity: title and subtitle, note,
 * sharing-status panels and a horizontal strip of image thumbnails. onCreateView inflates or
 * reuses the layout. onActivityCreated then takes the ring from the host activity and, on the UI
 * thread, fills the texts, builds one HorisontalScrollerImage slot per image and requests each
 * thumbnail from the cache, falling back to a network request on error. Each thumbnail callback
 * stores the bitmap and file path in the matching slot and refreshes it. Tapping a thumbnail opens
 * ImageViewerActivity with the ring info and the stored file paths when the network is available.
 */
package com.welnonex.ui.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.welnonex.WelnonexApplication;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.pojos.RingMetadata;
import com.welnonex.communication.requests.GetRingImageRequest;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.ring.Ring;
import com.welnonex.service.callbacks.RingsRequestListener;
import com.welnonex.ui.activities.ring.ImageViewerActivity;
import com.welnonex.ui.components.scrollers.HorisontalImageScrollerView;
import com.welnonex.ui.components.scrollers.IOnListItemClickListener;

import java.util.ArrayList;

public class RingDetailsFragment extends SherlockFragment
{
	/**
	 * Host activity, set in onActivityCreated; the click handler and setRingData read from it.
	 */
	private RingSettingsTabActivity _settingsTabActivity;
	private Ring _ring;
	private RingInfo _ringInfo;
	private View _contentView;
	private TextView _titleTextView;
	private TextView _subTitleTextView;
	private HorisontalImageScrollerView _horisontalImageScrollerView;
	protected static final int EDIT_RING = 1;
	protected static final int EDIT_RING_ACTIVITY = 1;
	private static final String SPACE_STRING = " ";
	/**
	 * One slot per ring image, addressed by image position; the thumbnail callbacks write into it
	 * by index.
	 */
	private ArrayList<HorisontalScrollerImage> _scrollerImages = new ArrayList<HorisontalScrollerImage>();
	/**
	 * Sent as "image_viewed" and increased after each viewer launch, so the first launch sends 1
	 * and the second sends 2.
	 */
	private int _numOfImageView = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The view is kept across onCreateView calls. On reuse it is first detached from its old
		// parent, because a view that still has a parent cannot be added to another one.
		if (_contentView == null)
		{
			_contentView = inflater.inflate(R.layout.ring_details_layout, container, false);
		}
		else
		{
			ViewGroup parent = (ViewGroup) _contentView.getParent();
			parent.removeView(_contentView);
		}

		_titleTextView = (TextView) _contentView.findViewById(R.id.ring_details_title);
		_subTitleTextView = (TextView) _contentView.findViewById(R.id.ring_details_subtitle);
		
		// In contact-box builds the original-images section is hidden but still takes up its space
		// (INVISIBLE rather than GONE).
		if (WelnonexApplication.isContactBox())
		{
			_contentView.findViewById(R.id.ring_details_original_images).setVisibility(View.INVISIBLE);
		}
		_horisontalImageScrollerView = (HorisontalImageScrollerView) _contentView.findViewById(R.id.ring_details_image_scroller_view);
		// A failure while setting the listener is only logged, so the view is still returned.
		try
		{
			_horisontalImageScrollerView.setOnListItemClickListener(new IOnListItemClickListener() 
			{
				@Override
				public void onClick(int position) 
				{
					if (_settingsTabActivity.isNetworkAvailable())
					{
						Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
						intent.putExtra("selected_image_index_key", position);
						intent.putExtra("ring_info_key", _ringInfo);
						intent.putExtra("image_viewed", _numOfImageView);
						ArrayList<String> imagePathList = new ArrayList<String>();
						// Collects one path per image index up to imagesnum; slots whose thumbnail
						// has not arrived yet give null.
						for (int i = 0; i < _ringInfo.imagesnum; i++)
						{
							imagePathList.add(_scrollerImages.get(i).getRingPathInFS());
						}
						intent.putExtra("selected_image_ring_path_in_fs", imagePathList);
						
						// The counter is put into the intent before it is increased, so the intent
						// carries the value from before this tap.
						_numOfImageView++;
						startActivity(intent);					
					}
					else
					{
						_settingsTabActivity.showInternetConnectionError();
					}
				}
			});
		}
		catch (Exception e)
		{
			Logger.w(e, "Failed on setOnListItemClickListener to _horisontalImageScrollerView");
		}
		
		// The ring id for the statistics event comes from the host activity.
		Stats.reportStatisticsEvent("View Ring Details", "RingId", ((RingSettingsTabActivity)getActivity()).getRingId());
		
		return _contentView;
	}
		
	/**
	 * Fills the note, title and sharing panels from the host's current ring, which is re-read on
	 * each call so later changes show up. Does nothing while _ringInfo is still null, that is,
	 * before onActivityCreated has set it.
	 */
	public void setRingData()
	{
		if (_ringInfo != null)
		{
			_ring = _settingsTabActivity.getRing();
			_ringInfo = _ring.ringInfo();
			String privatetitle = _ringInfo.privatetitle;
			String title = _ringInfo.title;
			
			TextView noteTextView = (TextView) _contentView.findViewById(R.id.ring_details_note_text);
			noteTextView.setText(_ringInfo.info);
			
			// The sharing status decides which of the panels is visible (preview, shared with no
			// one, shared with all, public); the others are set INVISIBLE.
			switch (RingMetadata.RingSharingStatus.getSharingStatus(_ringInfo.sharingstatus)) 
			{
				case PRIVATE_RING:	
					case RING_SHARED_WITH_USER:
					case RING_SHARED_BY_THE_USER:
					case EMPTY:				
						// For private, shared or empty status, preview mode shows the preview
						// panel in place of the shared-with-no-one panel.
						if (_ring.inPreviewMode())
						{
							_contentView.findViewById(R.id.ring_in_preview).setVisibility(View.VISIBLE);
							_contentView.findViewById(R.id.shared_with_no_one_view_container).setVisibility(View.INVISIBLE);
						}
						else
						{
							_contentView.findViewById(R.id.shared_with_no_one_view_container).setVisibility(View.VISIBLE);
							_contentView.findViewById(R.id.ring_in_preview).setVisibility(View.INVISIBLE);
						}
						_contentView.findViewById(R.id.shared_with_all_view_container).setVisibility(View.INVISIBLE);
						_contentView.findViewById(R.id.shared_public_container).setVisibility(View.INVISIBLE);
						_contentView.findViewById(R.id.ring_details_subtitle).setVisibility(View.GONE);
						
						// A null or empty private title falls back to the ring's shared title.
						if (privatetitle == null || privatetitle.equals(""))
						{
							setRingTitle(title);
						}
						else
						{
							setRingTitle(privatetitle);
						}
					break;
					
				case CUR:
					_contentView.findViewById(R.id.shared_with_no_one_view_container).setVisibility(View.INVISIBLE);
					_contentView.findViewById(R.id.ring_in_preview).setVisibility(View.INVISIBLE);
					_contentView.findViewById(R.id.shared_with_all_view_container).setVisibility(View.VISIBLE);
					TextView sharesUsedBy = (TextView) _contentView.findViewById(R.id.contacts_shared_text);
					// The shown count is usedbynum minus one; for example, 3 gives "used by 2
					// others". At 1 or below, the text is left unchanged.
					if (_ringInfo.usedbynum > 1)
					{				
						sharesUsedBy.setText(getResources().getString(R.string.shared_with_all_ring_members)+ " " + getResources().getString(R.string.used_by) + " " + (_ringInfo.usedbynum-1) + " " + getResources().getString(R.string.others));
					}
					_contentView.findViewById(R.id.shared_public_container).setVisibility(View.INVISIBLE);
					_subTitleTextView.setVisibility(View.GONE);
					if (privatetitle == null || privatetitle.equals(""))
					{
						setRingTitle(title);
					}
					else
					{
						setRingTitle(privatetitle);
						// The shared title appears as a subtitle only when it differs from the
						// private title shown above it.
						if (title != null && !privatetitle.equals(title))
						{
							_subTitleTextView.setText(title);
							_subTitleTextView.setVisibility(View.VISIBLE);
						}
					}
					break;
					
				case PUBLIC:
					_contentView.findViewById(R.id.shared_with_no_one_view_container).setVisibility(View.INVISIBLE);
					_contentView.findViewById(R.id.ring_in_preview).setVisibility(View.INVISIBLE);
					_contentView.findViewById(R.id.shared_with_all_view_container).setVisibility(View.INVISIBLE);
					_contentView.findViewById(R.id.shared_public_container).setVisibility(View.VISIBLE);
					_contentView.findViewById(R.id.ring_details_subtitle).setVisibility(View.GONE);
					// Public rings always show the shared title, even when a private title exists.
					setRingTitle(title);
					break;
				default:
					break;
			}	
			
			// Runs after the panels are set, letting the host hide its edit button for this ring.
			_settingsTabActivity.removeEditButtonIfNotEditable();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// The cast means this fragment only works inside RingSettingsTabActivity.
		_settingsTabActivity = (RingSettingsTabActivity) getActivity();
		
		_ring = _settingsTabActivity.getRing();
		_ringInfo = _ring.ringInfo();
		// This work touches views, so it runs on the UI thread.
		_settingsTabActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{			
				if (_ringInfo != null)
				{
					setRingData();
		
					// Cleared before refilling so a repeated call leaves no stale slots. The list
					// is handed to the scroller before any thumbnail loads, so every index already
					// has a slot when a callback writes to it.
					_scrollerImages.clear();
					for (int i = 0; i < _ringInfo.imagesnum; i++)
					{
						_scrollerImages.add(new HorisontalScrollerImage(i));
					}
					_horisontalImageScrollerView.setListContent(_scrollerImages);
					
					for (int i = 0; i < _scrollerImages.size(); i++)
					{
						// Copied into a final local so the callbacks can capture it for the
						// fallback request.
						final int imageIndex = i;						
						// Tries the cache first. On error it sends a network request for the same
						// index and thumbnail size, and a second error is only logged.
						_settingsTabActivity.getWelnonexService().getRingImageFromCache(_ringInfo.id, imageIndex, GetRingImageRequest.ImageSize.thumbnail, new RingsRequestListener() 
						{
							@Override
							public void onRingRequestSuccess(final Bitmap bitmap, final String ringPathInFS, final int index) 
							{
								// A null activity means the fragment is detached, so the result is
								// dropped.
								Activity activity = getActivity();
								if (activity != null)
								{
									activity.runOnUiThread(new Runnable() 
									{
										@Override
										public void run()
										{
											// The update uses the index reported by the callback,
											// not imageIndex.
											_scrollerImages.get(index).setBitmap(bitmap);
											_scrollerImages.get(index).setRingPathInFS(ringPathInFS);
											_horisontalImageScrollerView.refreshImageScrollerView(index);										
										}
									});
								}
							}
							
							@Override
							public void onRingRequestError(ErrorData errorData)
							{
								_settingsTabActivity.getWelnonexService().sendGetRingImageRequest(_ringInfo.id, imageIndex, GetRingImageRequest.ImageSize.thumbnail, new RingsRequestListener() 
								{
									@Override
									public void onRingRequestSuccess(final Bitmap bitmap, final String ringPathInFS, final int index)
									{
										Activity activity = getActivity();
										if (activity != null)
										{
											activity.runOnUiThread(new Runnable() 
											{
												@Override
												public void run() 
												{
													_scrollerImages.get(index).setBitmap(bitmap);
													_scrollerImages.get(index).setRingPathInFS(ringPathInFS);
													_horisontalImageScrollerView.refreshImageScrollerView(index);								
												}
											});
										}
									}	
									
									@Override
									public void onRingRequestError(ErrorData errorData) 
									{
										Logger.e(errorData);
									}
								});
							}
						});	
					}
				}
				
				// Sets the same tap behaviour as onCreateView, this time after the list content is
				// in place.
				try
				{
					_horisontalImageScrollerView.setOnListItemClickListener(new IOnListItemClickListener() 
					{
						@Override
						public void onClick(int position) 
						{
							if (_settingsTabActivity.isNetworkAvailable())
							{
								Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
								intent.putExtra("selected_image_index_key", position);
								intent.putExtra("ring_info_key", _ringInfo);
								intent.putExtra("image_viewed", _numOfImageView);
								ArrayList<String> imagePathList = new ArrayList<String>();
								for (int i = 0; i < _ringInfo.imagesnum; i++)
								{
									imagePathList.add(_scrollerImages.get(i).getRingPathInFS());
								}
								intent.putExtra("selected_image_ring_path_in_fs", imagePathList);
								
								_numOfImageView++;
								startActivity(intent);					
							}
							else
							{
								_settingsTabActivity.showInternetConnectionError();
							}
						}
					});
				}
				catch (Exception e)
				{
					Logger.w(e, "Failed on setOnListItemClickListener to _horisontalImageScrollerView");
				}
			}
		});
		
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Updates the in-page title only once the view exists, but always passes the title to the
	 * host's tab title, so getActivity must be non-null.
	 */
	public void setRingTitle(String title)
	{
		if (_titleTextView != null)
		{
			_titleTextView.setText(title);
		}
		((RingSettingsTabActivity)getActivity()).setRingSettingsTabCustomTitle(title);
	}
	
	/**
	 * One thumbnail slot: its position, its loaded bitmap and the image file path.
	 */
	public static class HorisontalScrollerImage
	{
		private Bitmap _bitmap;
		private String _ringPathInFS;
		private int _index;
		public HorisontalScrollerImage(int index)
		{
			_index = index;
		}
		
		public HorisontalScrollerImage(int index, String ringPathInFS)
		{
			_index = index;
			_ringPathInFS = ringPathInFS;
		}
		
		public int getIndex()
		{
			return _index;
		}
		
		/**
		 * When no bitmap was set, the bitmap is decoded from the stored path and kept. A null
		 * result is not kept, so decoding is tried again on the next call.
		 */
		public Bitmap getBitmap()
		{
			if (_bitmap != null)
			{
				return _bitmap;
			}
			else
			{
				_bitmap = BitmapFactory.decodeFile(_ringPathInFS);
				return _bitmap;
			}
		}
		
		public String getRingPathInFS()
		{
			return _ringPathInFS;
		}
		
		public void setIndex(int index)
		{
			_index = index;
		}
		
		public void setBitmap(Bitmap bitmap)
		{
			_bitmap = bitmap;
		}
		
		public void setRingPathInFS(String ringPathInFS)
		{
			_ringPathInFS = ringPathInFS;
		}
	}
}
