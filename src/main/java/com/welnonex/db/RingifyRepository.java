/*
 * Queues outgoing jobs in a private SQLite table, each job being a metadata object plus a list of
 * attached file names, with both parts stored as Jackson JSON text. It also hands out numbered
 * prefixes from a counter in shared preferences. A job built by a caller has id -1 until it is
 * inserted; jobs read back carry the autoincrement id, which deleteRingifyJob needs to find the
 * row. Jobs are read oldest first by id, either one at a time through getNextRingifyJob or all
 * together through getRingifyJobs. Deleting a job removes its row and then each attached file.
 */
package com.welnonex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welnonex.communication.pojos.ringify.RingifySetMetaDataToSend;
import com.welnonex.filesystem.FileProvider;
import com.welnonex.logic.infrastructure.Logger;

import java.security.InvalidParameterException;

public class RingifyRepository
{
	private RingifyDB _db;
	private Context _context;
	private SharedPreferences _ringifyPrefs;
	
	private static final String SHARED_PREFFS_RINGIFY = "Managed_Shared_Preffs";
	private static final String RINGIFY_SEQUENCE = "ringify_sequence";
	private static final String RIGIFY_SEQUENCE_PREFIX = "ringify";
	
	public RingifyRepository(Context context)
	{
		_context = context;
		_db = new RingifyDB(context);
		_ringifyPrefs = _context.getSharedPreferences(SHARED_PREFFS_RINGIFY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Uses the same increment-and-commit scheme as the report counter, but puts the number before
	 * the word: a stored value of 2 becomes 3 and returns "3ringify".
	 */
	public String getRingifyUniquePrefix()
	{
		int ringifySequence = _ringifyPrefs.getInt(RINGIFY_SEQUENCE, 0);
		
		ringifySequence++;
		_ringifyPrefs.edit().putInt(RINGIFY_SEQUENCE, ringifySequence).commit();
		
		return ringifySequence + RIGIFY_SEQUENCE_PREFIX;
	}
	
	/**
	 * The job is wrapped with id -1 only for serialization. The new row id is not handed back; the
	 * caller learns only whether the insert returned something other than -1.
	 */
	public boolean addRingifyJob(RingifySetMetaDataToSend metadata, String[] files)
	{
		return (_db.addRingifyJob(new RingifyJob(metadata, files)) != -1);
	}
	
	public RingifyJob getNextRingifyJob()
	{
		return _db.getNextRingifyJob();
	}
	
	public RingifyJob[] getRingifyJobs()
	{
		return _db.getRingifyJobs();
	}
	
	/**
	 * Returns the outcome of the row delete alone. Files are removed only after the row is gone,
	 * and a file that cannot be removed is logged and skipped without changing the result or
	 * stopping the loop. The job must carry its database id, so a job fresh from the two-argument
	 * constructor (id -1) matches no row.
	 */
	public boolean deleteRingifyJob(RingifyJob ringifyJob)
	{
		boolean result = false;
		
		result = _db.removeRingifyJob(ringifyJob.getJobId());
		
		if (result)
		{
			// Delete the files attached to the job
			try
			{
				String files[] = ringifyJob.getFilesToSend();
				
				if (files != null)
				{
					for (String file: files)
					{
						try
						{
							// Try to remove the file from the filesystem
							FileProvider.removeFileFromFilesystem(_context, file);
						}
						catch (Exception e)
						{
							Logger.e(e, "Error deleting old ringify file named " + file);
						}
					}
				}
			}
			catch (Exception e)
			{
				Logger.e(e, "Error trying to delete files from Ringify Job number " + ringifyJob.getJobId());
			}
		}
		
		return result;
	}
	
	public class RingifyJob
	{
		
		/**
		 * Database row id, or -1 for a job not yet stored.
		 */
		int _jobId;
		RingifySetMetaDataToSend _metadata;
		String[] _filesToSend;
		
		protected RingifyJob(RingifySetMetaDataToSend metadata, String[] filesToSend)
		{
			this(-1, metadata, filesToSend);
		}
		
		protected RingifyJob(int jobId, RingifySetMetaDataToSend metadata, String[] filesToSend)
		{
			_jobId = jobId;
			_metadata = metadata;
			_filesToSend = filesToSend;
		}
		
		public int getJobId()
		{
			return _jobId;
		}
		
		public RingifySetMetaDataToSend getMetadata()
		{
			return _metadata;
		}
		
		public String[] getFilesToSend()
		{
			return _filesToSend;
		}
	}
	
	private class RingifyDB extends SQLiteOpenHelper
	{

		private static final String DATABASE_NAME = "RingifyDb";

		private static final int DATABASE_VERSION = 1;

		//
		// TABLE Ringify Jobs
		//
		private static final String TABLE_RINGIFY_JOBS = "Ringify_Jobs";
		/**
		 * AUTOINCREMENT makes SQLite hand out rising ids that are never reused, so ordering by
		 * job_id gives insertion order.
		 */
		private static final String CREATE_RINGIFY_JOBS_TABLE = "CREATE TABLE "
				+ TABLE_RINGIFY_JOBS + "(job_id integer primary key autoincrement, metadata text, files text )";
		
		private static final String TABLE_RINGIFY_JOBS_JOB_ID = "job_id";
		private static final String TABLE_RINGIFY_JOBS_JOB_METADATA = "metadata";
		private static final String TABLE_RINGIFY_JOBS_JOB_FILES = "files";

		public RingifyDB(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{			
			database.execSQL(CREATE_RINGIFY_JOBS_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion)
		{
		}
		
		/**
		 * Returns the new row id, or -1 when JSON conversion or the insert fails. Conversion runs
		 * first, so a job that cannot be serialized never opens the database.
		 */
		public long addRingifyJob(RingifyJob job)
		{
			long result = -1;
			SQLiteDatabase database = null;
			ContentValues newRow = new ContentValues();
			String metadataJson;
			String filesJson;
			
			try
			{
				// Convert Java Objects to JSON
				ObjectMapper mapper = new ObjectMapper();
				
				metadataJson = mapper.writeValueAsString(job.getMetadata());
				// A null file array serializes to the text "null", which both readers test for
				// when loading.
				filesJson = mapper.writeValueAsString(job.getFilesToSend());
				
				// If any of them is null, throw a new Exception
				if ((metadataJson == null)||(filesJson == null))
					throw new InvalidParameterException("Unable to convert metadata or files to JSON. Values were converted to null by JACKSON library");

			}
			catch (Exception e)
			{
				Logger.e(e, "Error converting RingifyJob values to JSON");
				
				return result;
			}
			
			try
			{
				// Store them in Database
				newRow.put(TABLE_RINGIFY_JOBS_JOB_METADATA, metadataJson);
				newRow.put(TABLE_RINGIFY_JOBS_JOB_FILES, filesJson);
								
				database = getWritableDatabase();	
				
				result = database.insert(TABLE_RINGIFY_JOBS, null, newRow);
			}
			catch (Exception e)
			{
				Logger.e(e, "Error trying to insert Ringify Job into database");
			}
			finally
			{
				if (database != null)
					database.close();
			}
			
			return result;
		}
		
		public RingifyJob getNextRingifyJob()
		{
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			
			try
			{
				String[] colsToReturn = {TABLE_RINGIFY_JOBS_JOB_ID, TABLE_RINGIFY_JOBS_JOB_METADATA, TABLE_RINGIFY_JOBS_JOB_FILES};
				
				// Ordered by job_id ascending with a limit of "1", so only the oldest remaining
				// job is read.
				cursor = database.query(TABLE_RINGIFY_JOBS, colsToReturn, null, null, null, null, TABLE_RINGIFY_JOBS_JOB_ID, "1");
				
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					
					int jobId = cursor.getInt(cursor.getColumnIndex(TABLE_RINGIFY_JOBS_JOB_ID));
					String metadata = cursor.getString(cursor.getColumnIndex(TABLE_RINGIFY_JOBS_JOB_METADATA));
					String files = cursor.getString(cursor.getColumnIndex(TABLE_RINGIFY_JOBS_JOB_FILES));
					RingifySetMetaDataToSend metadataObject;
					String[] filesObject = null;
					
					ObjectMapper mapper = new ObjectMapper();
					
					// Convert JSON to Java objects
					metadataObject = mapper.readValue(metadata, RingifySetMetaDataToSend.class);
					
					// The literal text "null" marks a job stored without files; such a job comes
					// back with a null file array rather than an empty one.
					if (!files.equalsIgnoreCase("null"))
						filesObject = mapper.readValue(files, String[].class);
					
					// Any exception in this block, including a JSON parse error, is logged and the
					// method returns null, the same result as an empty table.
					if (metadataObject != null)
					{
						return new RingifyJob(jobId, metadataObject, filesObject);
					}
					else
						throw new InvalidParameterException("Unable to convert database values back to metadata object. Values were converted to null by JACKSON library");
				}

			}
			catch (Exception e)
			{
				Logger.e(e, "Error retrieving the next ringify job");

			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch (Exception e)
					{
					}
				}
				
				if (database != null)
					database.close();								
			}
			
			return null;
		}
		
		/**
		 * Returns null for an empty table or a failed query. Otherwise it returns an array sized
		 * to the row count, in which a row that fails to parse is left as a null entry, so callers
		 * must skip nulls. For rows with ids 1, 2 and 3 where row 2 has broken metadata, the
		 * result is [job1, null, job3].
		 */
		public RingifyJob[] getRingifyJobs()
		{
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			
			try
			{
				String[] colsToReturn = {TABLE_RINGIFY_JOBS_JOB_ID, TABLE_RINGIFY_JOBS_JOB_METADATA, TABLE_RINGIFY_JOBS_JOB_FILES};
				
				cursor = database.query(TABLE_RINGIFY_JOBS, colsToReturn, null, null, null, null, TABLE_RINGIFY_JOBS_JOB_ID);
				
				if (cursor.getCount() > 0)
				{
					RingifyJob[] jobs = new RingifyJob[cursor.getCount()];
					
					cursor.moveToFirst();
					
					for (int i = 0; i < cursor.getCount(); i++)
					{
						try
						{
							int jobId = cursor.getInt(cursor.getColumnIndex(TABLE_RINGIFY_JOBS_JOB_ID));
							String metadata = cursor.getString(cursor.getColumnIndex(TABLE_RINGIFY_JOBS_JOB_METADATA));
							String files = cursor.getString(cursor.getColumnIndex(TABLE_RINGIFY_JOBS_JOB_FILES));
							RingifySetMetaDataToSend metadataObject;
							String[] filesObject = null;
							
							ObjectMapper mapper = new ObjectMapper();
							
							// Convert JSON to Java objects
							metadataObject = mapper.readValue(metadata, RingifySetMetaDataToSend.class);
							
							if (!files.equalsIgnoreCase("null"))
								filesObject = mapper.readValue(files, String[].class);
							
							if (metadataObject != null)
							{
								jobs[i] = new RingifyJob(jobId, metadataObject, filesObject);
							}
							else
								throw new InvalidParameterException("Unable to convert database values back to metadata object. Values were converted to null by JACKSON library");
						}
						catch (Exception e)
						{
							Logger.e(e, "Unable to load Ringify job at index " + i);
							jobs[i] = null;
						}
						
						// Advance even when the current row failed to load
						cursor.moveToNext();
					}
					
					return jobs;
				}

			}
			catch (Exception e)
			{
				Logger.e(e, "Error retrieving ringify jobs");

			}
			finally
			{
				if (cursor != null)
				{
					try
					{
						cursor.close();
					}
					catch (Exception e)
					{
					}
				}
				
				if (database != null)
					database.close();								
			}
			
			return null;
		}
		
		public boolean removeRingifyJob(int ringifyJobId)
		{
			SQLiteDatabase database = getWritableDatabase();
			
			boolean result = false;
			
			try
			{				
				// A false result covers both an id with no matching row and an error thrown during
				// the delete.
				int rowsModified = database.delete(TABLE_RINGIFY_JOBS, TABLE_RINGIFY_JOBS_JOB_ID + "= ?", new String[] {String.valueOf(ringifyJobId)});
				
				result = (rowsModified > 0);
			}
			catch (Exception e)
			{
				Logger.e(e, "Error trying to remove ringify job id " + ringifyJobId);
			}
			finally
			{
				if (database != null)
					database.close();
			}
			
			return result;
		}
	}
}
