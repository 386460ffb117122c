/*
 * Fetches the user's contacts from the server and stores each one through ContactDB.saveContact.
 * It posts the stored UserID and loginSession and repeats the request once a second. It stops when
 * the number of entries received reaches the reported total, when the reply is empty or its status
 * is not success, or when any exception occurs outside a single entry. The helper is closed at the
 * end.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactRestore implements Runnable {
    private Context mContext;
    private SharedPreferences pref;
    private ContactDB contactDB;

    public ContactRestore( Context c)
    {
        mContext = c;
        pref = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    public void run() {
        contactDB = new ContactDB( mContext);
        long loadedCnt = 0;
        boolean bDone = false;
        while( bDone==false)
        {
            try {
                String URL = "https://api.example//user/contacts/";
                List<String> params = new ArrayList<String>();
                params.add("id=" + pref.getString("UserID", ""));
                params.add("session=" + pref.getString("loginSession", ""));
                String result = CommonUtil.doPost( mContext, URL, params);
                if ( result.length() > 0 ) {
                    JSONObject o = new JSONObject(result);
                    if (o.getString("status").equalsIgnoreCase("success") ) {
                        JSONArray contactlist = o.getJSONArray("contacts");
                        for( int i=0; i<contactlist.length(); i++) {
                            // Counted before saving, so entries that fail to parse or save still
                            // count toward the total. With a total of 50 and 20 entries per reply,
                            // the count goes 20, 40, 60, and the loop stops after the third reply.
                            loadedCnt ++;
                            try {
                                JSONObject o1 = contactlist.getJSONObject(i);
                                contactDB.saveContact(o1);
                            }catch(Exception e){}
                        }
                        // A missing total throws, which the outer catch turns into leaving the
                        // loop.
                        if ( o.getLong("total") <= loadedCnt )
                            bDone = true;
                    } else {
                        bDone = true;
                    }
                } else {
                    bDone = true;
                }
                if ( bDone == false ) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {}
                }
            }
            catch( Exception e)
            {
                break;
            }
        }
        contactDB.close();
    }
}
