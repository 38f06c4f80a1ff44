/*
 * Keeps report sessions in a local SQLite table, one row per session, with session metadata plus
 * two text columns that hold JSON arrays of logs and crashes. Callers must call open() first,
 * which builds the nested helper and gets a writable database; every other method uses that shared
 * database field. appendLog and appendCrash read a row's current array text, parse it, add one
 * element and write the whole array back. close() releases the helper's connection.
 */
package com.bravotra.sdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportStore {
	
	/**
	 * Set only by open(); both stay null until it runs, so insertReport, deleteReport, appendLog
	 * and appendCrash would throw a NullPointerException before then.
	 */
	private ReportDbHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * When this is null, open() returns null and leaves both database fields unset.
	 */
	private Context context = null;
	
	public ReportStore(Context context) {
		
	    this.context = context;
	}
		
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails, for
	 * example when logs or crashes is null, since the schema declares them not null.
	 */
	public long insertReport(ReportSession report) {
		
		// Runs before any field is read, so every column gets the values as they are after
		// prepare().
		report.prepare();
	    ContentValues values = new ContentValues();
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_GUID, report.guid);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_START_TIME, report.startTime);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_UTC, report.utc);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_APP_ID, report.appId);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_APP_NAME, report.appName);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_APP_VER, report.appVer);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_SDK_VER, report.sdkVer);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_UA, report.ua);
	    values.put(ReportDbHelper.COLUMN_REPORT_SESSION_PLATFORM, report.platform);
	    values.put(ReportDbHelper.COLUMN_LOGS_ARRAY, report.logs);
	    values.put(ReportDbHelper.COLUMN_CRASHES_ARRAY, report.crashes);
		
	    long insertId = database.insert(ReportDbHelper.TABLE_REPORTS, null,
	        values);
	    
	    return insertId;
	}

	/**
	 * getWritableDatabase creates the table through onCreate on first use, or drops and rebuilds
	 * it through onUpgrade after a version change.
	 */
	public ReportStore open() throws SQLException {
		
		if(this.context != null) {
			
			this.dbHelper = new ReportDbHelper(this.context);
			this.database = dbHelper.getWritableDatabase();
		
			return this;
		}
		else {
			
			return null;
		}
	}
	
	public boolean deleteReport(final long id) {
		
		// The id is a long, so the clause becomes a plain numeric test such as "_id=42"; an
		// unknown id deletes nothing and returns false.
		int count = database.delete(ReportDbHelper.TABLE_REPORTS, ReportDbHelper.COLUMN_ID + "=" + id, null);
	
		return (count > 0);
	}
	
	public boolean appendLog(final long id, JSONObject jsonEvent) {
	
		// _id is the primary key, so this cursor holds at most one row.
		Cursor cursor = database.query(ReportDbHelper.TABLE_REPORTS, new String[] { ReportDbHelper.COLUMN_LOGS_ARRAY, ReportDbHelper.COLUMN_ID }, ReportDbHelper.COLUMN_ID + "=" + id, null, null, null, null, null);
		
		boolean status = false;
		
		if(cursor != null) {
			
			if(cursor.getCount() > 0) {
				
				if(cursor.moveToFirst()) {
					
					String logs = cursor.getString(cursor.getColumnIndex(ReportDbHelper.COLUMN_LOGS_ARRAY));
							
					// A null column is treated as an empty array, so the first event yields a
					// one-element array.
					if(logs == null) {
						
						logs = "[]";
					}
					
					try {
						// For example, stored "[{\"a\":1}]" plus event {"b":2} is written back as
						// "[{\"a\":1},{\"b\":2}]", replacing the whole column.
						JSONArray events = new JSONArray(logs);
						events.put(jsonEvent);
						
						ContentValues values = new ContentValues();
						values.put(ReportDbHelper.COLUMN_LOGS_ARRAY, events.toString());
						
						int count = database.update(ReportDbHelper.TABLE_REPORTS, values, ReportDbHelper.COLUMN_ID + "=" + id, null);
					
						if(count > 0) {
							
							status = true;
						}
					}
					catch(Exception ex) {
						
						// A parse or update error lands here; the cursor is closed and nulled so
						// the later close is skipped, and status stays false.
						cursor.close();
						cursor = null;
					}
				}
			}
			
			// Closes the cursor on every non-error path, including when no row matches the id.
			if(cursor != null) {
				
				cursor.close();
			}
		}
		
		// False when no row has this id, when parsing or updating fails, or when the update
		// changes no rows.
		return status;
	}
	
	public void close() {
		
		// Does nothing if open() never ran; the database field keeps its reference after closing.
		if(this.dbHelper != null) {
			
			this.dbHelper.close();
		}
	}
	

	/**
	 * Works like appendLog but on the crashes column; errors after the query are caught and give
	 * false, while an error from the query itself propagates.
	 */
	public boolean appendCrash(final long id, JSONObject jsonCrash) throws Exception {

    	Cursor cursor = database.query(ReportDbHelper.TABLE_REPORTS, new String[] { ReportDbHelper.COLUMN_CRASHES_ARRAY, ReportDbHelper.COLUMN_ID }, ReportDbHelper.COLUMN_ID + "=" + id, null, null, null, null, null);
		
		boolean status = false;
		
		if(cursor != null) {
			
			if(cursor.getCount() > 0) {
				
				if(cursor.moveToFirst()) {
					
					String crashes = cursor.getString(cursor.getColumnIndex(ReportDbHelper.COLUMN_CRASHES_ARRAY));
							
					if(crashes == null) {
						
						crashes = "[]";
					}
					
					try {
						JSONArray crashesJson = new JSONArray(crashes);
						crashesJson.put(jsonCrash);
						
						ContentValues values = new ContentValues();
						values.put(ReportDbHelper.COLUMN_CRASHES_ARRAY, crashesJson.toString());
						
						int count = database.update(ReportDbHelper.TABLE_REPORTS, values, ReportDbHelper.COLUMN_ID + "=" + id, null);
					
						if(count > 0) {
							
							status = true;
						}
					}
					catch(Exception ex) {
						
						cursor.close();
						cursor = null;
					}
				}
			}
			
			if(cursor != null) {
				
				cursor.close();
			}
		}
		
		return status;
	}
	
	/**
	 * Returns every row and column in no set order; the caller owns the cursor and must close it.
	 * Returns null if the query throws.
	 */
	public Cursor getReports() {
    	
    	try {
    	
	    	Cursor cursor = database.query(ReportDbHelper.TABLE_REPORTS, new String[] { 
	    			ReportDbHelper.COLUMN_REPORT_SESSION_GUID,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_START_TIME,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_UTC,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_APP_ID,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_APP_NAME,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_APP_VER,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_SDK_VER,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_UA,
	    			ReportDbHelper.COLUMN_REPORT_SESSION_PLATFORM,
	    			ReportDbHelper.COLUMN_LOGS_ARRAY,
	    			ReportDbHelper.COLUMN_CRASHES_ARRAY,
	    			ReportDbHelper.COLUMN_ID
	    			},
	    			null,
			    	null,
			    	null,
			    	null,
			    	null,
			    	null);
	    	
	    	return cursor;
    	}
    	catch(Exception ex) {
    		
    		ex.getMessage();
    	}
    	
    	return null;
    }

	private static class ReportDbHelper extends SQLiteOpenHelper {
	
		  private static final String DATABASE_NAME = "reports12_db";
			  
		  private static final int DATABASE_VERSION = 1;
			
		  public static final String TABLE_REPORTS = "reports12_queue";
		  
		  public static final String COLUMN_ID = "_id";
		  
		  public static final String COLUMN_REPORT_SESSION_GUID = "report_session_GUID";
		  public static final String COLUMN_REPORT_SESSION_START_TIME = "report_session_START_TIME";
		  public static final String COLUMN_REPORT_SESSION_UTC = "report_session_UTC";
		  public static final String COLUMN_REPORT_SESSION_APP_ID = "report_session_APP_ID";
		  public static final String COLUMN_REPORT_SESSION_APP_NAME = "report_session_APP_NAME";
		  public static final String COLUMN_REPORT_SESSION_APP_VER = "report_session_APP_VER";
		  public static final String COLUMN_REPORT_SESSION_SDK_VER = "report_session_SDK_VER";
		  public static final String COLUMN_REPORT_SESSION_UA = "report_session_UA";
		  public static final String COLUMN_REPORT_SESSION_PLATFORM = "report_session_PLATFORM";
		  public static final String COLUMN_LOGS_ARRAY = "logs_array";
		  public static final String COLUMN_CRASHES_ARRAY = "crashes_array";
 
					
		  ReportDbHelper(Context context) {
				
		    // A null cursor factory makes SQLite use its default cursors.
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		  }

		  @Override
		  public void onCreate(SQLiteDatabase database) {
			
		    // AUTOINCREMENT stops SQLite from reusing ids of deleted rows; the UTC column is the
		    // only one without a not-null constraint.
		    database.execSQL("create table " + TABLE_REPORTS + " (" + 
		    		COLUMN_ID + " integer primary key autoincrement, " + 
		    		COLUMN_REPORT_SESSION_GUID + " text not null," +
		    		COLUMN_REPORT_SESSION_START_TIME + " text not null," +
		    		COLUMN_REPORT_SESSION_UTC + " long," +		    		
		    		COLUMN_REPORT_SESSION_APP_ID + " text not null," +
		    		COLUMN_REPORT_SESSION_APP_NAME + " text not null," +
		    		COLUMN_REPORT_SESSION_APP_VER + " text not null," +
		    		COLUMN_REPORT_SESSION_SDK_VER + " text not null," +
		    		COLUMN_REPORT_SESSION_UA + " text not null," +
		    		COLUMN_REPORT_SESSION_PLATFORM + " text not null," +		    		
		    		COLUMN_LOGS_ARRAY + " text not null," +
			        COLUMN_CRASHES_ARRAY + " text not null" +
			        ");");
		  }
		   	  
		  @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		      
		    // Any version change drops the table, losing all stored reports, before recreating it
		    // empty.
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
		    onCreate(db);
		  }
	}
	
}
