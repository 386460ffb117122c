/*
 * Stores chat message history in a local SQLite table named msghist and converts between its rows
 * and JSON objects. The schema comes from SQL statements in a raw resource, and both an upgrade
 * and clearDatabase drop msghist and rebuild it from that resource. Incoming messages pass through
 * insertRawMessageHistory, which strips a two-character type prefix from msg_text. They then go to
 * insertMessageHistory, which reduces sender and receiver to one peer userid plus a direction flag
 * relative to the current user in shared preferences. The read methods reverse that mapping,
 * rebuilding from_id and to_id from the direction and the stored peer.
 */
package com.veldatec.renohero;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class MessageDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "msg.sqlite";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which discards all stored
	 * history.
	 */
	private static final int DB_VERSION = 3;

	/**
	 * Static, so every instance shares it: onCreate and the UserID lookups use whichever context
	 * the most recent constructor received.
	 */
	private static Context myContext = null;

	public MessageDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		MessageDB.myContext = context;
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// If the resource text is empty, no statements run and no tables are created.
    	String txt = CommonUtil.readRawTextFile(myContext, R.raw.msg);
    	if(txt.length() > 0) {
	    	// Newlines are removed and tabs become spaces, then the text is split on semicolons.
	    	// Each statement in the script must therefore end with ';' and must not contain a
	    	// semicolon of its own.
	    	String[] cmd = txt.replace("\n", "").replace("\t", " ").split(";");
	    	try {
		    	for(int i=0 ; i<cmd.length ; i++) {
			        db.execSQL(cmd[i]);
		    	}
	    	}catch(Exception e) {
	    		// One try wraps the whole loop, so the first failing statement skips all later
	    		// ones, and the error is only logged.
	    		Log.v("SQL", e.toString());
	    	}
    	}
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading does not migrate rows; every stored message is lost.
		db.execSQL("DROP TABLE IF EXISTS msghist");
		onCreate(db);
	}

	/**
	 * Same drop-and-rebuild path as onUpgrade, run on demand and on a handle that is closed
	 * afterwards.
	 */
	public void clearDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS msghist");
		onCreate(db);
		db.close();
    }

	public void insertRawMessageHistory(JSONObject o) {
		try {
			// The puts below work on a copy parsed from the input's text, so the caller's object
			// keeps its original fields.
			JSONObject d = new JSONObject(o.toString());
			String s = d.getString("msg_text");
			// Texts starting with ff or fe, in any letter case, are not stored at all. A prefix
			// outside 00 to 04 leaves msg_type, msg_photo and msg_text as received.
			if(!s.toLowerCase().startsWith("ff") && !s.toLowerCase().startsWith("fe")) {
				if(s.startsWith("02")) {
					//System message, reformat as Msg History
					d.put("msg_type", "2");
					d.put("msg_photo","");
					// Subtype 00 carries eight hex digits of recipient id. For example,
					// "02000000001Ahi" gives to_id 0x1A = 26 and text "hi". A text shorter than 12
					// characters throws, and the outer catch drops the message silently.
					if(s.substring(2, 4).equals("00")) {
						long id = Long.parseLong(s.substring(4, 12), 16);
						d.put("to_id", id);
						d.put("msg_text", s.substring(12));
					}else {
						// Other subtypes keep both subtype characters in the text: "0240abc" is
						// stored as "40abc".
						d.put("msg_text", s.substring(2));
					}
				}else if(s.startsWith("00")) {
					//normal text message
					d.put("msg_type", "0");
					d.put("msg_photo","");
					d.put("msg_text", s.substring(2));
				}else if(s.startsWith("01")) {
					//photo message
					d.put("msg_type", "1");
					// Photo, audio and video all put the rest of the string in msg_photo and clear
					// msg_text.
					d.put("msg_photo", s.substring(2));
					d.put("msg_text","");
				}else if(s.startsWith("03")) {
					//audio message
					d.put("msg_type", "3");
					d.put("msg_photo", s.substring(2));
					d.put("msg_text","");
				}else if(s.startsWith("04")) {
					//video message
					d.put("msg_type", "4");
					d.put("msg_photo", s.substring(2));
					d.put("msg_text","");
				}
				if(!s.startsWith("02")) {
					// Without a msgunread key, insertMessageHistory leaves the column out of the
					// row values.
					d.put("msgunread", 1);	//System messages are not marked unread
				}
				insertMessageHistory(d);
			}
		}catch(Exception e) {}
	}

	public synchronized void insertMessageHistory(JSONObject o) {
		try {
			SharedPreferences sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);
			// A missing UserID is treated as 0.
			long currUser = Long.parseLong(sh.getString("UserID", "0"));
			int msgdir;
			long userid;
			// For group messages, the stored userid is always the sender, and direction 0 means
			// the current user sent it. For one-to-one messages, the stored userid is the other
			// party. With current user 5, from 9 to 5 gives userid 9, direction 1; from 5 to 9
			// gives userid 9, direction 0.
			if(o.getLong("group_id") != 0) {
				if(o.getLong("from_id") == currUser) {
					msgdir = 0;
				}else {
					msgdir = 1;
				}
				userid = o.getLong("from_id");
			}else {
				if(o.getLong("to_id") == currUser) {
					userid = o.getLong("from_id");
					msgdir = 1;
				}else {
					userid = o.getLong("to_id");
					msgdir = 0;
				}
			}

			SQLiteDatabase db = this.getWritableDatabase();
			SQLiteDatabase db1 = this.getReadableDatabase();

			long msgid = o.getLong("msg_id");
			// This lookup decides between update and insert, so delivering the same msg_id again
			// overwrites its row instead of adding a second one.
			Cursor csr = db1.rawQuery("select * from msghist where id=" + msgid, null);
			ContentValues values = new ContentValues();
			values.put("id", msgid);
			values.put("groupid", o.getLong("group_id"));
			values.put("userid", userid);
			values.put("msgdirect", msgdir);
			// msg_type must be a decimal string. A parse failure or missing key jumps to the catch
			// before anything is written.
			values.put("msgtype", Integer.parseInt(o.getString("msg_type")));
			values.put("msgtime", o.getString("msg_time"));
			values.put("msgtext", o.getString("msg_text"));
			values.put("msgphoto", o.getString("msg_photo"));
			if(o.has("msgunread")) {
				values.put("msgunread", o.getLong("msgunread"));
			}

			if(csr.getCount() > 0) {
				db.update("msghist", values, "id=" + msgid, null);
			}else {
				db.insert("msghist", null, values);
			}
			csr.close();

			db.close();
			db1.close();
		}catch(Exception e) {
			Log.v("HERE", "insert:" + e.toString());
		}
	}

	public synchronized List<JSONObject> getMessageHistoryHeaders() {
		SharedPreferences sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);
		List<JSONObject> ary = new ArrayList<JSONObject>();
		try {
			long currUser = Long.parseLong(sh.getString("UserID", "0"));
			SQLiteDatabase db = this.getReadableDatabase();

			// The subquery finds each group's latest msgtime, and the join returns the rows at
			// that time. If two rows share it, both come back.
			Cursor csr = db.rawQuery("select a.* from msghist a inner join " +
					"(select groupid, MAX(msgtime) as time from msghist where groupid != 0 group by groupid) as b " +
					"on a.groupid=b.groupid and a.msgtime=b.time order by a.msgtime desc", null);
			long currProcessID = -1;
			if(csr.getCount() > 0) {
				//Group Msg History Header
				csr.moveToFirst();
				do {
					// The check keeps only the first of consecutive rows for the same group.
					// Positional reads assume the column order id, groupid, userid, msgdirect,
					// msgtype, msgtime, msgtext, msgphoto.
					if(currProcessID != csr.getLong(1)) {
						currProcessID = csr.getLong(1);
						JSONObject o = new JSONObject();
						o.put("msg_id", csr.getLong(0));
						o.put("group_id", csr.getLong(1));
						Long userid = csr.getLong(2);
						int msgdir = csr.getInt(3);
						// Direction 0 makes the current user the sender and the stored peer the
						// receiver; direction 1 swaps them.
						o.put("from_id", (msgdir == 0)? currUser : userid);
						o.put("to_id", (msgdir == 1)? currUser : userid);
						o.put("msg_type", csr.getInt(4));
						o.put("msg_time", csr.getString(5));
						o.put("msg_text", csr.getString(6));
						o.put("msg_photo", csr.getString(7));
						ary.add(o);
					}
				}while(csr.moveToNext());
				csr.close();
			}

			// Same header query for one-to-one conversations, keyed by userid and restricted to
			// groupid 0.
			csr = db.rawQuery("select a.* from msghist a inner join " +
					"(select userid, MAX(msgtime) as time from msghist where groupid==0 group by userid) as b " +
					"on a.userid=b.userid and a.groupid=0 and a.msgtime=b.time order by a.msgtime desc", null);
			currProcessID = -1;
			if(csr.getCount() > 0) {
				//User Msg History Header
				csr.moveToFirst();
				do {
					if(currProcessID != csr.getLong(2)) {
						currProcessID = csr.getLong(2);
						JSONObject o = new JSONObject();
						o.put("msg_id", csr.getLong(0));
						o.put("group_id", csr.getLong(1));
						Long userid = csr.getLong(2);
						int msgdir = csr.getInt(3);
						o.put("from_id", (msgdir == 0)? currUser : userid);
						o.put("to_id", (msgdir == 1)? currUser : userid);
						o.put("msg_type", csr.getInt(4));
						o.put("msg_time", csr.getString(5));
						o.put("msg_text", csr.getString(6));
						o.put("msg_photo", csr.getString(7));
						ary.add(o);
					}
				}while(csr.moveToNext());
				csr.close();
			}

			db.close();
		}catch(Exception e) {}

		// Group and user headers are merged by sorting on msg_time, newest first. The comparison
		// is on strings, so times must be in a format that sorts correctly as text. A missing time
		// compares as equal.
		Collections.sort(ary, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				JSONObject p1 = (JSONObject) o1;
				JSONObject p2 = (JSONObject) o2;
				try {
					return p2.getString("msg_time").compareToIgnoreCase(p1.getString("msg_time"));
				}catch(Exception e) {}
				return 0;
			}
		});

		return ary;
	}

	/**
	 * Returns every one-to-one message exchanged with uid, oldest first.
	 */
	public synchronized List<JSONObject> getMessageHistoryForUser(long uid) {
		SharedPreferences sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);
		List<JSONObject> ary = new ArrayList<JSONObject>();
		try {
			String ID = sh.getString("UserID", "0");
			SQLiteDatabase db = this.getReadableDatabase();

			Cursor csr = db.rawQuery("select * from msghist where userid=" + uid + " and groupid=0 order by msgtime", null);
			if(csr.getCount() > 0) {
				csr.moveToFirst();
				do {
					JSONObject o = new JSONObject();
					o.put("msg_id", csr.getLong(0));
					o.put("group_id", csr.getLong(1));
					Long userid = csr.getLong(2);
					int msgdir = csr.getInt(3);
					// UserID is parsed here for each row. If it is not numeric, the catch returns
					// whatever rows were collected before that point.
					o.put("from_id", (msgdir == 0)? Long.valueOf(ID) : userid);
					o.put("to_id", (msgdir == 1)? Long.valueOf(ID) : userid);
					o.put("msg_type", csr.getInt(4));
					o.put("msg_time", csr.getString(5));
					o.put("msg_text", csr.getString(6));
					o.put("msg_photo", csr.getString(7));
					ary.add(o);
				}while(csr.moveToNext());
				csr.close();
			}

			db.close();
		}catch(Exception e) {}

		return ary;
	}

	/**
	 * An empty where clause makes the update apply to every row in the table.
	 */
	public void resetUnread() {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("msgunread", 0);

		db.update("msghist", values,  "", null);

		db.close();
	}

	/**
	 * A nonzero gid clears a whole group conversation; otherwise only the one-to-one conversation
	 * with uid is cleared.
	 */
	public synchronized void clearUnread(long gid, long uid) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("msgunread", 0);

		if(gid != 0) {
			db.update("msghist", values,  "groupid=" + gid, null);
		}else {
			db.update("msghist", values,  "groupid=0 and userid=" + uid, null);
		}

		db.close();
	}

	public synchronized long getUnreadCount(long gid, long uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		long result = 0;
		Cursor csr;
		if(gid != 0) {
			// Uses the same selection as clearUnread and counts rows whose msgunread is nonzero.
			csr = db.rawQuery("select count(*) as unread from msghist where groupid=" + gid + " and msgunread != 0", null);
		}else {
			csr = db.rawQuery("select count(*) as unread from msghist where groupid=0 and userid=" + uid + " and msgunread != 0", null);
		}
		if(csr.getCount() > 0) {
			csr.moveToFirst();
			result = csr.getLong(0);
			csr.close();
		}
		db.close();
		return result;
	}

	public synchronized List<JSONObject> getMessageHistoryForGroup(long gid) {
		SharedPreferences sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);
		List<JSONObject> ary = new ArrayList<JSONObject>();
		try {
			String ID = sh.getString("UserID", "0");
			SQLiteDatabase db = this.getReadableDatabase();

			// No user filter is applied, so messages from every member come back, oldest first.
			Cursor csr = db.rawQuery("select * from msghist where groupid=" + gid + " order by msgtime", null);
			if(csr.getCount() > 0) {
				csr.moveToFirst();
				do {
					JSONObject o = new JSONObject();
					o.put("msg_id", csr.getLong(0));
					o.put("group_id", csr.getLong(1));
					Long userid = csr.getLong(2);
					int msgdir = csr.getInt(3);
					o.put("from_id", (msgdir == 0)? Long.valueOf(ID) : userid);
					o.put("to_id", (msgdir == 1)? Long.valueOf(ID) : userid);
					o.put("msg_type", csr.getInt(4));
					o.put("msg_time", csr.getString(5));
					o.put("msg_text", csr.getString(6));
					o.put("msg_photo", csr.getString(7));
					ary.add(o);
				}while(csr.moveToNext());
				csr.close();
			}

			db.close();
		}catch(Exception e) {}
		return ary;
	}

	public synchronized void deleteMessageHistoryForGroup(long gid) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete("msghist", "groupid=" + gid, null);
			db.close();
		}catch(Exception e) {}
	}

	public void deleteSelfSystemMessage() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Removes only the row whose id is -1.
			db.delete("msghist", "id=-1", null);
			db.close();
		}catch(Exception e) {}
	}
}
