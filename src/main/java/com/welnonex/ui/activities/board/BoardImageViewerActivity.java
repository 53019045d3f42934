/*
 * Shows one post image full size with pinch zoom, titled with the board name and sender details
 * from the Intent extras that the board list sets. The image is loaded only once the service
 * connection reports ready. At that point onServiceReady fetches the image from the media
 * repository and rebuilds the menu, so the share action can attach the image file. Tapping the
 * image toggles the action bar, and the bitmap is recycled when the activity is destroyed.
 */
package com.welnonex.ui.activities.board;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.welnonex.board.media.MediaRepository;
import com.welnonex.board.media.MediaRepository.MediaSize;
import com.welnonex.board.media.item.PostImage;
import com.welnonex.library.R;
import com.welnonex.ui.imagezoom.ImageViewTouch;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

public class BoardImageViewerActivity extends BaseSherlockActivity {

	private ImageViewTouch _postImageView;
	private Bitmap _image;
	private boolean _showBar = true;
	private ShareActionProvider _shareActionProvider;
	private MediaRepository _mediaRepository;
	private PostImage _postImage;
	private String postKey;
	private String ringName;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{			
		// The overlay feature is requested before super.onCreate and setContentView, so the action
		// bar floats over the image instead of shrinking it.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_image_viewer_layout);
		// Starts the connection whose ready callback, onServiceReady, loads the image using the
		// post key read just below.
		connectToService();
		postKey = getIntent().getStringExtra("post_key");
		_postImageView = (ImageViewTouch) findViewById(R.id.board_post_image);
		ringName = getIntent().getStringExtra("title");
		String userDetails = getIntent().getStringExtra("sender_detailes_key");
		setActionBarBackgroundTransparent();
		// setCustomTitle replaces all display options with the custom-view flag, so home and up
		// are enabled after it; reversing the order would clear them.
		setCustomTitle(ringName, userDetails);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}
	
	protected void setCustomTitle(String title, String userSendDetails) 
	{		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.board_action_bar_title_layout);
		TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
		titleTextView.setText(title);
		TextView userSender = (TextView) findViewById(R.id.user_sender_detailes_text_view);
		// A missing sender extra leaves the layout's default text in place.
		if(userSendDetails != null)
			userSender.setText(userSendDetails);
		
	}

	@Override
	protected void onServiceReady() 
	{
		// The post key from the intent identifies the image. If the full-size bitmap is absent,
		// the view stays empty.
		_postImage = new PostImage(postKey);
		_mediaRepository = getWelnonexService().mediaRepository();
		
		_image = _mediaRepository.getImage(_postImage, MediaSize.FULL);
		_postImageView.setFitToScreen(true);
		
		if (_image != null)
			_postImageView.setImageBitmap(_image);
		// The menu may have been built before the image was here; it is built again to share it.
		supportInvalidateOptionsMenu();
		
		_postImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// _showBar tracks the bar state by itself and starts as true because the bar is
				// shown at launch.
				if (_showBar)
					getSupportActionBar().hide();
				else
					getSupportActionBar().show();

				_showBar = !_showBar;
			}
		});
		
		super.onServiceReady();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.board_image_viewer_menu, menu);
		
		_shareActionProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();        
        // If the menu is built before onServiceReady, _image is still null and the share intent
        // carries only the MIME type until onServiceReady builds the menu again.
        Intent intent = getShareIntent();
        
        if (intent != null) 
        	_shareActionProvider.setShareIntent(intent);
        
        _shareActionProvider.setShareHistoryFileName("share_history.xml");
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// Only the home button is handled, and it closes the viewer; every item is reported as
		// handled.
		if (item != null) {
			int itemId = item.getItemId();
			switch (itemId) {
			case android.R.id.home:
				finish();
				break;

			}
		}
		return true;
	}

	/**
	 * Always returns an intent typed image/jpeg. The text, stream URI and read grant are added
	 * only once a bitmap is loaded, and the grant lets the receiving app open the repository URI.
	 */
	private Intent getShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		if (_image != null) 
		{
			Uri uri = _mediaRepository.uriFor(_postImage);
			shareIntent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(getResources().getString(R.string.sent_via_welnonex)));
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		return shareIntent;
	}

	
	@Override
	protected void onDestroy() 
	{
		// The bitmap is recycled only here, once the view no longer draws it; drawing a recycled
		// bitmap would fail.
		if (_image != null)
			_image.recycle();

		super.onDestroy();
	}
}
