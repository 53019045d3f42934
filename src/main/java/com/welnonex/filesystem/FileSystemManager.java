package com.welnonex.filesystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.utils.ScreensUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Knows how to deal with saving/getting bitmaps and strings from/to the internal/external storage
 *
 */
public class FileSystemManager {
	
	/**
	 * When both save flags are set, each save writes to both stores and succeeds only if both
	 * writes do.
	 */
	private boolean _saveToInternalStorage;
	private boolean _saveToExternalStorage;
	/**
	 * Chooses the store that reads and getBitmapPath use when no store is given; it should match
	 * where saves go, or reads find nothing.
	 */
	private boolean _defaultGetFromExternalStorage;
	private boolean _overrideExisting;	
	private final Context _context;	
	private static final String INTERNAL_STORAGE_IMAGE_PATH = "/Images";
	private static final String EXTERNAL_STORAGE_IMAGE_PATH = "/Android/data/com.welnonex/files/Images";
	private static final String INTERNAL_STORAGE_FILE_PATH = "/Files";
	private static final String EXTERNAL_STORAGE_FILE_PATH = "/Android/data/com.welnonex/files/Files";
	private final static String SAVE_FORMAT_FOR_IMAGE = "png";

	
	public FileSystemManager(Context context, boolean saveToInternalStorage, boolean saveToExternalStorage, boolean defaultGetFromExternalStorage, boolean overrideExisting) {
		_context = context;
		_saveToInternalStorage = saveToInternalStorage;
		_saveToExternalStorage = saveToExternalStorage;
		_defaultGetFromExternalStorage = defaultGetFromExternalStorage;
		_overrideExisting = overrideExisting;
	}
	
	/**
	 * Save image to file system
	 * @param bitmapFileName
	 *            - The file name to save the bitmap into
	 * @param bitmap
	 * @return true if succeed
	 */
	public boolean saveBitmap(String bitmapFileName, Bitmap bitmap) {
		
		// Both checks start true, so a store that is switched off counts as success; with both
		// stores off, saveBitmap returns true without writing.
		boolean externalDirSaveCheck = true;
		boolean internalDirSaveCheck = true;
		//check if we want to save an image and that the specified directory for it exists
		
		if (_saveToExternalStorage) {

			File filePath;
			String externalStorageDirPath = Environment.getExternalStorageDirectory() + "/" + EXTERNAL_STORAGE_IMAGE_PATH;
			filePath = new File(externalStorageDirPath);
			filePath.mkdirs();

			// ".png" is appended here, and getBitmap and getBitmapPath append the same suffix, so
			// callers pass the name without an extension.
			String fileNameToSaveImage = bitmapFileName + "." + SAVE_FORMAT_FOR_IMAGE;

			File file = new File(externalStorageDirPath, fileNameToSaveImage);
			externalDirSaveCheck = saveBitmapToFile(file, bitmap, _overrideExisting);
		}

		if (_saveToInternalStorage) {
			
			File filePath = _context.getFilesDir();
			
			filePath.mkdirs();

			String internalStorageImageDirPath = filePath.getAbsolutePath() + INTERNAL_STORAGE_IMAGE_PATH;
			File filePathToImagesFolderPath = new File(internalStorageImageDirPath);
			filePathToImagesFolderPath.mkdirs();

			String fileNameToSaveImage = bitmapFileName + "." + SAVE_FORMAT_FOR_IMAGE;

			File file = new File(internalStorageImageDirPath, fileNameToSaveImage);

			internalDirSaveCheck = saveBitmapToFile(file, bitmap, _overrideExisting);
		}
		

		return externalDirSaveCheck && internalDirSaveCheck;
	}
	
	/**
	 * Helper method that saves the actual bitmap to file (doesn't deal with directories etc)
	 * @param file
	 * @param bitmap
	 * @param toOverrideIfExists
	 * @return true / false according to success/fail
	 */
	private boolean saveBitmapToFile(File file, Bitmap bitmap, boolean toOverrideIfExists) {

		boolean success = false;

		if (bitmap == null) return success;

		try {
		 
			// With overriding off and the file already present, nothing is written and false is
			// returned.
			if (toOverrideIfExists || !file.exists()) {
		 
				OutputStream fOut = new FileOutputStream(file);
				// PNG is lossless, so the quality value has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut); //saving the Bitmap to a file as a PNG with quality 100
				fOut.flush();
				fOut.close(); // do not forget to close the stream
		 	 
				success = true;
				
				Logger.log(Logger.LogLevel.DEBUG, "FileSystemManager: saveToFS: saved bitmap: file.getAbsolutePath(): " + file.getAbsolutePath() + " toOverrideIfExists: " + toOverrideIfExists);
			}
		}
		
		catch (IOException e) {          
			
			Logger.catchAll(e);      
			
			Log.e("Text", "Dev: Exception: FileSystemManager: saveToFS: saveBitmapToFile: file.getAbsolutePath(): " + file.getAbsolutePath() + " toOverrideIfExists: " + toOverrideIfExists, e);            
		}   
		
		return success;
	}
	
