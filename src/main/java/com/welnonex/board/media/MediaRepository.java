package com.welnonex.board.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.welnonex.board.media.item.PostImage;
import com.welnonex.logic.infrastructure.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The images of board posts kept on the device, each full size and as a thumbnail, in the
 * app's cache folder. Other apps read a full image through the app's file provider.
 */
public class MediaRepository {

	public enum MediaSize {
		THUMBNAIL, FULL
	}

	public static final String FILE_PROVIDER_AUTHORITY = "com.welnonex.contactbox.fileprovider";
	private static final String DIRECTORY = "board_media";
	private static final int THUMBNAIL_MAX_SIZE = 200;

	private final Context _context;

	public MediaRepository(Context context) {
		_context = context;
	}

	public boolean hasImage(PostImage image, MediaSize size) {
		return file(image, size).exists();
	}

	/**
	 * Null when the image is not here.
	 */
	public Bitmap getImage(PostImage image, MediaSize size) {
		File file = file(image, size);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * Keeps the image and its thumbnail; the thumbnail is written last, so that an image with a
	 * thumbnail is whole.
	 */
	public void saveImage(PostImage image, Bitmap fullImage) {
		float scale = Math.min(1f, (float) THUMBNAIL_MAX_SIZE / Math.max(fullImage.getWidth(), fullImage.getHeight()));
		Bitmap thumbnail = Bitmap.createScaledBitmap(fullImage, Math.max(1, Math.round(fullImage.getWidth() * scale)),
				Math.max(1, Math.round(fullImage.getHeight() * scale)), true);
		if (write(fullImage, file(image, MediaSize.FULL))) {
			write(thumbnail, file(image, MediaSize.THUMBNAIL));
		}
	}

	/**
	 * A content Uri of the full image that the app's file provider serves.
	 */
	public Uri uriFor(PostImage image) {
		return FileProvider.getUriForFile(_context, FILE_PROVIDER_AUTHORITY, file(image, MediaSize.FULL));
	}

	private File file(PostImage image, MediaSize size) {
		File directory = new File(_context.getCacheDir(), DIRECTORY);
		return new File(directory, image.key() + (size == MediaSize.FULL ? ".jpg" : "_thumb.jpg"));
	}

	private boolean write(Bitmap bitmap, File file) {
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Logger.e(e, "Failed to save board image " + file.getName());
			file.delete();
			return false;
		}
	}
}
