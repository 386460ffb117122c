/*
 * Keeps contacts in a local SQLite table named contact, whose schema comes from a raw text
 * resource that onCreate splits into statements. A version change or clearDatabase drops the table
 * and rebuilds it the same way. loadContacts turns each row into a ContactList by column position,
 * and haveThisUser checks for a row with contactType 0. The two saveContact overloads update the
 * row whose id matches or insert one if none exists, and deleteContact removes a row by id.
 */
package com.veldatec.renohero;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactDB extends SQLiteOpenHelper {
    private final static String DB_NAME = "contact.sqlite";
    private final static int DB_VERSION = 2;
    /**
     * Static, so the context given to the most recently built helper is the one onCreate reads the
     * schema with and the one loadContacts hands to every ContactList.
     */
    private static Context myContext;

    public ContactDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        myContext = context;
    }

    public void onCreate(SQLiteDatabase db) {
        String sql = CommonUtil.readRawTextFile(myContext, R.raw.contact);
        if ( sql.length() > 0)
        {
            // Line breaks are dropped with no space put in their place, so a break with no space
            // beside it joins the words on either side. Each statement must end with ';' and must
            // not hold a ';' inside a literal. An empty resource creates nothing.
            sql = sql.replace("\n", "").replace("\t", " ");
            String[] cmds = sql.split(";");
            try
            {
                // The try surrounds the whole loop, so the first failing statement stops the ones
                // after it and the error is only logged.
                for( int i=0; i<cmds.length; i++)
                    db.execSQL(cmds[i]);
            }
            catch (Exception e)
            {
                Log.v("SQL", e.toString());
            }
        }
    }

    /**
     * Runs onCreate on the same writable handle, leaving an empty contact table; the handle is not
     * closed here.
     */
    public void clearDatabase()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS contact");
        onCreate(db);
    }

    /**
     * Any version change throws away every stored contact instead of migrating it.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS contact");
        onCreate(db);
    }

    /**
     * The id goes into the SQL text as is, so it has to be a numeric string. contactType 0 is the
     * value saveContact(JSONObject) writes. Any exception, a malformed id included, gives false.
     */
    public boolean haveThisUser( String id)
    {
        boolean bExist = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor csr = db.rawQuery("select * from contact where id=" + id +
                    " and contactType=0", null);
            if (csr.getCount() > 0)
                bExist = true;

            csr.close();
            db.close();
        } catch (Exception e) {
        }
        return bExist;
    }

    /**
     * whereClause is appended after "where" unchanged and must not be null; pass "" to get every
     * row. Rows are sorted by display name ignoring case. Columns are read by position, id at 0
     * through contactType at 10, so the raw schema's column order must match. Text columns are
     * trimmed, and null becomes "".
     */
    public List<ContactList> loadContacts( String whereClause)
    {
        List<ContactList> c = new ArrayList<ContactList>();
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "select * from contact";
        if ( whereClause.length() > 0 )
            sql = sql + " where " + whereClause;
        sql = sql + " order by upper(displayName)";
        Cursor csr = db.rawQuery(sql, null);
        if ( csr.getCount() > 0 )
        {
            String s;
            csr.moveToFirst();
            do {
                ContactList o = new ContactList( myContext);
                // The integer id is turned into text, so 42 becomes "42".
                o.userID = Long.toString(csr.getLong(0));

                s = csr.getString(1);
                if (s == null)
                    s = "";
                else
                    s = s.trim();
                o.userName = s;

                s = csr.getString(2);
                if (s == null)
                    s = "";
                else
                    s = s.trim();
                // The status column fills userStatus; userInterests is never set here, so the
                // adapter falls back to this text.
                o.userStatus = s;

                s = csr.getString(3);
                if (s == null)
                    s = "";
                else
                    s = s.trim();
                o.displayName = s;

                s = csr.getString(4);
                if (s == null)
                    s = "";
                else
                    s = s.trim();
                o.userBrief = s;

                s = csr.getString(5);
                if (s == null)
                    s = "";
                else
                    s = s.trim();
                o.coName = s;

                s = csr.getString(6);
                if (s == null)
                    s = "";
                else
                    s = s.trim();
                o.jobTitle = s;

                o.Latitude = csr.getDouble(7);
                o.Longitude = csr.getDouble(8);

                s = csr.getString(9);
                if (s == null)
                    s = "";
                else
                    s = s.trim();
                o.avatorName = s;
                // Each row with an avatar name starts a cache read, or a background download,
                // right away. The Bitmap may arrive after the list has been returned.
                if ( o.avatorName.length() > 0 ) {
                    o.tryToLoadAvator();
                }

                c.add(o);
                // Set after the add, but on the same object, so the list entry still gets it.
                o.contactType = csr.getInt(10);
            } while(csr.moveToNext());
            csr.close();
        }
        db.close();
        return c;
    }

    /**
     * Copies the server's JSON fields into columns and always writes contactType 0. user_interests
     * and user_profession are optional. The other fields are required: a missing one throws, is
     * logged, and the method returns false.
     */
    public boolean saveContact(JSONObject obj)
    {
        long userID = 0;
        boolean saved = true;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteDatabase db1 = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        try
        {
            userID = obj.getLong("user_id");
        }
        catch(Exception e) {};

        // A missing, unparsable or zero user_id skips all writing and returns false.
        if ( userID != 0 ) {
            try {
                Cursor csr = db.rawQuery("select * from contact where id=" + userID, null);
                values.put("username", obj.getString("user_name"));
                values.put("displayName", obj.getString("display_name"));
                if ( obj.has("user_interests"))
                    values.put("status", obj.getString("user_interests"));
                if ( obj.has("user_profession"))
                    values.put("brief", obj.getString("user_profession"));
                values.put("coname", obj.getString("user_co_name"));
                values.put("jobtitle", obj.getString("user_title"));
                values.put("latitude", obj.getDouble("user_currentLat"));
                values.put("longitude", obj.getDouble("user_currentLong"));
                values.put("avatorName", obj.getString("user_avator"));
                values.put("contactType", 0);

                // When a row already has this id it is updated. Otherwise the id is added to the
                // values and a new row inserted. insert returns -1 on failure, which falls through
                // to close both handles and return false.
                if (csr.getCount() > 0) {
                    if (db1.update("contact", values, "id=" + userID, null) != -1 ) {
                        csr.close();
                        db.close();
                        db1.close();
                        return saved;
                    }
                } else {
                    values.put("id", userID);
                    if (db1.insert("contact", null, values) != -1) {
                        csr.close();
                        db.close();
                        db1.close();
                        return saved;
                    }
                }
                csr.close();
            } catch (Exception e) {
                Log.v("HERE", "save=" + e.toString());
            }
        }
        db.close();
        db1.close();
        return false;
    }

    /**
     * Same upsert, built from an in-memory ContactList. userInterests goes to the status column
     * and userProfession to brief, while loadContacts reads those columns back into userStatus and
     * userBrief. contactType is taken from the object. A userID that is not a number, or is 0,
     * returns false.
     */
    public boolean saveContact(ContactList c)
    {
        long userID = 0;
        boolean saved = true;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteDatabase db1 = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            userID = Long.parseLong(c.userID);
        } catch (Exception e) {
        }
        if (userID != 0) {
            Cursor csr = db.rawQuery("select * from contact where id=" + userID, null);
            values.put("username", c.userName);
            values.put("status", c.userInterests);
            values.put("displayName", c.displayName);
            values.put("brief", c.userProfession);
            values.put("coname", c.coName);
            values.put("jobtitle", c.jobTitle);
            values.put("latitude", c.Latitude);
            values.put("longitude", c.Longitude);
            values.put("avatorName", c.avatorName);
            values.put("contactType", c.contactType);

            if (csr.getCount() > 0) {
                if (db1.update("contact", values, "id=" + userID, null) != -1) {
                    csr.close();
                    db.close();
                    db1.close();
                    return saved;
                }
            } else {
                values.put("id", userID);
                if (db1.insert("contact", null, values) != -1) {
                    csr.close();
                    db.close();
                    db1.close();
                    return saved;
                }
            }
            csr.close();
        }
        return false;
    }

    /**
     * userID goes into the where text directly. The method returns true whenever delete does not
     * return -1, including when no row matched.
     */
    public boolean deleteContact(String userID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean deleted = false;
        if ( db.delete("contact", "id="+userID, null) != -1) {
            db.close();
            deleted = true;
        }
        return deleted;
    }
}