	/**
	 * Get a Bitmap from the file system
	 * @param bitmapFileName
	 *            - The file name to load the bitmap from
	 * @param fromExternalStorage
	 * @return the bitmap, or null if it could not be loaded
	 */
	public Bitmap getBitmap(String bitmapFileName, boolean fromExternalStorage) {

		try {

			String imageDirPath = "";
			String completePathToImage = "";

			if (fromExternalStorage) {
				imageDirPath = Environment.getExternalStorageDirectory()
						+ "/" + EXTERNAL_STORAGE_IMAGE_PATH;
			} else {
				File filePath = _context.getFilesDir();

				filePath.mkdirs();

				 imageDirPath = filePath.getAbsolutePath() + INTERNAL_STORAGE_IMAGE_PATH;
			}

			String fileNameToLoadImage = bitmapFileName + "." + SAVE_FORMAT_FOR_IMAGE;
			completePathToImage = imageDirPath + "/" + fileNameToLoadImage;
			
			Logger.log(Logger.LogLevel.DEBUG, "BitmapUtils: getFromFS: completePathToImage: " + completePathToImage);
			

			return BitmapFactory.decodeFile(completePathToImage);


		} catch (Exception e) {
			Log.e("Text", "Dev: Exception: FileSystemManager: getBitmap: bitmapFileName: " + bitmapFileName + " fromExternalStorage: " + fromExternalStorage, e);
		}
		return null;
	}	
	
	/**
	 * Get a Bitmap from the file system
	 * @param bitmapFileName
	 *        - The file name to load the bitmap from
	 * @return the bitmap, or null if it could not be loaded
	 */	
	public Bitmap getBitmap(String bitmapFileName) {
		return getBitmap(bitmapFileName, _defaultGetFromExternalStorage);
	}
	
	/**
	 * Get the path the bitmap is stored under in the filesystem
	 * @param bitmapFileName
	 *        - The file name of the bitmap
	 * @return the path to the bitmap
	 */		
	public String getBitmapPath(String bitmapFileName) {
		String imageDirPath = "";
		String completePathToImage = "";

		if (_defaultGetFromExternalStorage) {
			imageDirPath = Environment.getExternalStorageDirectory()
					+ "/" + EXTERNAL_STORAGE_IMAGE_PATH;
		} 
		else {
			File filePath = _context.getFilesDir();

			filePath.mkdirs();

			 imageDirPath = filePath.getAbsolutePath() + INTERNAL_STORAGE_IMAGE_PATH;
		}

		String fileNameToLoadImage = bitmapFileName + "." + SAVE_FORMAT_FOR_IMAGE;
		completePathToImage = imageDirPath + "/" + fileNameToLoadImage;

		return completePathToImage;
		
	}	
	
	/**
	 * Saves a string to a file
	 * @param text - the string to save to the file
	 * @param fileName - the name of the file to save to
	 * @return true if the file was saved successfully, false otherwise 
	 */
	public boolean saveStringToFile(String text, String fileName) {
	
		boolean success = false;

		// A null text writes nothing in either store and returns false.
		if (text == null) return success;

		boolean externalDirSaveCheck = true;
		boolean internalDirSaveCheck = true;
		//check where we want to save the string and that the specified directory for it exists
		
		if (_saveToExternalStorage) {

			File filePath;
			String externalStorageDirPath = Environment.getExternalStorageDirectory() + "/" + EXTERNAL_STORAGE_FILE_PATH;
			filePath = new File(externalStorageDirPath);
			filePath.mkdirs();
		
			File fileToSaveTextTo = new File(externalStorageDirPath, fileName);
			
			externalDirSaveCheck = saveStringToFile(text, fileToSaveTextTo, _overrideExisting);
		}

		if (_saveToInternalStorage) {
			
			File filePath = _context.getFilesDir();
			
			filePath.mkdirs();

			String internalStorageDirPath = filePath.getAbsolutePath() + INTERNAL_STORAGE_FILE_PATH;
			File filePathToFilesFolderPath = new File(internalStorageDirPath);
			filePathToFilesFolderPath.mkdirs();

			File fileToSaveTextTo = new File(filePathToFilesFolderPath, fileName);

			internalDirSaveCheck = saveStringToFile(text, fileToSaveTextTo, _overrideExisting);
		}
		

		if (externalDirSaveCheck && internalDirSaveCheck) success = true;
		
		return success;

	}	
	
