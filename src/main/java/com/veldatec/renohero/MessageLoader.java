/*
 * Fetches pending chat messages from the server once per run, stores them through MessageDB, and
 * downloads attached media according to per-network preferences. run posts the user id and
 * session, walks the returned list, and starts a separate DownloadMediaFile thread for each photo,
 * audio or video message allowed by the settings. mediaCount is shared with those threads: run
 * increments it before each start, and each download decrements it at its end. run then polls
 * every 500 ms until the count reaches zero, so it returns only after every download it started
 * has finished. The highest msg_id seen is saved as lastMsgID together with the msgHistUpdated
 * flag.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageLoader implements Runnable {

	private Context mContext;
	private SharedPreferences pref;
	private MessageDB msgDB;
	private final AtomicLong mediaCount = new AtomicLong();

	public MessageLoader(Context c) {
		mContext = c;
		msgDB = new MessageDB(c);
		pref = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
	}

	@Override
	public void run() {
		String url;
		long lastID = -1;

		// Only a connected active Wi-Fi network counts as Wi-Fi; with no active network, the
		// mobile preferences apply.
		boolean bWifi = false;
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network_info = connMgr.getActiveNetworkInfo();
		if(network_info != null) {
			if((network_info.isConnected()) && (network_info.getType() == ConnectivityManager.TYPE_WIFI))
				bWifi = true;
		}

		url = "https://chat.example//msg/message/get/";
		List<String> p = new ArrayList<String>();
		p.add("id=" + pref.getString("UserID", ""));
		p.add("session=" + pref.getString("loginSession", ""));

		String result = CommonUtil.doPost(mContext, url, p);
		Log.v("HERE", "chat msg=" + result);
		// An empty response leaves the database and preferences untouched.
		if(result.length() > 0) {
			try {
				JSONObject obj = new JSONObject(result);
				if(obj.getString("status").equalsIgnoreCase("success")) {
					JSONArray msglist = obj.getJSONArray("msgs");
					for(int i=0 ; i<msglist.length() ; i++) {
						try {
							JSONObject o = msglist.getJSONObject(i);
							long msgid = o.getLong("msg_id");
							if(msgid > lastID) {
								lastID = msgid;
							}

							//Parsing message
							String s = o.getString("msg_text");
							boolean bGo = false;

							// The first two characters are parsed as a decimal type, so "01abc"
							// gives 1. A non-numeric prefix throws, and the inner catch skips that
							// message.
							if(!s.substring(0, 1).equalsIgnoreCase("F") && !s.substring(0, 2).equals("02")) {
								int msgtype = Integer.parseInt(s.substring(0, 2));
								if(msgtype == 1) {
									// By default, photos download on both networks, while audio
									// and video download only on Wi-Fi.
									if(bWifi && pref.getBoolean("wifi_download_photo", true)) {
										bGo = true;
									}else if(!bWifi && pref.getBoolean("mobile_download_photo", true)) {
										bGo = true;
									}
								}else if(msgtype == 2) {
									msgDB.deleteSelfSystemMessage();
								}else if(msgtype == 3) {
									if(bWifi && pref.getBoolean("wifi_download_audio", true)) {
										bGo = true;
									}else if(!bWifi && pref.getBoolean("mobile_download_audio", false)) {
										bGo = true;
									}
								}else if(msgtype == 4) {
									if(bWifi && pref.getBoolean("wifi_download_video", true)) {
										bGo = true;
									}else if(!bWifi && pref.getBoolean("mobile_download_video", false)) {
										bGo = true;
									}
								}

								if(bGo) {
									mediaCount.incrementAndGet();
									new Thread(new DownloadMediaFile(msgid, msgtype)).start();
								}

								// The message is stored whether or not its media download was
								// started.
								msgDB.insertRawMessageHistory(o);
							}else if(s.substring(0, 2).equalsIgnoreCase("02") && 
									s.substring(0, 4).equalsIgnoreCase("0240")) {
								s = s.substring(0, 2) + s.substring(4);
								o.put("msg_text", s);
								msgDB.insertRawMessageHistory(o);
							}
						}catch(Exception e) {
							Log.v("HERE", "update " + e.toString());
						}
					}
					// lastID stays -1 when the list is empty, and then the preferences are not
					// written.
					if(lastID != -1) {
						SharedPreferences.Editor ed = pref.edit();
						ed.putLong("lastMsgID", lastID);
						ed.putBoolean("msgHistUpdated", true);
						ed.commit();
					}
					while(mediaCount.get() > 0) {
						try {
							Thread.sleep(500);
						}catch(Exception e) {}
					}
				}
			}catch(Exception e) {
			}
		}
	}

	/**
	 * Fetches one message's media into a local file chosen by message id and type, then decrements
	 * the shared counter.
	 */
	private class DownloadMediaFile implements Runnable {
		private long ThisMsgID;
		private int ThisMsgType;
		public DownloadMediaFile(long msgid, int msgtype) {
			ThisMsgID = msgid;
			ThisMsgType = msgtype;
		}

		@Override
		public void run() {
			File f;
			String url;
			List<String> p = new ArrayList<String>();
			switch(ThisMsgType) {
			case 1:
				f = CommonUtil.newPhotoFile(ThisMsgID);
				url = "https://chat.example//msg/upload/get/";
				break;
			case 3:
				f = CommonUtil.newAudioFile(ThisMsgID);
				url = "https://chat.example//msg/get/voice/";
				break;
			case 4:
				f = CommonUtil.newVideoFile(ThisMsgID);
				url = "https://chat.example//msg/get/video/";
				break;
			// Types other than 1, 3 and 4 return here, before the counter is touched.
			default:
				return;
			}
			// An existing file is not fetched again, so repeated runs skip media already on disk.
			if(!f.exists()) {
				p.add("id=" + pref.getString("UserID", ""));
				p.add("session=" + pref.getString("loginSession", ""));
				p.add("msgid=" + ThisMsgID);
				try {
					InputStream is = CommonUtil.doPostInputStream(mContext, url, p);
					// A null stream writes nothing and leaves no file.
					if(is != null) {
						FileOutputStream fh = new FileOutputStream(f);
						byte[] b = new byte[1024];
						int bytesRead;
						while((bytesRead = is.read(b)) != -1) {
							fh.write(b, 0, bytesRead);
						}
						fh.close();
					}
				}catch(Exception e) {
					// On a failed copy, the partial file is removed, so the exists check lets a
					// later run try again.
					f.delete();
				}
			}
			// Reached even when the file already existed, so the loader's wait loop can end.
			mediaCount.decrementAndGet();
		}
	}

}
