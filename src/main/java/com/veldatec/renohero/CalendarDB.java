/*
 * Keeps calendar events in a local SQLite table and answers the queries the reminder scheduling
 * needs. onCreate builds the schema from a raw SQL resource; version upgrades and clearDatabase
 * both drop the calendar table and rerun it, so stored events are lost. Reads map columns by
 * position into CalendarRecord: id, date, time, destination, reminder flag, minutes before,
 * latitude and longitude. getNextAlaramTime scans upcoming reminders for the earliest alarm. The
 * query, save and delete methods close their database handles before returning.
 */
package com.veldatec.renohero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "calendar.sqlite";
    private static final int DB_VERSION = 4;
    /**
     * Static so onCreate can read the raw resource; it holds the context of the most recently
     * constructed instance.
     */
    private static Context myContext = null;
    
    public CalendarDB(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
        myContext = c;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // called only if db not existed
    	String txt = CommonUtil.readRawTextFile(myContext, R.raw.calendar);
    	// Newlines are removed and tabs become spaces before splitting on semicolons, so each
    	// statement in the resource must end with ';'. Execution stops at the first failing
    	// statement, which is only logged.
    	if (txt.length() > 0) {
    		txt = txt.replace("\n", "");
    		txt = txt.replace("\t", " ");
    		String[] cmd = txt.split(";");
    		try {
	    		for (int i = 0; i < cmd.length; i ++) {
	    			db.execSQL(cmd[i]);
	    		}
    		} catch(Exception e) {
    			Log.v("SQL", e.toString());
    		}
    	}
    }

    public void clearDatabase(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS calendar");
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS calendar");
        onCreate(db);
    }
    
    public CalendarRecord getRecord(long id) {
		CalendarRecord r = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select * from calendar where id=" + id;
		Cursor csr = db.rawQuery(sql, null);
		// Returns null when no row has that id.
		if (csr.getCount() > 0) {
			csr.moveToFirst();
			r = new CalendarRecord();
			r.id = csr.getLong(0);
			r.schDate = csr.getString(1);
    		r.schTime = csr.getString(2);
    		r.Destination = csr.getString(3);
    		if (csr.getInt(4) != 0)
    			r.bReminder = true;
    		else
    			r.bReminder = false;
    		r.reminderBefore = csr.getInt(5);
    		r.dest_lat = csr.getDouble(6);
    		r.dest_long = csr.getDouble(7);
	    	csr.close();
			db.close();
	    }
	    else {
			csr.close();
			db.close();
		}
		return r;    	
    }
    
    /**
     * Returns two values: the earliest future alarm time in epoch milliseconds and its record id,
     * or 0 and -1 when no row qualifies.
     */
    public List<Long> getNextAlaramTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SQLiteDatabase db = this.getReadableDatabase();
        long nextAlarmTime = 0;
        long recordID = -1;
        int skiptype = -1;
        long currentTime = System.currentTimeMillis();

        // Dates compare correctly as text because of the yyyy-MM-dd format. Today's rows are
        // included even if their time has passed, and the currentTime check below drops those.
        String sql = "select * from calendar where sdate >='" + sdf.format(new Date()) + "' and reminder=1 order by reminderbefore desc, sdate, stime";
        Cursor csr = db.rawQuery(sql, null);
        if (csr.getCount() > 0) {
        	csr.moveToFirst();
        	do {
        		String d = csr.getString(1);
        		String t = csr.getString(2);
        		try {
        			long ts = sdf1.parse(d + " " + t).getTime();
					// Column 5 holds the minutes before; e.g. an event at 10:30 with 15 gives an
					// alarm at 10:15.
					int atype = csr.getInt(5);
					
					// change the timestamp to alert the reminderBefore time (minutes before)
					ts -= (atype * 60000L);
					
					// test whether the schedule of the same event type earlier than another schedule
					// skip all subsequent schedule of the same event type to save calculating time
					
					if (ts > currentTime && skiptype != atype) {
						// An earlier alarm replaces the current one and records its minutes-before
						// value in skiptype, so following rows with that same value are passed
						// over.
						boolean bsetit = false;
						if (nextAlarmTime == 0) bsetit = true;
						else if (nextAlarmTime > ts) bsetit = true;

						if (bsetit) {
							skiptype = atype;
							nextAlarmTime = ts;
							recordID = csr.getLong(0);
						}
					}
        		} catch (Exception e) {}
        	} while(csr.moveToNext());
        }
        List<Long> result = new ArrayList<Long>();
        result.add(new Long(nextAlarmTime));
        result.add(new Long(recordID));
		csr.close();
		db.close();
		return result;
    }
    
	public List<CalendarRecord> getDateEvents(String theDate) {
		List<CalendarRecord> l = new ArrayList<CalendarRecord>();
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select * from calendar where sdate=? order by stime";
		// The date is bound as a parameter and must use the same yyyy-MM-dd text stored in sdate.
		Cursor csr = db.rawQuery(sql, new String[] { String.valueOf(theDate) });
		if (csr.getCount() > 0) {
			csr.moveToFirst();
			do {
				CalendarRecord r = new CalendarRecord();
				r.id = csr.getLong(0);
				r.schDate = csr.getString(1);
	    		r.schTime = csr.getString(2);
	    		r.Destination = csr.getString(3);
	    		if (csr.getInt(4) != 0)
	    			r.bReminder = true;
	    		else
	    			r.bReminder = false;
	    		r.reminderBefore = csr.getInt(5);
	    		r.dest_lat = csr.getDouble(6);
	    		r.dest_long = csr.getDouble(7);
	    		l.add(r);
			} while(csr.moveToNext());
		}
		csr.close();
		db.close();
		return l;
	}
	
	/**
	 * Updates the row when c.id matches an existing record, and inserts with that explicit id when
	 * it does not. It does a plain insert when c.id is 0 or when the earlier step returned -1, and
	 * returns false only if that last insert fails.
	 */
	public boolean saveCalendar(CalendarRecord c) {
		boolean bResult = true;
		
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteDatabase db1 = this.getWritableDatabase();
	    ContentValues values = new ContentValues();
	    
	    int r = 0;
	    if (c.bReminder) r = 1;
		values.put("sdate", c.schDate);
		values.put("stime", c.schTime);
		values.put("destination", c.Destination);
		values.put("reminder", r);
		values.put("reminderbefore", c.reminderBefore);
		values.put("dest_lat", c.dest_lat);
		values.put("dest_long", c.dest_long);

		// Zero is CalendarRecord's default id, so new records go straight to the plain insert.
		if (c.id != 0) {
			Cursor csr = db.rawQuery("select * from calendar where id=" + c.id, null);
			if (csr.getCount() > 0) {
				if (db1.update("calendar", values, "id=" + c.id, null) != -1) {
					csr.close();
					db.close();
					db1.close();
					return bResult;
				}
			}
			else {
				values.put("id", c.id);
				if (db1.insert("calendar", null, values) != -1) {
					csr.close();
					db.close();
					db1.close();
					return bResult;
				}
			}
		}
		// fall back to a plain insert
		if (db1.insert("calendar", null, values) != -1) {
			db.close();
			db1.close();
		}
		else {
			db.close();
			db1.close();
			bResult = false;
		}
		return bResult;
	}
	
	public boolean deleteCalendar(long id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// delete returns the number of rows removed; an id with no row gives 0, which still
		// reports true.
		if (db.delete("calendar", "id=" + id, null) != -1) {
			db.close();
			return true;
		}
		else {
			db.close();
			return false;
		}
	}
}