	/**
	 * Helper method that saves the actual string to file (doesn't deal with directories etc)
	 * @param text - the string to save to the file
	 * @param fileToSaveTextTo - the file object to save the data to
	 * @param toOverrideIfExists - flag indicating if we should override if the file exists
	 * @return true if the file was saved successfully, false otherwise 
	 */
	private boolean saveStringToFile(String text, File fileToSaveTextTo, boolean toOverrideIfExists) {

		boolean success = false;

		try {

			if (toOverrideIfExists || !fileToSaveTextTo.exists()) {
				FileOutputStream fos = new FileOutputStream(fileToSaveTextTo);
				try {
					// Bytes use the default charset, and getStringFromFile decodes with the default
					// charset as well.
					fos.write(text.getBytes());
					fos.flush();
				} finally {
					fos.close();
				}

				success = true;
			}

		}catch (Exception e) {
			Logger.catchAll(e);
		}
		  
			
		return success;
	}	
	
	/**
	 * Get a String from a file from the filesystem
	 * @param fileName the name of the file to get the string from
	 * @return the string from the file or null if not found
	 */
	public String getStringFromFile(String fileName) {
		return getStringFromFile(fileName, _defaultGetFromExternalStorage);
	}
	
	/**
	 * Get a String from a file from the filesystem
	 * @param fileName the name of the file to get the string from
	 * @return the string from the file or null if not found
	 */
	public String getStringFromFile(String fileName, boolean fromExternalStorage) {
		try {

			String filesFolderPath = "";

			if (fromExternalStorage) {
				filesFolderPath = Environment.getExternalStorageDirectory()
						+ "/" + EXTERNAL_STORAGE_FILE_PATH;
			} else {
				File filePath = _context.getFilesDir();

				filePath.mkdirs();

				filesFolderPath = filePath.getAbsolutePath() + INTERNAL_STORAGE_FILE_PATH;
			}

			String completePath = filesFolderPath + "/" + fileName;
			Logger.log(Logger.LogLevel.DEBUG, "Dev: FileSystemManager: getVideFile: completePathToVideo: " + completePath);
			
			File completeFilePathToFile = new File(completePath);

			
			FileInputStream fis = new FileInputStream(completeFilePathToFile);
			// The bytes are decoded once at the end, so a character split between two reads stays whole.
			ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			
			try {
				while ((bytesRead = fis.read(buffer)) != -1) {
				    fileContent.write(buffer, 0, bytesRead);
				}
			} finally {
				fis.close();
			}
			return fileContent.toString();

		} catch (Exception e) {
			Logger.catchAll(e);
		}
		// Null is returned for a missing file or any read error.
		return null;

	}	

	
	public static Bitmap decodeFile(Context context, String uri, String fileName, int w, int h) throws IOException {
	    InputStream is = context.openFileInput(fileName);

	    BitmapFactory.Options o = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
	    // allocated.
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(is, null, o);

	    Bitmap bitmap = null;
	    final int IMAGE_MAX_SIZE = Math.max(w, h);
	    if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
	        // Picks the power of two nearest to how many halvings bring the longer side down to
	        // the limit. Limit 500 and side 2000: ratio 0.25, log base 0.5 is 2, scale 4, giving
	        // 500. Side 1400: log is about 1.49, rounded to 1, scale 2, giving 700, so the result
	        // can still exceed the limit.
	        int scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        is.close();

	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = scale;

	        // The context must be an Activity, or this cast throws ClassCastException.
	        options.inScreenDensity =  ScreensUtil.getScreenDensity((Activity)context);

	        // The second read comes from uri plus fileName joined with no separator, so uri must
	        // end with "/" and point at the same file that openFileInput read.
	        String completePath = uri + fileName;
	        
			InputStream is2 = new FileInputStream(new File(completePath)); 
			
	        try {
	        bitmap = BitmapFactory.decodeStream(is2, null, options);
	    	}
	    	catch(OutOfMemoryError error) {
	    		System.gc();
	    		// the first decode used up part of the stream, so the retry reads the file afresh
	    		is2.close();
	    		is2 = new FileInputStream(new File(completePath));
	    		try {
	    		bitmap = BitmapFactory.decodeStream(is2, null, options);
		    	}
		    	catch(OutOfMemoryError error2) {
		    		
		    	}	    		
	    	}
	        is2.close();
	    } else {
	        is.close();
	    }

	    return bitmap;
	}	
	
	public static boolean saveJpegImageToInternalStorage(Context context, String fileName, Bitmap image, int compression) {

	    boolean result = false;
		try {
	        // MODE_PRIVATE replaces any existing file; compression is the JPEG quality from 0 to
	        // 100.
	        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	        try {
	            image.compress(Bitmap.CompressFormat.JPEG, compression, fos);
	        } finally {
	            fos.close();
	        }
	        result = true;
	    }
	    catch (Exception e) {
		
	    }

		// False on any exception, including a null image.
		return result;
	}
	
	public static int getBitmapCompressBy() {
		return 0;
	}
}
