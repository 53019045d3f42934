package com.welnonex.service.callbacks;

import android.graphics.Bitmap;

import com.welnonex.communication.ErrorData;

/**
 * Told of a ring page image: the bitmap with the file it is kept in, or the error. Called on a
 * background thread.
 */
public abstract class RingsRequestListener {

	public abstract void onRingRequestSuccess(Bitmap bitmap, String ringPathInFS, int index);

	public abstract void onRingRequestError(ErrorData errorData);
}
