/*
 * Stores chat groups in a local SQLite table, chatgroup, whose schema comes from a bundled raw
 * script. Each lookup or write opens the database, queries by numeric group id and closes it
 * before returning. The two saveGroup overloads upsert: they look for a row with the id, update it
 * if found and otherwise insert it with the id. getGroupByID maps the columns by position into a
 * GroupList, and onUpgrade or clearDatabase drops the table and reruns the script.
 */
package com.veldatec.renohero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupDB extends SQLiteOpenHelper {
/**
 * Static, so it holds the context given by the most recent constructor call; onCreate and
 * getGroupByID use it.
 */
private static Context myContext = null;
private static final String DB_NAME = "group.sqlite";
private static final int DB_VERSION = 4;

public GroupDB(Context context) {
	super(context, DB_NAME, null, DB_VERSION);
	myContext = context;
}

// Runs the semicolon-separated statements of the bundled schema script
@Override
public void onCreate(SQLiteDatabase db) {
	String txt = CommonUtil.readRawTextFile(myContext, R.raw.group);
	if(txt.length() > 0) {
		// Newlines are removed and tabs become spaces before splitting on ';'; the single try
		// means the first failing statement stops the rest and is only logged.
		String[] cmd = txt.replace("\n","").replace("\t"," ").split(";");
		try {
			for(int i = 0; i < cmd.length; i++)
			db.execSQL(cmd[i]);
		} catch(Exception e) {
			Log.v("SQL", e.toString());
		}
    }
}
public void clearDatabase() {
	SQLiteDatabase db = this.getWritableDatabase();
	db.execSQL("DROP TABLE IF EXISTS chatgroup");
	onCreate(db);
}
@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Any version change discards all stored groups instead of migrating them.
	db.execSQL("DROP TABLE IF EXISTS chatgroup");
	onCreate(db);
}
public boolean groupIDExist(long id) {
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor csr = db.rawQuery("select * from chatgroup where id=" + id, null);
	// Returns true when at least one row has the id.
	if(csr.getCount() > 0) {
		csr.close();
		db.close();
		return true;
	}
	csr.close();
	db.close();
	return false;
}
public GroupList getGroupByID(long id) {
	GroupList g = null;
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor csr = db.rawQuery("select * from chatgroup where id=" + id, null);
	if(csr.getCount() > 0) {
		csr.moveToFirst();
		g = new GroupList(myContext);
		// Columns are read by index, so this relies on the schema's column order: 0 id, 1 title, 2
		// avator, 3 members, 4 names, 5 avatars, 7 to 9 creator and modification.
		g.groupID = csr.getLong(0);
		g.groupTitle = csr.getString(1);
		String s = csr.getString(2);
		// A null avatar becomes "", and loading is attempted only for a non-empty name.
		if(s == null) s = ""; else s = s.trim();
		g.avatorName = s;
		if(g.avatorName.length() > 0) g.tryToLoadAvator();
		String members = csr.getString(3);
		g.creatorID = csr.getLong(7);
		g.lastModify = csr.getString(8);
		g.lastModifyBy = csr.getLong(9);
		// If the JSON columns fail to parse, the GroupList keeps its own default values for those
		// fields.
		try {
			g.memberNames = new JSONObject(csr.getString(4));
		}
		catch(Exception e) {}
		try {
			g.memberAvators = new JSONArray(csr.getString(5));
		}
		catch(Exception e) {}
		// Members are stored as one comma-separated string, e.g. "5,9" gives two entries.
		String[] mlist = members.split(",");
		for(int i = 0; i < mlist.length; i++) {
			g.groupMembers.add(mlist[i]);
		}
		csr.close();
		db.close();
	}
	else {
		csr.close();
		db.close();
	}
	// Returns null when no row has the id.
	return g;
}
public boolean saveGroup(JSONObject obj) {
	long ID = 0;
	SQLiteDatabase db = this.getReadableDatabase();
	SQLiteDatabase db1 = this.getWritableDatabase();
	ContentValues values = new ContentValues();
	try {
		ID = obj.getLong("id");
	} catch(Exception e) {}
	// A missing id or an id of 0 writes nothing and returns false; any missing JSON key throws, is
	// logged, and also returns false.
	if(ID != 0) try {
		Cursor csr = db.rawQuery("select * from chatgroup where id=" + ID, null);

		values.put("title", obj.getString("title"));
		values.put("avator", obj.getString("avator"));
		values.put("members", obj.getString("members"));
		values.put("createtime", obj.getString("create_time"));
		values.put("createby", obj.getString("create_by"));
		values.put("modifytime", obj.getString("modify_time"));
		values.put("modifyby", obj.getString("modify_by"));
		values.put("members_names", obj.getJSONObject("names").toString());
		values.put("members_avator", obj.getJSONArray("m_avators").toString());
		if(csr.getCount() > 0) {
			if(db.update("chatgroup", values, "id=" + ID, null) != -1) {
				csr.close();
				db.close();
				db1.close();
				return true;
			}
		} else
		{
			// The id is set only on insert, so an update never changes the row's key.
			values.put("id", ID);
			if(db1.insert("chatgroup", null, values) != -1) {
				csr.close();
				db.close();
				db1.close();
				return true;
			}
		}
		csr.close();
	} catch(Exception e) {
		Log.v("HERE","save=" + e.toString());
	}
	db.close();
	db1.close();
	return false;
}
public void deleteGroup(long gid) {
	SQLiteDatabase db = this.getWritableDatabase();
	db.delete("chatgroup", "id=" + gid, null);
	db.close();
}
public boolean saveGroup(GroupList g) {
	long ID;
	ID = g.groupID;
	SQLiteDatabase db = this.getReadableDatabase();
	SQLiteDatabase db1 = this.getWritableDatabase();
	ContentValues values = new ContentValues();
	if(ID != 0) try {
		String members = "";
		// Members are joined with commas, the same format getGroupByID splits.
		for(int i = 0; i < g.groupMembers.size(); i++) {
			if(members.length() > 0) members += ",";
			members += g.groupMembers.get(i);
		}
		Cursor csr = db.rawQuery("select * from chatgroup where id=" + ID, null);

		values.put("title", g.groupTitle);
		values.put("avator", g.avatorName);
		values.put("members", members);
		// String.valueOf turns a null JSON field into the text "null" instead of throwing.
		values.put("members_names", String.valueOf(g.memberNames));
		values.put("members_avator", String.valueOf(g.memberAvators));
		values.put("modifytime", g.lastModify);
		values.put("modifyby", g.lastModifyBy);
		if(csr.getCount() > 0) {
			if(db.update("chatgroup", values, "id=" + ID, null) != -1) {
				csr.close();
				db.close();
				db1.close();
				return true;
			}
		} else
		{
			values.put("id", ID);
			// The creator is written only when the row is first inserted; an update keeps the
			// stored value.
			values.put("createby", g.creatorID);
			if(db1.insert("chatgroup", null, values) != -1) {
				csr.close();
				db.close();
				db1.close();
				return true;
			}
		}
		csr.close();
	} catch(Exception e) {
		Log.v("HERE","save=" + e.toString());
	}
	db.close();
	db1.close();
	return false;
}
}
