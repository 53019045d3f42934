package com.welnonex.filesystem;

import android.content.Context;
import android.util.Log;

import com.welnonex.logic.infrastructure.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files in the app's private files folder; names passed here are resolved there
 * by getFileStreamPath.
 */
public class FileProvider {
	public static final String LOGCAT_EXECUTE = "logcat -d";
	public static final String LOGCAT_FILE_NAME = "logs.txt";
	public static final String ZIP_FILE_NAME = "ringyzip.zip";

	public static final String REPORT_DIR_NAME = "report";
	public static final String LOGCAT_FILE_NAME_TMP = "logstmp.txt";

	public static final int BUFFER_SIZE = 1024;


	/**
	 * @return the file "logs.txt" in the app's private files folder
	 */
	public static File getLogFile(Context ctx) {
		 return ctx.getFileStreamPath(LOGCAT_FILE_NAME);
	}

	/**
	 * Zips the given files into a file in the app's private files folder
	 * @param ctx
	 * @return the zip file, or null if zipping failed
	 */
	public static File getZippedFile(Context ctx, File[] inputFileArray, String zippedFileName) {
		// getFileStreamPath resolves the name inside the private files folder, and an existing zip
		// with this name is truncated.
		final File zippedFile = ctx.getFileStreamPath(zippedFileName);

		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zippedFile.getAbsolutePath());
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER_SIZE];
			for (File inputFile : inputFileArray) {
				FileInputStream fi = new FileInputStream(inputFile);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				// Entries carry only the file's name, not its folder, so two inputs with the same
				// name make a duplicate entry; ZipOutputStream throws on that, and null is
				// returned.
				ZipEntry entry = new ZipEntry(inputFile.getName());
				out.putNextEntry(entry);
				int count;
				// count is how many bytes were really read, so only those are written; a 2500-byte
				// file goes as 1024, 1024 and 452.
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			// Closing writes the zip's central directory and also closes the file stream; the
			// archive cannot be read until this runs.
			out.close();
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.WARNING, "Failed to send stats file - no Stats file exists");
			return null;
		}

		return zippedFile;
	}

	/**
	 * Replaces any existing file with the string's bytes in the default charset; returns null if
	 * the file cannot be opened or written.
	 */
	public static File createFile(Context ctx, String data, String name) {
		FileOutputStream outputStream;

		File file = ctx.getFileStreamPath(name);

		try {
			outputStream = new FileOutputStream(file);
			try {
				outputStream.write(data.getBytes());
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
		e.printStackTrace();

		return null;
		} catch(IOException e) {
		return null;
		}

		return file;
	}
	
	public static boolean appendToFile(Context context, String data, String fileName) {
	    FileWriter writer = null;
	    try {
	        // the target file in the app's files directory
	        File targetFile = new File(context.getFilesDir(), fileName);
	        // Append mode adds to the end of the file and creates it if missing.
	        writer = new FileWriter(targetFile, true);
	        //now write your string to that text file
	        writer.write(data);

	    } catch (final Exception e) {
	        // logcat only: Logger writes its lines through here
	        Log.e("FileProvider", "Error writting statistic to log file", e);
	        return false;
	    } finally {
	        try {
	            if (writer != null)
	                writer.close();
	        } catch (Exception e) {}
	    }
		// True only when opening and writing succeeded; an error while closing is ignored.
		return true;
	}

	/**
	 * Removes a file from the filesystem
	 * @param ctx
	 * @param fileNameWithFullPath
	 * @return true if the file was removed successfully, false otherwise
	 */
	public static boolean removeFileFromFilesystem(Context ctx, String fileNameWithFullPath) {
        if (ctx == null || fileNameWithFullPath == null || fileNameWithFullPath.equals("")) {
            return false;
        }
		
        File targetFile = new File(fileNameWithFullPath);

			// If we have a directory with files
			if (targetFile.isDirectory() && targetFile.listFiles().length > 0) {
				// try and remove files and child objects
				return removeDirectory(targetFile);
			}
			// Else the target is a file
			else {
				// File.delete works only on files and empty folders, and gives false for a path
				// that does not exist.
				return targetFile.delete();
			}
	}
	
	/**
	 * Remove a file from the filesystem
	 * @param ctx Application Context
	 * @param fileName File name in private fs without full path
	 * @return true if the file was successfully remove, false otherwise
	 */
	public static boolean removeFileFromPrivateFilesystem(Context ctx, String fileName) {
        if (ctx == null || fileName == null || fileName.equals("")) {
            return false;
        }
		
        File targetFile = ctx.getFileStreamPath(fileName);

			// If we have a directory with files
			if (targetFile.isDirectory() && targetFile.listFiles().length > 0) {
				// try and remove files and child objects
				return removeDirectory(targetFile);
			}
			// Else the target is a file
			else {
				return targetFile.delete();
			}
	}
	
	/**
	 * Removes a directory and ALL of it's files/subdirectories. BE CAREFUL - will delete everything below the target directory
	 * @param f target directory
	 * @return true if everything was removed, false otherwise
	 */
	public static boolean removeDirectory(File f) {
		
		// Children are removed first because File.delete refuses a folder that still has content;
		// the first failure stops the walk and leaves earlier deletions in place.
		if (f.isDirectory() && f.listFiles().length > 0) {
			
			File[] filesList = f.listFiles();

			for (File file : filesList) {
				
				if (!removeDirectory(file)) return false;
			}
		}

		return f.delete();		
	}
	
	/**
	 * Attempts to remove the given files from the app's private filesystem
	 * @return true if all files removed, false otherwise. 
	 */
	public static boolean removeFilesFromFilesystem(Context ctx, String[] filesToDelete) {

		 // A null array gives false, while an empty one gives true.
		 boolean returnValue = false;
		 
		   if (filesToDelete != null) {
		      for (String file : filesToDelete) {
		         
		    	  // Stops at the first name that fails, so the rest are not tried.
		    	  if (!removeFileFromPrivateFilesystem(ctx, file)) return returnValue;
		      }

		      returnValue = true;
		   }

		
		return returnValue;
	}
	
	/**
	 * Attempts to clear all the files from the app's filesystem
	 * @param ctx
	 * @return true if all files were removed, false otherwise
	 */
	public static boolean clearApplicationFileSystem(Context ctx) {
		
        if (ctx == null) {
            return false;
        }			
        // First try to remove all the files
        String[] filesToDelete = ctx.getFilesDir().list();
         
        // An empty or unreadable files folder counts as already clear.
        if (filesToDelete != null && filesToDelete.length != 0) {
            return removeFilesFromFilesystem(ctx, filesToDelete);
        }
        
        return true;
	}
	
	/**
	 * Attempts to delete the app database and then all the files from the app's filesystem
	 * @param ctx
	 * @return true if the app DB and files were deleted successfully, false otherwise 
	 */
	public static boolean clearApplicationData(Context ctx) {
		
		boolean appDatabaseDeletedSuccessfully = false;
		
		if (ctx != null) {
			appDatabaseDeletedSuccessfully = ctx.deleteDatabase("welnonex.db");
		}
		
		// The files folder is only wiped after the database was deleted; if that fails, no file is
		// removed.
		if (!appDatabaseDeletedSuccessfully) return false;

        // First try to remove all the files
        String[] filesToDelete = ctx.getFilesDir().list();

        if (filesToDelete == null || filesToDelete.length == 0) {
        	return true;
        }
        
        return removeFilesFromFilesystem(ctx, filesToDelete);
	}	
	
	

}
