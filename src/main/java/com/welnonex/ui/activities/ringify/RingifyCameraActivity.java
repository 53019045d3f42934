/*
 * Runs a full-screen portrait camera screen that captures up to five photographed pages one at a
 * time and passes their saved file paths to RingifyNewRingActivity. The screen switches between a
 * live-preview mode and a review mode, both held in _currentMenuType. updateMenuView swaps which
 * bottom-bar icons show, and the three bar buttons act according to that mode. Each shot is
 * rotated to portrait, then a background task writes a JPEG and a thumbnail and records their
 * paths in two parallel lists indexed by page number minus one. Next page, retake and done all go
 * through waitForStoreImageThread first, which waits until _storeImageThread is cleared.
 */
package com.welnonex.ui.activities.ringify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnonex.WelnonexApplication;
import com.welnonex.db.SharedPreffsManager;
import com.welnonex.filesystem.FileSystemManager;
import com.welnonex.library.R;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.Stats;
import com.welnonex.service.WelnonexBackgroundTask;
import com.welnonex.ui.dialogs.ConfirmationDialog;
import com.welnonex.ui.dialogs.DialogTheme;
import com.welnonex.ui.dialogs.IOnButtonClickListener;
import com.welnonex.ui.dialogs.NotificationDialog;
import com.welnonex.ui.imagezoom.ImageViewTouch;
import com.welnonex.ui.infrastructure.BaseSherlockActivity;
import com.welnonex.utils.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RingifyCameraActivity extends BaseSherlockActivity implements SurfaceHolder.Callback {

	/**
	 * Request code for RingifyNewRingActivity; onActivityResult only acts on a result with this
	 * code.
	 */
	private static final int RINGIFY_NEW_RING_ACTIVITY = 0;
	/**
	 * Upper bound on pages: the next-page button refuses once _imagesCount reaches this value, so
	 * page 5 is the last page that can be captured.
	 */
	public static final int RINGIFY_MAX_TAKEN_IMAGES_RING_ACTIVITY = 5;

	private FrameLayout _cameraImagePreviewContainer;
	private SurfaceHolder _surfaceHolder = null;
	private SurfaceView _cameraSurfaceView;
	/**
	 * Decides what the three bar buttons do: TAKE_IMAGE during live preview, VIEW_IMAGE once a
	 * shot has been taken and shown.
	 */
	private ScreenType _currentMenuType = ScreenType.TAKE_IMAGE;
	/**
	 * Set only after Camera.startPreview succeeds; stopPreview and surfaceDestroyed clear it when
	 * they release the camera.
	 */
	private boolean _previewing = false;
	private TextView _cameraTopLineTextView;
	/**
	 * One-based number of the page being captured; it also names the files and gives the list slot
	 * (_imagesCount - 1). A retake leaves it unchanged, so the new shot overwrites that page.
	 */
	private int _imagesCount = 1;
	/**
	 * Rotated copy of the latest shot; it is shown in the preview and also read by the store task,
	 * and is recycled before the next shot replaces it.
	 */
	private Bitmap _rotatedBmp = null;
	private ImageViewTouch _imagePreviewView;
	/**
	 * Non-null while a shot is being written to storage; the store task sets it back to null in
	 * its finally block, and waitForStoreImageThread polls for that.
	 */
	private volatile Thread _storeImageThread = null;
	/**
	 * Parallel to _imageThumbnailNames: full image and thumbnail paths, one entry per page at
	 * index page number minus one; both lists are passed to RingifyNewRingActivity.
	 */
	private ArrayList<String> _imageNames = new ArrayList<String>();
	private ArrayList<String> _imageThumbnailNames = new ArrayList<String>();
	/**
	 * Becomes true after the first page is stored; it decides whether leaving the screen asks for
	 * confirmation.
	 */
	private boolean _isImageTaken = false;
	private static final String THUMBNAIL_FILE_SUFFIC = "_thumbnail.jpg";
	private static final String JPEG_FILE_SUFFIC = ".jpg";
	private Camera _camera;
	private LinearLayout _cancelContainer;
	private LinearLayout _retakeContainer;
	private LinearLayout _nextPageContainer;
	private LinearLayout _cameraContainer;
	private LinearLayout _doneContainer;
	private LinearLayout _lightContainer;

	/**
	 * Shared guard that makes further center-button taps do nothing while a capture or page change
	 * is in progress; it is cleared by the picture callback, stopPreview, initScreen, the error
	 * paths and the next-page runnable.
	 */
	AtomicBoolean _cameraCenterButtonDisabled = new AtomicBoolean(false);
	protected ProgressDialog _progressDialog;

	private ImageView _cameraMenuLightImageView;
	private boolean _isFlashOn;
	/**
	 * Chosen picture size in portrait terms: width comes from Camera.Size.height and height from
	 * Camera.Size.width. Zero means no size has been chosen yet, so the search in startPreview
	 * runs only once per activity.
	 */
	private int _cameraBestWidth;
	private int _cameraBestHeight;
	/**
	 * Prefix from preferences that goes before the page number in every stored file name.
	 */
	private String _ringifyFileUniquePrefix;
	private static final int MAX_COMPRESSION_VALUE = 100;

	/**
	 * Polling interval, in milliseconds, used while waiting for the store task to finish.
	 */
	private static final int WAIT_TIME_TO_FINISH_SAVING_THE_IMAGE = 250;
	public static final String INTENT_PARAM_JPEG_COMPRESSION = "Jpeg_Compression";
	public static final String INTENT_PARAM_MAX_HEIGHT = "Max_Height";
	public static final String INTENT_PARAM_MAX_WIGHT = "Max_Wight";
	/**
	 * Read from the launching intent and left at 0 if the extras are missing; a compression of 0
	 * falls back to MAX_COMPRESSION_VALUE when saving.
	 */
	private int _jpegCompression;
	private int _imageMaxHeight;
	private int _imageMaxWight;
	private boolean _isCanceled = false;

	private boolean _isFlashAvailable = false;
	/**
	 * Counters passed to the next activity: retakes made with the left button in review mode, and
	 * each time the torch is switched on.
	 */
	private int _countOfRetakeImages = 0;
	private int _countOfFlashImages = 0;
	private boolean _isAutoFocusSupported = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.ringify_camera_layout);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// Keeps the display awake and hides the status bar while the camera is in use.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Portrait is fixed because capture and preview are rotated by a fixed 90 or 270 degrees,
		// and the size search swaps width and height on that basis.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		_cameraSurfaceView = (SurfaceView) findViewById(R.id.camera_surface_view);
		_isFlashAvailable = DeviceUtils.hasFlash();
		_isAutoFocusSupported = DeviceUtils.hasAutoFocus();
		SharedPreffsManager prefs = WelnonexApplication.getPreferneces();
		_ringifyFileUniquePrefix = prefs.getRingifyUniquePrefix();
		Intent intent = getIntent();
		// getExtras() is null when the intent carries no extras; the resulting exception is logged
		// and the three values keep their default of 0.
		try {
			_jpegCompression = intent.getExtras().getInt(INTENT_PARAM_JPEG_COMPRESSION);
			_imageMaxHeight = intent.getExtras().getInt(INTENT_PARAM_MAX_HEIGHT);
			_imageMaxWight = intent.getExtras().getInt(INTENT_PARAM_MAX_WIGHT);
		} catch (Exception e) {
			Logger.w(e, "Failed on getiing extras");
		}
		_cancelContainer = (LinearLayout) findViewById(R.id.camera_menu_cancel_container);
		_retakeContainer = (LinearLayout) findViewById(R.id.camera_menu_retake_container);
		_nextPageContainer = (LinearLayout) findViewById(R.id.camera_manu_next_page_container);
		_cameraContainer = (LinearLayout) findViewById(R.id.camera_manu_camera_container);
		_doneContainer = (LinearLayout) findViewById(R.id.camera_menu_done_container);
		_lightContainer = (LinearLayout) findViewById(R.id.camera_menu_light_container);
		_cameraImagePreviewContainer = (FrameLayout) findViewById(R.id.camera_image_preview_container);
		_cameraTopLineTextView = (TextView) findViewById(R.id.camera_top_line_text_view);
		_imagePreviewView = (ImageViewTouch) findViewById(R.id.camera_image_preview_web_view);
		_cameraMenuLightImageView = (ImageView) findViewById(R.id.camera_menu_light_image_view);
		// Puts the bar into take-image mode before the camera exists; the camera itself is started
		// from surfaceCreated once the surface is ready.
		initScreen();

		if (_surfaceHolder == null) {
			_surfaceHolder = _cameraSurfaceView.getHolder();
			// The push-buffer type is required for camera preview surfaces on older Android
			// releases and is ignored on newer ones.
			_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Registers this activity for surface events: surfaceCreated starts the preview and
		// surfaceDestroyed releases the camera.
		_surfaceHolder.addCallback(this);
		// A tap on the preview triggers a one-off autofocus, only on devices reporting autofocus
		// support and only while previewing with an open camera.
		if (_isAutoFocusSupported) {
			_cameraSurfaceView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (_previewing && _camera != null) {
						try {
							_camera.autoFocus(null);
							Logger.log(Logger.LogLevel.INFO, "Auto focusing");
						} catch (Exception e) {
							Logger.e(e, "CAMERA Failed auto focusing");
						}
					}

				}
			});
		}

		// Left button: cancel in take-image mode, retake in review mode. Its own flag drops
		// repeated clicks until the handler returns.
		findViewById(R.id.camera_menu_left_item_container).setOnClickListener(new OnClickListener() {

			AtomicBoolean buttonDisabled = new AtomicBoolean(false);

			@Override
			public void onClick(View v) {
				if (!buttonDisabled.get()) {
					buttonDisabled.set(true);
					try {
						switch (_currentMenuType) {
						case TAKE_IMAGE:
							checkIfExitFromScreen();
							break;
						case VIEW_IMAGE:
							// A retake is ignored if preview has already restarted; the retake
							// counter goes up before the camera reopens for the same page number.
							if (!_previewing) {
								_countOfRetakeImages++;
								changeToRetake();
							}
							break;
						}
					} catch (Exception e) {
						Logger.e(e, "CAMERA Error clicking left button");
					} finally {
						buttonDisabled.set(false);
					}
				}
			}
		});

		// Center button: capture in take-image mode, next page in review mode. It uses the
		// activity-wide guard because a capture finishes later, in mPictureCallback, which clears
		// the guard.
		findViewById(R.id.camera_menu_center_item_container).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!_cameraCenterButtonDisabled.get()) {
					_cameraCenterButtonDisabled.set(true);
					switch (_currentMenuType) {
					case TAKE_IMAGE:
						try {
							if (_previewing && _camera != null) {
								Logger.log(Logger.LogLevel.DEBUG, "CAM Take Picure" + System.currentTimeMillis());
								// This non-cancelable saving dialog stays up until
								// mPictureCallback or an error path dismisses it.
								_progressDialog = ProgressDialog.show(RingifyCameraActivity.this,
										getString(R.string.saving), getString(R.string.please_wait), true, false);
								_progressDialog.setCanceledOnTouchOutside(false);
								// Only the JPEG callback is supplied; the shutter and raw
								// callbacks are null.
								_camera.takePicture(null, null, mPictureCallback);
								Logger.log(Logger.LogLevel.DEBUG, "Done taking Picure" + System.currentTimeMillis());
							}

						} catch (Exception e) {
							Logger.e(e, "CAMERA Failed trying to take a picture");
							// On failure the dialog and the button guard are reset here, because
							// mPictureCallback will not run to do it.
							if (_progressDialog != null && _progressDialog.isShowing()) {
								_progressDialog.dismiss();
							}
							_cameraCenterButtonDisabled.set(false);
							final NotificationDialog messageDialog = new NotificationDialog(RingifyCameraActivity.this,
									0, getString(R.string.title_camera_no_open),
									getString(R.string.camera_problem_msg), getString(R.string.close), DialogTheme.DARK);
							messageDialog.setOnButtonClickListener(new IOnButtonClickListener() {

								@Override
								public void onButtonClick() {
									messageDialog.dismiss();
									initScreen();

								}
							});
							messageDialog.show();
						}
						break;
					case VIEW_IMAGE:
						// Next page first waits for the previous page to finish saving, so the
						// store task has used _imagesCount for its file names and list slot before
						// the count goes up.
						waitForStoreImageThread(new Runnable() {

							@Override
							public void run() {
								try {
									// Example: with _imagesCount at 4 the check passes, the camera
									// reopens and the label shows page 5. At 5 the limit dialog
									// appears and the count stays the same.
									if (_imagesCount < RINGIFY_MAX_TAKEN_IMAGES_RING_ACTIVITY) {
										_currentMenuType = ScreenType.TAKE_IMAGE;
										updateMenuView();
										Logger.log(Logger.LogLevel.DEBUG, "CAM Text page" + System.currentTimeMillis());
										// The camera was released after the shot, so preview
										// restarts by reopening it; the remembered flash state is
										// then applied again to the newly opened camera.
										startPreview();
										if (_isFlashOn) {
											turnFlashOn();
										} else {
											turnFlashOff();
										}
										_imagePreviewView.setVisibility(View.GONE);
										_imagesCount++;
										_cameraTopLineTextView.setText(getString(R.string.page) + " " + _imagesCount);
									} else {
										final NotificationDialog messageDialog = new NotificationDialog(
												RingifyCameraActivity.this, 0,
												getString(R.string.create_ring_title),
												getString(R.string.ringify_max_number_of_images_msg),
												getString(R.string.close), DialogTheme.DARK);
										messageDialog.setOnButtonClickListener(new IOnButtonClickListener() {

											@Override
											public void onButtonClick() {
												messageDialog.dismiss();
											}
										});
										messageDialog.show();
									}

								} catch (Exception e) {
									Logger.e(e, "CAMERA Error trying to start previewing the camera");
								} finally {
									_cameraCenterButtonDisabled.set(false);
								}

							}
						}, getString(R.string.saving), getString(R.string.please_wait));
						break;
					}
				}
			}
		});

		// Right button: toggles the torch in take-image mode; in review mode it ends capture and
		// opens the ring screen.
		findViewById(R.id.camera_menu_right_item_container).setOnClickListener(new OnClickListener() {

			AtomicBoolean buttonDisabled = new AtomicBoolean(false);

			@Override
			public void onClick(View v) {
				if (!buttonDisabled.get()) {
					buttonDisabled.set(true);
					try {
						switch (_currentMenuType) {
						case TAKE_IMAGE:
							if (_isFlashOn) {
								turnFlashOff();
							} else {
								turnFlashOn();
							}
							break;
						case VIEW_IMAGE:
							_imagePreviewView.setVisibility(View.VISIBLE);
							// The mode is reset before leaving, and onResume resets it again when
							// this screen comes back.
							_currentMenuType = ScreenType.TAKE_IMAGE;
							startRingifyNewRingActivity();
							break;
						}
					} catch (Exception e) {
						Logger.e(e, "CAMERA Error in right button");
					}
					buttonDisabled.set(false);
				}
			}
		});

		// Reports the start of a capture session to statistics.
		Stats.startingRingify();
	}

	/**
	 * Puts both path lists, the process id and the two counters into the intent, then launches
	 * only after the last page has finished saving, so the lists are complete.
	 */
	private void startRingifyNewRingActivity() {
		final Intent myIntent = new Intent(this, RingifyNewRingActivity.class);
		myIntent.putExtra("ring_taken_image_names_key", _imageNames);
		myIntent.putExtra("ring_taken_image_thumbnail_names_key", _imageThumbnailNames);
		myIntent.putExtra("camera_process_id_key", android.os.Process.myPid());
		myIntent.putExtra("num_flash_image", _countOfFlashImages);
		myIntent.putExtra("num_ritake_image", _countOfRetakeImages);
		waitForStoreImageThread(new Runnable() {

			@Override
			public void run() {
				// This dismisses the activity's capture dialog field; if a wait dialog was shown,
				// waitForStoreImageThread closes it before this runs.
				_progressDialog.dismiss();
				startActivityForResult(myIntent, RINGIFY_NEW_RING_ACTIVITY);
			}
		}, getString(R.string.saving), getString(R.string.please_wait));

	}

	/**
	 * When no store task is active, runs the runnable at once on the calling thread. Otherwise it
	 * shows a progress dialog, polls _storeImageThread every 250 ms on a background thread, and
	 * runs the runnable on the UI thread once the field is null. On that delayed path, exceptions
	 * from the runnable are logged rather than thrown.
	 */
	private void waitForStoreImageThread(final Runnable runnable, final String title, final String message) {
		if (_storeImageThread == null) {
			runnable.run();
		} else {
			new AsyncTask<Void, Void, Void>() {

				// Local dialog for the wait; it shadows the activity's _progressDialog, so only
				// the wait dialog is touched inside this task.
				ProgressDialog _progressDialog;

				@Override
				protected void onPreExecute() {
					try {
						// If the dialog fails to show it stays null; onPostExecute checks for that
						// before dismissing.
						this._progressDialog = ProgressDialog.show(RingifyCameraActivity.this, title, message, true);
					} catch (Exception e) {
						// Don't mind, doesn't matter much
					}
				}

				@Override
				protected Void doInBackground(Void[] params) {
					// The field is volatile, so this loop sees the store task clear it;
					// interruptions are ignored and polling continues.
					while (_storeImageThread != null) {
						try {
							Thread.sleep(WAIT_TIME_TO_FINISH_SAVING_THE_IMAGE);
						} catch (InterruptedException e) {
							// Don't mind, doesn't matter much
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						if (_progressDialog != null) {
							this._progressDialog.dismiss();
						}
						runnable.run();
					} catch (Exception e) {
						Logger.e(e,
								"Error running runnable after waiting for image store thread. Someone did not handle his exceptions right !");
					}
				}

			}.execute(null, null, null);
		}
	}

	/**
	 * Receives the JPEG bytes after takePicture. It releases the camera, switches to review mode,
	 * decodes and rotates the shot, shows it, and starts the background task that saves it. The
	 * saving dialog is dismissed at the end whether or not decoding succeeded.
	 */
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, Camera camera) {
			if (!_isCanceled) {
				Logger.log(Logger.LogLevel.DEBUG, "CAM PictureCallback" + System.currentTimeMillis());
				// The camera is released here, not only stopped, so the next preview has to reopen
				// it through startPreview.
				stopPreview();
				if (_rotatedBmp != null) {
					// The preview lets go of the bitmap before it is recycled.
					_imagePreviewView.setImageBitmap(null);
					_rotatedBmp.recycle();
				}
				_currentMenuType = ScreenType.VIEW_IMAGE;
				_cameraTopLineTextView.setText(getString(R.string.page) + " " + _imagesCount);
				_imagePreviewView.setVisibility(View.VISIBLE);
				if (_cameraImagePreviewContainer.getVisibility() != View.VISIBLE) {
					_cameraImagePreviewContainer.setVisibility(View.VISIBLE);
				}
				updateMenuView();
				// The center button is enabled again in review mode while saving continues in the
				// background; a next-page tap waits for that save.
				_cameraCenterButtonDisabled.set(false);
				Logger.log(Logger.LogLevel.DEBUG, "CAM PictureCallback, Decoding bitmap" + System.currentTimeMillis()
						+ "  1");
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size below 1 is treated as 1, so the JPEG is decoded at full
				// resolution.
				options.inSampleSize = -1;
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int width = 0;
				int height = 0;
				if (bmp != null) {
					width = bmp.getWidth();
					height = bmp.getHeight();
				}
				Logger.log(Logger.LogLevel.DEBUG, "CAM PictureCallback, Rotating bitmap" + System.currentTimeMillis()
						+ "  2");
				// Rotates the sensor's landscape image to portrait: 270 degrees for one model
				// matched by Build.MODEL, 90 degrees for every other model, matching the display
				// orientation set in startPreview.
				Matrix matrix = new Matrix();
				if (Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
					matrix.postRotate(270.0f);
				} else {
					matrix.postRotate(90.0f);
				}
				// If decoding failed, both sizes stay 0: nothing is shown or stored, but the
				// screen stays in review mode.
				if (width > 0 && height > 0) {
					// Filtering gives a smoother rotated copy; the decoded original is recycled
					// straight after, so only the rotated bitmap stays in memory.
					_rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
					if (bmp != null) {
						bmp.recycle();
					}
					// The task names both files from the prefix and the page number, for example
					// prefix + 2 + .jpg and prefix + 2 + _thumbnail.jpg for page 2, so a retake of
					// a page overwrites that page's files.
					_storeImageThread = new WelnonexBackgroundTask(new Runnable() {

						@Override
						public void run() {
							try {
								File filesDirPath = getFilesDir();
								String imagePath = filesDirPath.getAbsolutePath() + "/" + _ringifyFileUniquePrefix
										+ _imagesCount + JPEG_FILE_SUFFIC;
								String imageThumbnailPath = filesDirPath.getAbsolutePath() + "/"
										+ _ringifyFileUniquePrefix + _imagesCount + THUMBNAIL_FILE_SUFFIC;
								// Example: an intent compression of 80 is used as it is, while 0
								// or a negative value falls back to 100.
								int jpegCompressionRatio = MAX_COMPRESSION_VALUE;
								if (_jpegCompression > 0) {
									jpegCompressionRatio = _jpegCompression;
								}
								Logger.log(Logger.LogLevel.DEBUG, "StoreImageThread saving compressed image "
										+ System.currentTimeMillis());
								FileSystemManager.saveJpegImageToInternalStorage(getApplicationContext(),
										_ringifyFileUniquePrefix + _imagesCount + JPEG_FILE_SUFFIC, _rotatedBmp,
										jpegCompressionRatio);
								Logger.log(Logger.LogLevel.DEBUG, "StoreImageThread creating thumbnail "
										+ System.currentTimeMillis());
								// The thumbnail is decoded back from the JPEG just written,
								// bounded by the ring image dimensions, so it depends on the save
								// above succeeding.
								Bitmap thumbnail = FileSystemManager.decodeFile(
										RingifyCameraActivity.this,
										filesDirPath.getAbsolutePath() + "/",
										_ringifyFileUniquePrefix + _imagesCount + JPEG_FILE_SUFFIC,
										(int) getResources().getDimension(R.dimen.ring_image_width),
										(int) getResources().getDimension(R.dimen.ring_image_height));
								Logger.log(Logger.LogLevel.DEBUG, "StoreImageThread storing thumbnail "
										+ System.currentTimeMillis() + "  5");

								if (thumbnail != null) {
									FileSystemManager.saveJpegImageToInternalStorage(getApplicationContext(),
											_ringifyFileUniquePrefix + _imagesCount + THUMBNAIL_FILE_SUFFIC,
											thumbnail, MAX_COMPRESSION_VALUE);
								}

								Logger.log(Logger.LogLevel.DEBUG, "CAM PictureCallback" + System.currentTimeMillis()
										+ "  6");

								// After a retake the slot for this page already exists and is
								// replaced; for a new page the lists are one entry short and the
								// paths are appended. Example: first shot of page 3 with size 2
								// appends, and a retake of page 3 with size 3 sets index 2.
								if (_imageNames.size() > _imagesCount - 1) {
									_imageNames.set(_imagesCount - 1, imagePath);
									_imageThumbnailNames.set(_imagesCount - 1, imageThumbnailPath);
								} else {
									_imageNames.add(imagePath);
									_imageThumbnailNames.add(imageThumbnailPath);
								}
								Logger.log(Logger.LogLevel.DEBUG, "CAM _isImageTaken = true;"
										+ System.currentTimeMillis());
								_isImageTaken = true;
								if (thumbnail != null) {
									thumbnail.recycle();
								}
							} catch (Exception e) {
								Logger.e(e, "Error running image storage thread");
								// After any failure this waits until the finally block below
								// clears the field, then returns to take-image mode for the same
								// page.
								changeToRetake();
							} finally {
								// Clearing the field is what releases every caller waiting in
								// waitForStoreImageThread.
								synchronized (_storeImageThread) {
									_storeImageThread = null;
								}
							}

						}
					}, RingifyCameraActivity.this.getWelnonexService(), "StoreImageThread");

					// The preview shows the rotated bitmap while the task reads the same bitmap to
					// save it; the next shot recycles it only after detaching it from the view.
					_imagePreviewView.setImageBitmap(_rotatedBmp);
					_storeImageThread.start();
				}
				if (_progressDialog != null && _progressDialog.isShowing()) {
					_progressDialog.dismiss();
				}
			}
			_isCanceled = false;
		}
	};

	/**
	 * Returns to live preview for the current page after any pending save, without changing
	 * _imagesCount. runOnUiThread keeps the view and camera work on the UI thread whichever thread
	 * makes the call.
	 */
	private void changeToRetake() {
		waitForStoreImageThread(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_currentMenuType = ScreenType.TAKE_IMAGE;
						updateMenuView();
						startPreview();
						// Only turns the torch back on; if it was off, the newly opened camera
						// keeps its default flash setting.
						if (_isFlashOn) {
							turnFlashOn();
						}
						_imagePreviewView.setVisibility(View.GONE);
					}
				});

			}
		}, getString(R.string.please_wait), "");

	}

	/**
	 * Resets the center guard and puts the bar into take-image mode; the camera is not touched.
	 */
	private void initScreen() {
		if (_cameraCenterButtonDisabled != null) {
			_cameraCenterButtonDisabled.set(false);
		}
		_currentMenuType = ScreenType.TAKE_IMAGE;
		updateMenuView();
	}

	/**
	 * Take-image mode shows capture, cancel and, on devices with a flash, light; review mode shows
	 * retake, next page and done instead. The light container only changes on devices that have a
	 * flash.
	 */
	private void updateMenuView() {
		switch (_currentMenuType) {
		case TAKE_IMAGE:
			_cameraContainer.setVisibility(View.VISIBLE);
			if (_isFlashAvailable) {
				_lightContainer.setVisibility(View.VISIBLE);
			}
			_cancelContainer.setVisibility(View.VISIBLE);
			_retakeContainer.setVisibility(View.INVISIBLE);
			_nextPageContainer.setVisibility(View.INVISIBLE);
			_doneContainer.setVisibility(View.INVISIBLE);
			break;
		case VIEW_IMAGE:
			_cameraContainer.setVisibility(View.INVISIBLE);
			if (_isFlashAvailable) {
				_lightContainer.setVisibility(View.INVISIBLE);
			}
			_cancelContainer.setVisibility(View.INVISIBLE);
			_retakeContainer.setVisibility(View.VISIBLE);
			_nextPageContainer.setVisibility(View.VISIBLE);
			_doneContainer.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Releases the camera only while previewing, after which startPreview has to reopen it; the
	 * center guard is cleared either way.
	 */
	private void stopPreview() {
		if (_camera != null && _previewing) {
			_camera.stopPreview();
			_camera.release();
			_camera = null;
			_previewing = false;
		}
		if (_cameraCenterButtonDisabled != null) {
			_cameraCenterButtonDisabled.set(false);
		}
	}

	/**
	 * Does nothing if already previewing. Otherwise it opens the default camera, binds it to the
	 * surface, sets portrait orientation, autofocus and picture size, then starts preview. A
	 * failure to open, configure or start the camera shows a dialog that finishes the activity; a
	 * failure to set the display in the first block is only logged.
	 */
	private void startPreview() {
		if (!_previewing) {
			try {
				_camera = Camera.open();
			} catch (Exception e) {
				Logger.e(e, "CAMERA Error opening camera");
				final NotificationDialog messageDialog = new NotificationDialog(RingifyCameraActivity.this, 0,
						getString(R.string.title_camera_no_open), getString(R.string.camera_problem_msg),
						getString(R.string.close), DialogTheme.DARK);
				messageDialog.setOnButtonClickListener(new IOnButtonClickListener() {

					@Override
					public void onButtonClick() {
						messageDialog.dismiss();
						finish();
					}
				});
				messageDialog.show();
			}
			// Camera.open returns null when the device has no back-facing camera, and the field is
			// also null after an open failure, so both cases skip setup.
			if (_camera != null) {
				try {
					_camera.setPreviewDisplay(_surfaceHolder);
					// Uses the same model check as the capture rotation, so the on-screen preview
					// and the saved image turn the same way.
					if (Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
						_camera.setDisplayOrientation(270);
					} else {
						_camera.setDisplayOrientation(90);
					}
				} catch (IOException e) {
					Logger.e(e, "CAMERA Failed on set display");
					Logger.catchAll(e);
				}
				try {
					Camera.Parameters parameters = _camera.getParameters();
					if (_isAutoFocusSupported) {
						List<String> focusModes = parameters.getSupportedFocusModes();
						if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						}
					}
					// The search runs only while no size is cached; later calls reuse the chosen
					// size.
					if (_cameraBestWidth == 0 || _cameraBestHeight == 0) {
						List<Size> sizes = parameters.getSupportedPictureSizes();
						// Iterate through all available resolutions and find the one
						// closest to the requested maximum resolution without exceeding it
						int selectedindex = 0;
						// resX + resY => minimum value for that
						if (sizes != null) {
							int selectedcalc = 99999999;
							int calc;
							for (int i = 0; i < sizes.size(); i++) {
								// Camera sizes are landscape, so size.height is compared with the
								// maximum width and size.width with the maximum height. A size
								// fits only if it exceeds neither limit, and the fitting size with
								// the smallest total shortfall wins. Example: with limits of 800
								// wide by 1200 high, 1600x1200 fails, 1024x768 leaves 32 + 176 =
								// 208 and 640x480 leaves 320 + 560 = 880, so 1024x768 is chosen.
								calc = _imageMaxWight - sizes.get(i).height;
								int calc2 = _imageMaxHeight - sizes.get(i).width;
								if (calc >= 0 && calc2 >= 0) {
									calc += calc2;
									if (calc < selectedcalc) {
										selectedcalc = calc;
										selectedindex = i;
									}
								}
							}
							// If no size fits, index 0 stays selected and the first listed size is
							// used; with no extras both limits are 0, so this always happens.
							try {
								// Stored swapped into portrait terms; the setPictureSize call
								// below swaps them back into the camera's landscape order.
								_cameraBestWidth = sizes.get(selectedindex).height;
								_cameraBestHeight = sizes.get(selectedindex).width;
							} catch (Exception ex) {
								Logger.e(ex, "CAMERA Error on set picture size ");
							}
						}
					}
					// update selected resolution
					parameters.setPictureSize(_cameraBestHeight, _cameraBestWidth);
					_camera.setParameters(parameters);
					_camera.setPreviewDisplay(_surfaceHolder);
				} catch (IOException e) {
					Logger.e(e, "CAMERA Error starting camera");
					try {
						_camera.release();
						_camera = null;
					} catch (Exception e2) {
						// Just avoid whatever the exception was
					}
					showDialog("Failed to start camera", "Error", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					return;
				} catch (Exception e) {
					Logger.e(e, "CAMERA Error starting the camera");
					try {
						_camera.release();
						_camera = null;
					} catch (Exception e2) {
						// Just avoid whatever the exception was
					}
					showDialog("Failed to start camera", "Error", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					return;
				}
				// A parameter failure above released the camera and returned. _previewing becomes
				// true only if this call succeeds.
				try {
					_camera.startPreview();
					_previewing = true;
				} catch (Exception e2) {
					Logger.e(e2, "CAMERA Error starting camera preview");
					try {
						_camera.release();
					} catch (Exception e) {
						Logger.e(e, "CAMERA Error releasing camera after last exception");
					}

					final NotificationDialog messageDialog = new NotificationDialog(RingifyCameraActivity.this, 0,
							getString(R.string.title_camera_no_open), getString(R.string.camera_problem_msg),
							getString(R.string.close), DialogTheme.DARK);
					messageDialog.setOnButtonClickListener(new IOnButtonClickListener() {

						@Override
						public void onButtonClick() {
							messageDialog.dismiss();
							finish();
							initScreen();
						}
					});
					messageDialog.show();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the camera, if it is still previewing, before the activity goes away.
		stopPreview();
		super.onDestroy();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Dismisses any capture dialog so it does not outlive the surface, then releases the
		// camera; surfaceCreated reopens it when the surface comes back.
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		try {
			if (_camera != null) {
				_camera.stopPreview();
				_previewing = false;
				_camera.release();
				_camera = null;
			}
		} catch (Exception e) {
			Logger.e(e, "CAMERA Error on stop preview");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Nothing to do here
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
		// Each new surface starts with the torch off, which also resets _isFlashOn and the light
		// icon on devices with a flash.
		turnFlashOff();
	}

	private enum ScreenType {
		TAKE_IMAGE, VIEW_IMAGE
	}

	/**
	 * Uses torch mode, so the light stays on through preview and capture. It does nothing without
	 * a flash or an open camera. Each call that gets past that check adds one to the flash counter
	 * before applying the mode, including calls that restore the torch after a page change or
	 * retake.
	 */
	public void turnFlashOn() {
		try {
			if (_isFlashAvailable && _camera != null) {
				Camera.Parameters p = _camera.getParameters();
				_countOfFlashImages++;
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				_camera.setParameters(p);
				_isFlashOn = true;
				if (_cameraMenuLightImageView != null) {
					_cameraMenuLightImageView.setImageResource(R.drawable.sun_full);
				}
			}
		} catch (Exception e) {
			Logger.w(e, "CAMERA Failed on turn Flash On");
		}
	}

	/**
	 * Leaves the flash counter unchanged; _isFlashOn is cleared only if the parameters were
	 * applied.
	 */
	public void turnFlashOff() {
		try {
			if (_isFlashAvailable && _camera != null) {
				Camera.Parameters p = _camera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				_camera.setParameters(p);
				_isFlashOn = false;
				if (_cameraMenuLightImageView != null) {
					_cameraMenuLightImageView.setImageResource(R.drawable.sun_empty);
				}
			}
		} catch (Exception e) {
			Logger.w(e, "CAMERA Failed on turn Flash Off");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result from the ring screen also ends this screen with RESULT_OK; any other
		// result keeps the user on the camera.
		if (resultCode == Activity.RESULT_OK && requestCode == RINGIFY_NEW_RING_ACTIVITY) {
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and goes through the same exit check as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkIfExitFromScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * With no stored page the screen closes at once without setting a result. Once a page is
	 * stored, a confirmation is shown, and its right button finishes with RESULT_OK.
	 */
	private void checkIfExitFromScreen() {
		if (_isImageTaken) {
			final ConfirmationDialog messageDialog = new ConfirmationDialog(RingifyCameraActivity.this, 0,
					getString(R.string.cancel_ring_creation),
					getString(R.string.the_images_you_captured_will_not_be_saved), getString(R.string.no),
					getString(R.string.yes), DialogTheme.DARK);
			messageDialog.setOnLeftButtonClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					messageDialog.dismiss();
				}
			});
			messageDialog.setOnRightButtonClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					messageDialog.dismiss();
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			messageDialog.show();

		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		// Each resume returns to take-image mode and hides the review image, so coming back from
		// the ring screen shows the preview surface again.
		initScreen();
		if (_imagePreviewView != null && _imagePreviewView.getVisibility() == View.VISIBLE) {
			_imagePreviewView.setVisibility(View.GONE);
		}
		super.onResume();
	}

}
