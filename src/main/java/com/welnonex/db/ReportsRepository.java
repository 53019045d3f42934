/*
 * Keeps a queue of report jobs in a private SQLite table, each job being a report file name paired
 * with an integer mode, and hands out unique zip file names from a counter kept in shared
 * preferences. Callers take a name from getReportFileUniqueName, record it with addReportJob, list
 * pending work with getReportJobs and finish with deleteReportJob. That last call drops the row
 * and then the file of that name in the app's private files directory. Every method of the inner
 * helper opens its own connection and closes it before returning.
 */
package com.welnonex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.utils.FeedbackModes;

public class ReportsRepository
{
	private ReportsDB _db;
	private Context _context;
	/**
	 * Separate preferences file that holds only the report counter.
	 */
	private SharedPreferences _reportsPrefs;
	
	private static final String SHARED_PREFFS_REPORTS = "Reports_Shared_Preffs";
	private static final String REPORTS_SEQUENCE = "reports_sequence";
	private static final String REPORTS_SEQUENCE_PREFIX = "report";
	private static final String REPORTS_SEQUENCE_SUFFIX = ".zip";
	
	public ReportsRepository(Context context)
	{
		_context = context;
		_db = new ReportsDB(context);
		_reportsPrefs = _context.getSharedPreferences(SHARED_PREFFS_REPORTS, Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored counter (0 when never set), increments it and writes it back with a
	 * synchronous commit before building the name. A stored value of 4 yields "report5.zip", and
	 * the next call yields "report6.zip".
	 */
	public String getReportFileUniqueName()
	{
		int reportSequence = _reportsPrefs.getInt(REPORTS_SEQUENCE, 0);
		
		reportSequence++;
		_reportsPrefs.edit().putInt(REPORTS_SEQUENCE, reportSequence).commit();
		
		return REPORTS_SEQUENCE_PREFIX+reportSequence+REPORTS_SEQUENCE_SUFFIX;
	}
	
	public boolean addReportJob(String reportName, FeedbackModes feedbackModes)
	{
		return _db.addReportJob(reportName, feedbackModes);
	}
	
	public ReportJob[] getReportJobs()
	{
		return _db.getReportJobs();
	}
	
	/**
	 * Returns true only when both the table row and the file were removed; a null name, a missing
	 * row or a thrown exception gives false. The file is touched only after its row is gone, so a
	 * failed row delete leaves the file in place.
	 */
	public boolean deleteReportJob(String reportName)
	{
		boolean result = false;
		
		if (reportName != null)
		{
			if (_db.removeReportJob(reportName))
			{
				try
				{
					// getFileStreamPath resolves the bare name inside the app's private files
					// directory. A name containing a path separator makes it throw, which is
					// logged here and leaves the result false.
					result = _context.getFileStreamPath(reportName).delete();
				}
				catch (Exception e)
				{
					Logger.e(e,"Error trying to delete report file  " + reportName);
				}
			}
		}
		
		return result;
	}
	
	private class ReportsDB extends SQLiteOpenHelper
	{

		private static final String DATABASE_NAME = "ReportsDb";

		private static final int DATABASE_VERSION = 1;

		//
		// TABLE Reports Jobs
		//
		private static final String TABLE_REPORTS_JOBS = "Reports_Jobs";
	
		/**
		 * Neither column is a key, so the same file name can be stored twice, and removeReportJob
		 * then deletes every matching row.
		 */
		private static final String CREATE_REPORTS_JOBS_TABLE = "CREATE TABLE "
				+ TABLE_REPORTS_JOBS + "(report_file text, report_type int)";
		
		private static final String TABLE_REPORTS_REPORT_FILE = "report_file";
		private static final String TABLE_REPORTS_REPORT_TYPE = "report_type";

		public ReportsDB(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{			
			database.execSQL(CREATE_REPORTS_JOBS_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion)
		{
		}
		
		public boolean addReportJob(String reportName, FeedbackModes feedbackModes)
		{
			boolean result = false;
			SQLiteDatabase database = null;
			ContentValues newRow = new ContentValues();
			
			try
			{
				newRow.put(TABLE_REPORTS_REPORT_FILE, reportName);
				newRow.put(TABLE_REPORTS_REPORT_TYPE, feedbackModes.getCurrentMode());
				
				database = getWritableDatabase();	
				
				// insert returns the new row id, or -1 on failure; row ids start at 1, so any
				// positive value means the row was written.
				result = (database.insert(TABLE_REPORTS_JOBS, null, newRow)>0);
			}
			catch (Exception e)
			{
				Logger.e(e, "Error trying to insert Report Job into database");
			}
			finally
			{
				if (database != null)
					database.close();
			}
			
			return result;
		}
		
		/**
		 * Returns null both when the table is empty and when the query fails, never an empty
		 * array. Rows come back in text order of report_file, so "report10.zip" sorts ahead of
		 * "report2.zip".
		 */
		public ReportJob[] getReportJobs()
		{
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = null;
			
			try
			{
				String[] colsToReturn = {TABLE_REPORTS_REPORT_FILE, TABLE_REPORTS_REPORT_TYPE};
				
				cursor = database.query(TABLE_REPORTS_JOBS, colsToReturn, null, null, null, null, TABLE_REPORTS_REPORT_FILE);
				
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					ReportJob[] jobs = new ReportJob[cursor.getCount()];
					
					for (int i = 0; i < cursor.getCount(); i++)
					{
						String reportFileName = cursor.getString(cursor.getColumnIndex(TABLE_REPORTS_REPORT_FILE));
						int reportMode = cursor.getInt(cursor.getColumnIndex(TABLE_REPORTS_REPORT_TYPE));
						
						jobs[i] = new ReportJob(reportFileName, reportMode);
								
						cursor.moveToNext();
					}
					
					return jobs;
				}

			}
			catch (Exception e)
			{
				Logger.e(e, "Error retrieving the next report job");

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
		
		public boolean removeReportJob(String reportFileName)
		{
			SQLiteDatabase database = getWritableDatabase();
			
			boolean result = false;
			
			try
			{				
				int rowsModified = database.delete(TABLE_REPORTS_JOBS, TABLE_REPORTS_REPORT_FILE + "= ?", new String[] {reportFileName});
				
				result = (rowsModified > 0);
			}
			catch (Exception e)
			{
				Logger.e(e, "Error trying to remove report job named " + reportFileName);
			}
			finally
			{
				if (database != null)
					database.close();
			}
			
			return result;
		}
	}
	
	public class ReportJob
	{
		String _reportFile;
		FeedbackModes _mode;
		
		ReportJob(String reportFile, int mode)
		{
			_reportFile = reportFile;
			_mode = new FeedbackModes(mode);			
		}
		
		public String getReportFileName()
		{
			return _reportFile;
		}
		
		public FeedbackModes getFeedbackMode()
		{
			return _mode;
		}
	}
}
