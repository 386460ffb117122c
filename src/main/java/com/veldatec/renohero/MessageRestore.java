/*
 * Downloads the full message history from the server in pages, stores it through MessageDB, and
 * then marks every stored message as read. Each request after the first sends lastid, the highest
 * message id received so far. The loop stops when the reported total is no more than the number of
 * entries received, or on a non-success or empty response. Pages are one second apart. Afterwards
 * it records lastMsgID and msgHistUpdated the same way the loader does.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageRestore implements Runnable {

	private Context mContext;
	private SharedPreferences pref;
	private MessageDB msgDB;

	public MessageRestore(Context c) {
		mContext = c;
		pref = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
	}

	@Override
	public void run() {
		msgDB = new MessageDB(mContext);
		
		long lastID = -1;
		long loadedCnt = 0;
		boolean bDone = false;

		try {
			while(!bDone) {
				String url = "https://chat.example//message/restore/";
				List<String> p = new ArrayList<String>();
				p.add("id=" + pref.getString("UserID", ""));
				p.add("session=" + pref.getString("loginSession", ""));
				if(lastID != -1) {
					p.add("lastid=" + lastID);
				}

				String result = CommonUtil.doPost(mContext, url, p);
				if(result.length() > 0) {
					JSONObject o = new JSONObject(result);
					if(o.getString("status").equalsIgnoreCase("success")) {
						JSONArray msglist = o.getJSONArray("msgs");
						for(int i=0 ; i<msglist.length() ; i++) {
							// Every entry is counted, including skipped or failed ones, so the
							// total check matches what the server sent.
							loadedCnt++;
							try {
								JSONObject o1 = msglist.getJSONObject(i);
								if(o1.getLong("msg_id") > lastID) {
									lastID = o1.getLong("msg_id");
								}
								String s = o1.getString("msg_text");
								boolean bValid = true;
								// Same filter as the loader: "0240" system messages are kept with
								// the "40" removed, while other 02 and F-prefixed messages are
								// dropped. No media is downloaded here.
								if(s.substring(0, 2).equals("02")) {
									if(!s.substring(0, 4).equals("0240")) {
										bValid = false;
									}else {
										s = s.substring(0, 2) + s.substring(4);
										o1.put("msg_text", s);
									}
								}else if(s.substring(0, 1).equalsIgnoreCase("f")) {
									bValid = false;
								}
								if(bValid) {
									msgDB.insertRawMessageHistory(o1);
								}
							}catch(Exception e) {}
						}
						// For example, a total of 250 with pages of 100 ends the loop after the
						// third page.
						if(o.getLong("total") <= loadedCnt) {
							bDone = true;
						}
					}else {
						bDone = true;
					}
				}else {
					bDone = true;
				}
				// Skips the pause once finished; the while condition then exits.
				if(bDone) continue;
				try {
					Thread.sleep(1000);
				}catch(Exception e) {}
			}

			if(lastID != -1) {
				SharedPreferences.Editor ed = pref.edit();
				ed.putLong("lastMsgID", lastID);
				ed.putBoolean("msgHistUpdated", true);
				ed.commit();
			}
		}catch(Exception e) {}
		// Runs even when an exception ended the loop, so restored messages never appear as unread.
		msgDB.resetUnread();
		msgDB.close();
	}

}
