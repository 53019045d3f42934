/*
 * Shows one page image of a ring in a zoomable view. onCreate titles the bar with the ring and a
 * one-based page number. It also shows the thumbnail from the intent's path list if one exists for
 * the index, reports a stats event and binds the service. onServiceReady asks for the full-size
 * image from the cache and, on a cache error, requests it from the server. Either success replaces
 * the thumbnail through showImage, which posts to the UI thread.
 */
package com.welnonex.ui.activities.ring;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.welnonex.communication.ErrorData;
import com.welnonex.communication.pojos.RingInfo;
import com.welnonex.communication.requests.GetRingImageRequest;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.service.callbacks.RingsRequestListener;
import com.welnonex.ui.imagezoom.ImageViewTouch;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import java.util.ArrayList;

/**
 * One page image of a ring, full size and zoomable. The page's thumbnail shows until the full
 * image is found on the device or downloaded.
 */
public class ImageViewerActivity extends BaseSherlockActivity {

	private ImageViewTouch _imageView;
	private RingInfo _ringInfo;
	private int _imageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_layout);
		setActionBarBackground();
		_ringInfo = getIntent().getParcelableExtra("ring_info_key");
		_imageIndex = getIntent().getIntExtra("selected_image_index_key", 0);
		getSupportActionBar().setTitle(_ringInfo.getTitleForUser());
		// _imageIndex is zero-based, so index 0 is shown as page 1.
		getSupportActionBar().setSubtitle(getString(R.string.page) + " " + (_imageIndex + 1));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		_imageView = (ImageViewTouch) findViewById(R.id.image_viewer_image);
		_imageView.setFitToScreen(true);
		ArrayList<String> thumbnailPaths = getIntent().getStringArrayListExtra("selected_image_ring_path_in_fs");
		// Guards against a missing list, an index past its end and a null entry; in those cases
		// the view stays empty until the full image arrives.
		if (thumbnailPaths != null && _imageIndex < thumbnailPaths.size() && thumbnailPaths.get(_imageIndex) != null) {
			_imageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPaths.get(_imageIndex)));
		}

		// The viewed count defaults to 1 when the caller does not pass it.
		Stats.reportStatisticsEvent("View Ring Image", "Viewed", getIntent().getIntExtra("image_viewed", 1));
		connectToService();
	}

	/**
	 * The full image kept on the device, else downloaded.
	 */
	@Override
	protected void onServiceReady() {
		getWelnonexService().getRingImageFromCache(_ringInfo.id, _imageIndex, GetRingImageRequest.ImageSize.full, new RingsRequestListener() {
			@Override
			public void onRingRequestSuccess(Bitmap bitmap, String ringPathInFS, int index) {
				showImage(bitmap);
			}

			@Override
			public void onRingRequestError(ErrorData errorData) {
				// Any cache failure, whatever its error, falls through to a download of the same
				// index and size.
				getWelnonexService().sendGetRingImageRequest(_ringInfo.id, _imageIndex, GetRingImageRequest.ImageSize.full, new RingsRequestListener() {
					@Override
					public void onRingRequestSuccess(Bitmap bitmap, String ringPathInFS, int index) {
						showImage(bitmap);
					}

					@Override
					public void onRingRequestError(ErrorData errorData) {
						// Only RINGIMAGE_CONNECTION_ERROR gets the internet dialog; other codes
						// show the generic error.
						if (errorData.getErrorCode() == ErrorData.ErrorCode.RINGIMAGE_CONNECTION_ERROR) {
							showInternetConnectionError();
						} else {
							showDefaultErrorDialog();
						}
					}
				});
			}
		});
	}

	private void showImage(final Bitmap bitmap) {
		// The listeners are not assumed to run on the UI thread, so the bitmap is set inside
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_imageView.setImageBitmap(bitmap);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
