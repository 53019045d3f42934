/*
 * Final step of making a ring from taken pictures. It lays out the thumbnails named in the intent
 * as fixed-size image views and takes a title and a note. Create requires a non-blank title,
 * builds the metadata with the page count and hands it, with the image names, to the service's
 * ringify queue. If queueing is refused, an error dialog shows and the screen stays. On success it
 * reports page, flash and retake counts to stats and finishes with RESULT_OK.
 */
package com.welnonex.ui.activities.ringify;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnonex.communication.pojos.ringify.RingifySetMetaDataToSend;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.logic.infrastructure.stats.StatsParams;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;

import java.util.ArrayList;

/**
 * The second step of ringify: the pages just taken, and the new ring's title and note. Create
 * queues the pages to be sent, and the screen closes with RESULT_OK.
 */
public class RingifyNewRingActivity extends BaseSherlockActivity {

	/**
	 * Full-size image names from the intent; their count becomes both imagesnum and the Pages
	 * stat.
	 */
	private ArrayList<String> _imageNames;
	private EditText _titleEditText;
	private EditText _noteEditText;
	private View _createButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringify_new_ring_layout);
		getSupportActionBar().setTitle(R.string.create_ring_title);
		setActionBarBackground();
		_imageNames = getIntent().getStringArrayListExtra("ring_taken_image_names_key");
		ArrayList<String> thumbnailNames = getIntent().getStringArrayListExtra("ring_taken_image_thumbnail_names_key");
		LinearLayout thumbnails = (LinearLayout) findViewById(R.id.ringify_new_ring_thumbnails_container);
		// Dimension resources come back in pixels and are truncated to int for the layout params.
		int width = (int) getResources().getDimension(R.dimen.ring_image_width);
		int height = (int) getResources().getDimension(R.dimen.ring_image_height);
		for (String thumbnailName : thumbnailNames) {
			ImageView thumbnail = new ImageView(this);
			thumbnail.setLayoutParams(new LinearLayout.LayoutParams(width, height));
			// Padding is 4 raw pixels on each side and is not scaled by density.
			thumbnail.setPadding(4, 4, 4, 4);
			thumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnailName));
			thumbnails.addView(thumbnail);
		}
		_titleEditText = (EditText) findViewById(R.id.ringify_new_ring_title_edit_text);
		_noteEditText = (EditText) findViewById(R.id.ringify_new_ring_note_edit_text);
		_createButton = findViewById(R.id.ringify_new_ring_create_button);
		_createButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createRing();
			}
		});
		connectToService();
	}

	/**
	 * Create works once the service that queues the job is bound.
	 */
	@Override
	protected void onServiceReady() {
		// Enabling the button here ties Create to a bound service, which createRing needs for
		// getWelnonexService.
		_createButton.setEnabled(true);
	}

	private void createRing() {
		String title = _titleEditText.getText().toString().trim();
		// A title of only spaces trims to empty and is rejected with an inline error on the field.
		if (title.length() == 0) {
			_titleEditText.setError(getString(R.string.ringify_title_missing));
			return;
		}
		RingifySetMetaDataToSend metadata = new RingifySetMetaDataToSend();
		metadata.title = title;
		metadata.ringifynote = _noteEditText.getText().toString().trim();
		metadata.imagesnum = _imageNames.size();
		// A false result from addRingifyJob shows the generic error and keeps the screen open with
		// its input.
		if (!getWelnonexService().addRingifyJob(metadata, _imageNames.toArray(new String[_imageNames.size()]))) {
			showDefaultErrorDialog();
			return;
		}
		StatsParams params = new StatsParams();
		params.put("Pages", _imageNames.size());
		// Counts the caller did not pass default to 0.
		params.put("Flash", getIntent().getIntExtra("num_flash_image", 0));
		params.put("Retakes", getIntent().getIntExtra("num_ritake_image", 0));
		Stats.reportStatisticsEvent("Ringify", params);
		setResult(Activity.RESULT_OK);
		finish();
	}
}
