/*
 * Receives broadcasts that drive a periodic background sync for the app and shows the resulting
 * notifications. Each broadcast first shows a trip reminder if it is an alarm, then, at most once
 * every 3 seconds, reschedules the next calendar alarm and runs checkMessage for a logged-in user.
 * checkMessage starts worker threads that poll the server for messages, tasks or applications,
 * update the user's location and check card expiry. Those threads turn server JSON into
 * notifications, badge counts and SharedPreferences flags through the shared helpers
 * createNotificationBuilder and formatMessageLine. All of them read the context, preferences and
 * query handler fields that onReceive sets.
 */
package com.veldatec.renohero;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageSync extends BroadcastReceiver {
	/**
	 * Set on every onReceive and read later by the worker threads started from it.
	 */
	private Context myContext = null;
	private SharedPreferences sh = null;
	/**
	 * Passed to CommonUtil.setSonyXBadge; its insert callback only logs whether the badge insert
	 * returned a row Uri.
	 */
	private AsyncQueryHandler mQueryHandler=null;

	@Override
	public void onReceive(Context context, Intent intent) {
		myContext = context;
		
		mQueryHandler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                if (uri != null) {
                	Log.v("HERE", "setBadge success");
                } else {
                	Log.v("HERE", "setBadge fail");
                }
            }
        };		
		// Every later step reads this app-private preferences file, so it must be loaded before
		// the alarm and sync branches run.
		sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);

		// a trip reminder set by nextCalendarEvent
		if (intent.getBooleanExtra("isAlarm", false)) {
			// The alarm path runs before the throttle check, so a reminder is shown even when the
			// sync below is skipped.
			fireAlarm(intent.getLongExtra("Calendar_ID", 0));
		}
		
		// synctime is stored in seconds, so a broadcast arriving within 3 seconds of the last
		// accepted one skips the whole sync.
		if (System.currentTimeMillis()/1000 - sh.getLong("synctime", 0) >= 3 ) {
				// The timestamp is committed before any thread starts, so broadcasts arriving
				// during the sync see the new value and are dropped.
				SharedPreferences.Editor ed1 = sh.edit();
				ed1.putLong("synctime", System.currentTimeMillis()/1000);				
				ed1.commit();
				Log.v("HERE", "MessageSync");
				// Reschedules the next trip alarm on its own thread on every accepted broadcast,
				// whether or not anyone is logged in.
				new Thread(new nextCalendarEvent(myContext)).start();
				checkMessage();
		}
	}

	/**
	 * Does nothing unless both UserID and loginSession are non-empty, and always ends by starting
	 * the message poll. Changes to preferences made here are batched in one editor and committed
	 * once near the end.
	 */
	private void checkMessage() {

		sh = myContext.getSharedPreferences(myContext.getPackageName(), Context.MODE_PRIVATE);
		if (sh.getString("UserID", "").length() > 0 &&
				sh.getString("loginSession", "").length() > 0) {
			SharedPreferences.Editor ed = sh.edit();
			// A one-time restore: the flag is removed on this editor and committed at the end of
			// the method, so the restore threads start only once.
			if (sh.getBoolean("needRestore", false)) {
				ed.remove("needRestore");
				new Thread(new MessageRestore(myContext)).start();
				new Thread(new ContactRestore(myContext)).start();
				
				if (sh.getString("UserAvator", "").length() > 0) {
					new Thread(new DownloadUserAvator(myContext, sh.getString("UserAvator", ""))).start();
				}
			}

			// Polls at most once every 60 seconds. UserType 2 polls applications, UserType 1 polls
			// tasks, and any other value polls neither, but the location update still runs.
			if (System.currentTimeMillis() - sh.getLong("checkTaskList", 0) > 60000) { //60s
				if (sh.getInt("UserType", 0) == 2) {
					new Thread(new syncApplyList()).start();
				} else if (sh.getInt("UserType", 0) == 1) {
					new Thread(new syncTaskList()).start();
				}
				new Thread(new updateLocation()).start();
				ed.putLong("checkTaskList", System.currentTimeMillis());
			}

			Calendar c = Calendar.getInstance();
			int hr = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// True for the single minute 08:30 and for the whole hour starting at 21:00. During
			// that hour the check below limits runs to one every 6 minutes.
			if ((hr == 8 && minute == 30) || hr == 21) {
				// 60000*6 is 360000 ms. The integer division is above 0 once at least 6 minutes
				// have passed since checkCardExpiry, and a missing key (0) always passes.
				if ((System.currentTimeMillis() - sh.getLong("checkCardExpiry", 0))  / (60000*6) > 0) {
					ed.putLong("checkCardExpiry", System.currentTimeMillis());
					new Thread(new CheckExpiryCard()).start();
				}
			}

			ed.commit();
			new Thread(new JITMessageHandler()).start();		
		}
	}

	/**
	 * Shows a trip reminder for the calendar record whose id came in the alarm intent. The text is
	 * the scheduled time plus the destination, and tapping it opens MainActivity with fromAlarm
	 * set.
	 */
	private void fireAlarm(long id) {
		CalendarDB db = new CalendarDB(myContext);
		CalendarRecord r = db.getRecord(id);
		if (r == null) return; // deleted after its alarm was set

		NotificationCompat.Builder mBuilder = null;
		String msgbody = r.schTime + " " + r.Destination;
		mBuilder = createNotificationBuilder(myContext.getString(R.string.app_name), msgbody, "Trip Schedule");
		if (mBuilder != null) {
			NotificationManager notifyManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notiIntent = new Intent(myContext, MainActivity.class);
			notiIntent.putExtra("fromAlarm", true);

			PendingIntent contentIntent = PendingIntent.getActivity(myContext, 3, notiIntent,
		            Intent.FLAG_ACTIVITY_NEW_TASK);
			mBuilder.setContentIntent(contentIntent);
			notifyManager.notify(32667, mBuilder.build());		
		}
		db.close();
	}

	/**
	 * Builds one notification line from a sender, a time and a hex-prefixed body. dt must be empty
	 * or in yyyy-MM-dd HH:mm:ss form, and MsgBody needs at least 2 characters or substring throws.
	 */
	private String formatMessageLine(String frUser, String dt, String MsgBody, String today) {
		String s="";
		String msgtype;
		if (dt.length() > 0) {
			// If the date matches today's, only HH:mm (characters 11 to 15) is kept. If only the
			// year matches, MM-dd HH:mm is kept. Otherwise the full date and minute are kept.
			if (dt.substring(0, 10).equalsIgnoreCase(today.substring(0, 10))) {
				// today
				s = s + dt.substring(11, 16);
			} else if (dt.substring(0, 4).equalsIgnoreCase(today.substring(0, 4))) {
				// this year
				s = s + dt.substring(5, 16);
			} else {
				s = s + dt.substring(0, 16);
			}
		}

		if (frUser.length() == 0) {	
			if (s.length() > 0) {
				s = s + " ";
			}
		} else {
			s = s + " " + frUser + " ";
		}

		// The first two characters pick the body type. Codes 00, ff, fe, fd and ef carry
		// hex-encoded text, while 01, 03 and 04 become fixed phrases. Any other code adds no body
		// text.
		msgtype = MsgBody.substring(0, 2);
		if (msgtype.equalsIgnoreCase("00") || msgtype.equalsIgnoreCase("ff") ||
			msgtype.equalsIgnoreCase("fe") || msgtype.equalsIgnoreCase("fd") ||
			msgtype.equalsIgnoreCase("ef")) {
			s = s + CommonUtil.stringFromHex(MsgBody.substring(2));
		} else if (msgtype.equalsIgnoreCase("01")) { 
			s = s + "send you a photo";
		} else if (msgtype.equalsIgnoreCase("03")) { 
			s = s + "send you a voice message";
		} else if (msgtype.equalsIgnoreCase("04")) { 
			s = s + "send you a video";						
		}

		// Lines longer than 60 characters are cut to 60 plus an ellipsis, except type ef, which is
		// kept whole.
		if (s.length() > 60 && !msgtype.equalsIgnoreCase("ef")) {
			s = s.substring(0, 60) + "…";
		}
		return(s);
	}

	
	/**
	 * Builds a notification from the stored user choices for sound, vibration and LED. Anything
	 * left at its default goes into the setDefaults flags, and custom values are set on the
	 * builder afterwards.
	 */
	private NotificationCompat.Builder createNotificationBuilder(String title, String content, String ticker) {
		NotificationCompat.Builder mBuilder= null;
		int notifyType = 0;

		// All three settings are at their defaults (sound equals the system default URI, and
		// vibrate and LED are 0), so every default is used.
		if (sh.getString("notify_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()).equalsIgnoreCase(Settings.System.DEFAULT_NOTIFICATION_URI.toString()) &&
			sh.getInt("notify_vibrate", 0) == 0 &&
			sh.getInt("notify_led_color", 0) == 0) {
			notifyType = Notification.DEFAULT_ALL;
		} else {	
			// For example, with notify_vibrate 2, the default sound and LED 0, the flags become
			// DEFAULT_SOUND | DEFAULT_LIGHTS, and the {500, 500} pattern is added below.
			if (sh.getInt("notify_vibrate", 0) == 0) {
				notifyType = notifyType | Notification.DEFAULT_VIBRATE;
			}

			if (sh.getString("notify_sound", Settings.System.DEFAULT_NOTIFICATION_URI.toString()).equalsIgnoreCase(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
				notifyType = notifyType | Notification.DEFAULT_SOUND;
			}
		}

		// This fallback color is kept only when notify_led_color is non-zero but outside 1 to 8.
		int led_color = 0xffe6c446;
		if (sh.getInt("notify_led_color", 0) != 0) {
			switch (sh.getInt("notify_led_color", 0)) {
			case 1:
				led_color = Color.BLUE;
				break;
			case 2:
				led_color = Color.CYAN;
				break;
			case 3:
				led_color = Color.GREEN;
				break;
			case 4:
				led_color = Color.RED;
				break;
			case 5:
				led_color = Color.argb(0xff,0xff, 0x88, 0);
				break;
			case 6:
				led_color = Color.MAGENTA;
				break;
			case 7:
				led_color = Color.WHITE;
				break;
			case 8:
				led_color = Color.YELLOW;
				break;
			}
		} else {
			notifyType = notifyType | Notification.DEFAULT_LIGHTS;
		}
					
		mBuilder =
	        new NotificationCompat.Builder(myContext)
		        .setDefaults(notifyType)                
		        .setSmallIcon(R.drawable.red_flash)
	        	.setCategory(NotificationCompat.CATEGORY_MESSAGE)
		        .setContentTitle(title)
		        .setTicker(ticker)
		        .setColor(0xffe6c446)
		        .setAutoCancel(true)
		        .setContentText(content);
		if (mBuilder != null) {
			if (sh.getInt("notify_led_color", 0) != 0) {
				mBuilder.setLights(led_color, 1000, 250);
			}
			
			// set vibrate
			if (sh.getInt("notify_vibrate", 0) == 2) {
				mBuilder.setVibrate(new long[]{500, 500});
			} else if (sh.getInt("notify_vibrate", 0) == 3) {
				mBuilder.setVibrate(new long[]{1000, 250});
			}
			
			// Here the key's default is the empty string, so a missing key passes this test and is
			// then skipped by the length check. Only a stored, non-default URI becomes the sound.
			if (!(sh.getString("notify_sound", "").equalsIgnoreCase(Settings.System.DEFAULT_NOTIFICATION_URI.toString()))) {
				String s = sh.getString("notify_sound", "");
				if (s.length() != 0) {
					mBuilder.setSound(Uri.parse(s));
				}
			}
		}
		return(mBuilder);
	}

	/**
	 * Shows a notification for a body of type ef, using no sender and no time. msgTime is not
	 * read.
	 */
	private void doBroadcastMessage(String msgTime, String msgbody) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currDate = sdf.format(new Date());

		// With empty sender and time, the line is just the decoded body, which is not cut at 60
		// characters because the type is ef.
		String msgline = formatMessageLine("", "", msgbody, currDate);
		NotificationCompat.Builder mBuilder = null;
		mBuilder = createNotificationBuilder(myContext.getString(R.string.app_name), msgline, msgline);

		NotificationManager notifyManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notiIntent = new Intent(myContext, MainActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(myContext.getApplicationContext(), 2, notiIntent,
	            Intent.FLAG_ACTIVITY_NEW_TASK);		
		mBuilder.setContentIntent(contentIntent);
		notifyManager.notify(32664, mBuilder.build());
	}

	/**
	 * Handles a task or application poll reply. When "message" is present, the badge is set to
	 * task_count, and a notification is shown only if task_count parses above 0. Without "message"
	 * the badge is reset to 0. Any exception, including a missing task_count, ends the method
	 * silently.
	 */
	private void setupTaskNotification(JSONObject o) {
			try {
				if (o.has("message")) {
					if (CommonUtil.setApplicationBadge(myContext, o.getString("task_count"))) {
						CommonUtil.setSonyXBadge(myContext, mQueryHandler, o.getString("task_count"));
					}
					NotificationCompat.Builder mBuilder = null;
					mBuilder = createNotificationBuilder(myContext.getResources().getString(R.string.app_name), o.getString("message"), o.getString("message"));
					if (mBuilder != null) {
						int cnt = Integer.parseInt(o.getString("task_count"));
						if (cnt > 0) {
							NotificationManager notifyManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
							Intent notiIntent = new Intent(myContext, MainActivity.class);
							notiIntent.putExtra("fromTask", true);

							PendingIntent contentIntent = PendingIntent.getActivity(myContext.getApplicationContext(), 2, notiIntent,
						            Intent.FLAG_ACTIVITY_NEW_TASK);		
							mBuilder.setContentIntent(contentIntent);
							notifyManager.notify(32668, mBuilder.build());
						}
					}
				} else {
					if (CommonUtil.setApplicationBadge(myContext, "0")) {
						CommonUtil.setSonyXBadge(myContext, mQueryHandler, "0");
					}
				}
			} catch (Exception e) {	
			}	
	}
	
	/**
	 * Turns the pending messages from the notify endpoint into notifications. Control messages
	 * (02, types starting with f, and ef) are handled in place and counted, and the count is taken
	 * off the stored new_messages total at the end.
	 */
	private void setupMessageNotification(JSONArray a) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currDate = sdf.format(new Date());
		String msgline = "";
		NotificationCompat.Builder mBuilder = null;

		int deduceMsgCnt = 0;
		boolean contactSync=false;

		// With several messages, ordinary ones are only counted in a summary. For example, three
		// messages where one is fe and one is ef give deduceMsgCnt 2 and the text "1 messages
		// received".
		if (a.length() > 1) {
			boolean bHaveSysMessage = false;
			for (int i = 0; i < a.length(); i++) {
				try {
					JSONObject o = a.getJSONObject(i);
					String msgbody = o.getString("content");
					// In this multi-message branch, 02 system messages are counted in
					// deduceMsgCnt, which the single-message branch below does not do.
					if (msgbody.substring(0, 2).equalsIgnoreCase("02")) {
						bHaveSysMessage = true;
						deduceMsgCnt++;
					} else if (msgbody.substring(0, 1).equalsIgnoreCase("f")) {
						if (msgbody.substring(0, 2).equalsIgnoreCase("fe")) {
							contactSync = true;
						} else if (msgbody.substring(0, 2).equalsIgnoreCase("fd")) {
							// A fd message removes the contact whose id is the message's sender.
							new Thread(new removeContact(myContext, o.getString("from"))).start();
						}
						deduceMsgCnt++;
					} else if (msgbody.substring(0, 2).equalsIgnoreCase("ef")) {
						doBroadcastMessage(o.getString("time"), msgbody);							
						deduceMsgCnt++;
					}
				} catch (Exception e) {
				}
			}

			// If every message was a control message, no summary is built. If any of them was a
			// 02, msgHistUpdated is set instead.
			if (deduceMsgCnt < a.length()) {
				String msg = Integer.toString(a.length()-deduceMsgCnt) + " messages received";
				mBuilder = createNotificationBuilder(myContext.getString(R.string.app_name), msg, msg);
			} else if (bHaveSysMessage) {
				SharedPreferences.Editor ed = sh.edit();
				ed.putBoolean("msgHistUpdated", true);
				ed.commit();
			}
		} else if (a.length() == 1) {
			try {
				JSONObject o = a.getJSONObject(0);
				String msgbody = o.getString("content");
				Boolean bIgnore = false;

				if (msgbody.substring(0, 2).equalsIgnoreCase("02")) {	// is system message
					bIgnore = true;
					SharedPreferences.Editor ed = sh.edit();
					ed.putBoolean("msgHistUpdated", true);
					ed.commit();
				} else if (msgbody.substring(0, 1).equalsIgnoreCase("f")) {
					if (msgbody.substring(0, 2).equalsIgnoreCase("fe")) {
						contactSync = true;
					} else if (msgbody.substring(0, 2).equalsIgnoreCase("fd")) {
						new Thread(new removeContact(myContext, o.getString("from"))).start();
					}
					bIgnore = true;
					deduceMsgCnt++;
				} else if (msgbody.substring(0, 2).equalsIgnoreCase("ef")) {
					bIgnore = true;
					deduceMsgCnt++;							
					doBroadcastMessage(o.getString("time"), msgbody);	
				}

				if (msgbody.length() >0 && !bIgnore) {
					msgline = formatMessageLine("", o.getString("time"), msgbody, currDate);
					String tickerLine = formatMessageLine(o.getString("fromName"), o.getString("time"), msgbody, currDate);
					mBuilder = createNotificationBuilder(o.getString("fromName"), tickerLine, msgline);
				}
			} catch (Exception e) {	
				Log.v("HERE", "mbuilder "+e.toString());
			}
		}

		if (mBuilder != null) {
			NotificationManager notifyManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notiIntent = new Intent(myContext, MainActivity.class);
			notiIntent.putExtra("fromNotify", true);

			PendingIntent contentIntent = PendingIntent.getActivity(myContext.getApplicationContext(), 2, notiIntent,
		            Intent.FLAG_ACTIVITY_NEW_TASK);		
			mBuilder.setContentIntent(contentIntent);
			notifyManager.notify(32665, mBuilder.build());
		}

		// reduce pending message counter
		if (deduceMsgCnt > 0) {
			// The stored total is reduced by the handled control messages and clamped at 0. For
			// example, a total of 1 minus 2 handled messages stores 0, and the badge shows 0.
			long cnt = sh.getLong("new_messages", 0) - deduceMsgCnt;
			if (cnt < 0) { cnt = 0; } 

			SharedPreferences.Editor ed = sh.edit();			
			ed.putLong("new_messages", cnt);
			ed.commit();
			
			if (CommonUtil.setApplicationBadge(myContext, Long.toString(cnt))) {
				CommonUtil.setSonyXBadge(myContext, mQueryHandler, Long.toString(cnt));
			}
		}
		
		// A fe message in the batch triggers one full contact restore, however many fe messages
		// arrived.
		if (contactSync) {
			 new Thread(new ContactRestore(myContext)).start();
		}
	}
	/**
	 * Deletes one contact from the local database on a worker thread.
	 */
	private class removeContact implements Runnable {
		private String userid ="";
		private Context tContext=null;
		
		public removeContact(Context c, String id) {
			userid = id;
			tContext = c;
		}
		
		public void run() {
			ContactDB db = new ContactDB(tContext);
			db.deleteContact(userid);
			db.close();
		}
	}
	
	/**
	 * Schedules the next trip reminder. getNextAlaramTime is read as index 0 for the alarm time
	 * and index 1 for the record id, and nothing is scheduled unless the id is above 0.
	 */
	private class nextCalendarEvent implements Runnable {
		private Context tContext;
		
		public nextCalendarEvent(Context c) {
			tContext = c;
		}
		
		public void run() {
			CalendarDB db = new  CalendarDB(tContext);
			List<Long> result = db.getNextAlaramTime();
			db.close();
			long nextTime = result.get(0).longValue();
			long nextID = result.get(1).longValue();
			
			if (nextID > 0) {
				// broadcast to message sync
				Intent i = new Intent(tContext, MessageSync.class);
				i.putExtra("isAlarm", true);
				i.putExtra("Calendar_ID", nextID);
				
				// FLAG_CANCEL_CURRENT with a fixed request code of 100 replaces any earlier
				// reminder intent, so only one trip alarm is ever pending.
				PendingIntent pi = PendingIntent.getBroadcast(tContext, 100, i, 
		                PendingIntent.FLAG_CANCEL_CURRENT);

				AlarmManager am = (AlarmManager)tContext.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pi);
				// When it fires, the alarm sends this receiver an intent with isAlarm and
				// Calendar_ID, which onReceive passes to fireAlarm.
				am.set(AlarmManager.RTC_WAKEUP, nextTime, pi);
			}
		}
	}

	/**
	 * Reads the last known location, stores it and sends it to the server. A change of country
	 * also starts checkSchedule.
	 */
	private class updateLocation implements Runnable {		
		public void run() {
			try {
				LocationManager locationManager = (LocationManager)myContext.getSystemService(Context.LOCATION_SERVICE);
				Location currlocation = null;

				if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ||
					locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
					// The network provider is preferred, and GPS is used only when the network
					// provider is off. Either can still return no location, and then nothing is
					// stored.
					if ( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )) {
						if(locationManager!=null){
							currlocation=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						}
					} else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						if(locationManager!=null){
							currlocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						}
					}

					if(currlocation!=null){
						SharedPreferences.Editor ed = sh.edit();
						// The coordinates are written with 7 decimal places and the padding
						// trimmed, so a latitude of 22.3 is stored as "22.3000000".
						ed.putString("userLatitude", String.format("%12.7f", currlocation.getLatitude()).trim());
						ed.putString("userLongitude", String.format("%12.7f", currlocation.getLongitude()).trim());
						ed.commit();

						List<String> result = CommonUtil.getLocationCityCountry(myContext, currlocation.getLatitude(), currlocation.getLongitude());
						String city = "";
						String country = "";
						String lastCountry = sh.getString("lastCountry", "");

						// An empty result leaves city and country empty. The location upload still
						// runs, and an empty country counts as a change if the stored lastCountry
						// is not empty.
						if (result.size()>0) {
							city = result.get(0); 
						}
						if (result.size()>1) {
							country = result.get(1);
						}
						new Thread(new UpdateUserLocation(myContext,
											sh.getString("UserID", ""), 
											sh.getString("loginSession", ""), 
											currlocation.getLatitude(), 
											currlocation.getLongitude(), 
											city)).start();
						if (!lastCountry.equalsIgnoreCase(country)) {
							ed.putString("lastCountry", country);
							ed.commit();
							
							new Thread(new checkSchedule(country)).start();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	
	}
	
	/**
	 * Shows a welcome notification when one of today's calendar events has a destination in the
	 * country just entered.
	 */
	private class checkSchedule implements Runnable {
		private String tCountry;
		
		public checkSchedule(String Ctry) {
			this.tCountry = Ctry;
		}
		
		public void run() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String currDate = sdf.format(new Date());
			CalendarDB db = new CalendarDB(myContext);
			// The loop also checks each record's date against today, and it stops at the first
			// destination whose country matches.
			List<CalendarRecord> cList = db.getDateEvents(currDate); 
			boolean bFound = false;
			
			for (int i=0; i<cList.size(); i++) {
				CalendarRecord o = cList.get(i);
				if (o.schDate.equalsIgnoreCase(currDate)) {
					// get dest country
					List<String> c = CommonUtil.getLocationCityCountry(myContext, o.dest_lat, o.dest_long);
					if (c.size() > 1 && c.get(1).equalsIgnoreCase(tCountry)) {
						bFound = true;
						break;
					}
				}
			}
			db.close();
			
			if (bFound) {
				NotificationCompat.Builder mBuilder = null;
				mBuilder = createNotificationBuilder(myContext.getString(R.string.app_name), "RenoHero welcomes you to "+tCountry, "RenoHero welcomes you to "+tCountry);
				if (mBuilder != null) {
					NotificationManager notifyManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
					Intent notiIntent = new Intent(myContext, MainActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(myContext, 1, notiIntent,
				            Intent.FLAG_ACTIVITY_NEW_TASK);		
					mBuilder.setContentIntent(contentIntent);
					notifyManager.notify(32666, mBuilder.build());
				}
			}
		}
	}	

	/**
	 * Polls the server for new messages. Only when the server's lastID differs from the stored one
	 * does it update the badge and counters, fetch pending notifications if newmsg differs from
	 * reached, and start MessageLoader. An empty reply or any JSON error just logs the exception.
	 */
	private class JITMessageHandler implements Runnable {
		public void run() {
			List<String> p = new ArrayList<String>();
			p.add("id="+sh.getString("UserID", ""));
			p.add("session="+sh.getString("loginSession", ""));

			String result = CommonUtil.doPost(myContext, "https://api.example//msg/msync/", p);
			Log.v("HERE", "sync="+result);

			try {
				if (result.length() >0) {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success")) {
						if (sh.getLong("server_lastID", 0) != o.getLong("lastID")){
							if (CommonUtil.setApplicationBadge(myContext, o.getString("newmsg"))) {
								CommonUtil.setSonyXBadge(myContext, mQueryHandler, o.getString("newmsg"));
							}
							
							Log.v("HERE", "HERE");

							SharedPreferences.Editor ed = sh.edit();
							ed.putLong("new_messages", o.getLong("newmsg"));
							// lastID is read here as a string and parsed, while the comparison
							// above uses getLong. Both must give the same value or the stored id
							// will not match on the next poll.
							ed.putLong("server_lastID", Long.parseLong(o.getString("lastID")));
							ed.commit();

							if (o.getLong("newmsg") != o.getLong("reached")) {
								String result1 = CommonUtil.doPost(myContext, "https://api.example//msg/message/notify/", p);
								Log.v("HERE", "noti="+result1);
								if (result1.length()>0) {
									try {
										JSONObject o1 = new JSONObject(result1);
										if (o1.getString("status").equalsIgnoreCase("success")) {
											JSONArray a = o1.getJSONArray("msgs");
											setupMessageNotification(a);
										}
									} catch (Exception e) {
										e.printStackTrace();	
									}
								}

								// store to local database
								new Thread(new MessageLoader(myContext)).start();
							}
						}
					}
				}

			} catch (Exception e) {
				Log.v("HERE", "handler "+e.toString());
			}
		}
	}

	/**
	 * Polls the task list for UserType 1. A changed lastID sets new_task and hands the reply to
	 * setupTaskNotification, and an unchanged one resets the badge to 0.
	 */
	private class syncTaskList implements Runnable {
		public void run() {
			List<String> p = new ArrayList<String>();
			p.add("id="+sh.getString("UserID", ""));
			p.add("session="+sh.getString("loginSession", ""));
	
			String result = CommonUtil.doPost(myContext, "https://api.example//reno/synctask/", p);
			Log.v("HERE", "sync task="+result);
			
			if (result.length() > 0) {
				try {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success")) {
						if (sh.getLong("taskLastID", 0) != o.getLong("lastID")){
							SharedPreferences.Editor ed = sh.edit();
							ed.putLong("taskLastID", o.getLong("lastID"));
							ed.putBoolean("new_task", true);
							ed.commit();
							
							setupTaskNotification(o);
						} else {
							if (CommonUtil.setApplicationBadge(myContext, "0")) {
								CommonUtil.setSonyXBadge(myContext, mQueryHandler, "0");
							}
						}
					}
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
		}	
	}

	/**
	 * Polls the application list for UserType 2. It works like syncTaskList, but the id key is
	 * last_id, which becomes 0 when it is missing or not a number.
	 */
	private class syncApplyList implements Runnable {
		public void run() {
			List<String> p = new ArrayList<String>();
			p.add("id="+sh.getString("UserID", ""));
			p.add("session="+sh.getString("loginSession", ""));

			String result = CommonUtil.doPost(myContext, "https://api.example//reno/syncapply/", p);
			Log.v("HERE", "sync task="+result);

			try {
				if (result.length() >0 ) {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success")) {
						long last_id = 0;
						if (o.has("last_id")) {
							try {
								last_id = o.getLong("last_id");
							} catch (Exception e) {}
						}

						// Because a missing last_id counts as 0, a reply without it changes
						// nothing once appliLastID is 0, and the badge is just reset.
						if (sh.getLong("appliLastID", 0) != last_id){
							SharedPreferences.Editor ed = sh.edit();
							ed.putLong("appliLastID", last_id);
							ed.putBoolean("new_apply", true);
							ed.commit();
							setupTaskNotification(o);
						} else {
							if (CommonUtil.setApplicationBadge(myContext, "0")) {
								CommonUtil.setSonyXBadge(myContext, mQueryHandler, "0");
							}
						}
					}
				}
			} catch (Exception e) {	
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decides whether to warn about expiring cards. Either the server reports a count above 0, or
	 * one of three stored card dates (yyyy-MM-dd) falls within 30 days. A date that fails to
	 * parse, or a failed server call, adds nothing.
	 */
	private class CheckExpiryCard implements Runnable {
		public void run() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			boolean bExpiry=false;
			Date currDate = new Date();

			List<String> p = new ArrayList<String>();
			p.add("id="+sh.getString("UserID", ""));
			p.add("session="+sh.getString("loginSession", ""));

			String result = CommonUtil.doPost(myContext, "https://api.example//user/tech_expiry/", p);
			Log.v("HERE", "check expiry="+result);

			if (result.length() > 0) {
				try {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equals("success")) {
						if (o.getInt("cnt") > 0) { bExpiry = true; }
					}
				}catch (Exception e) { }
			}

			if (sh.getString("UserWCardExpiry", "").length() > 0) {
				try {
					Date d = sdf.parse(sh.getString("UserWCardExpiry", ""));
					Log.v("HERE", "wCard "+d.getTime()+", "+currDate.getTime());
					// 2592000000 ms is 30 × 24 × 3600 × 1000, which is 30 days. A date already in
					// the past also meets this test.
					if (d.getTime() < (currDate.getTime() + 2592000000l)) { bExpiry = true; }
				}catch (Exception e) { }
			}
			if (sh.getString("UserGCardExpiry", "").length() > 0) {
				try {
					Date d = sdf.parse(sh.getString("UserGCardExpiry", ""));
					if (d.getTime() < (currDate.getTime() + 2592000000l)) { bExpiry = true; }
				}catch (Exception e) { }
			}
			if (sh.getString("UserSCardExpiry", "").length() > 0) {
				try {
					Date d = sdf.parse(sh.getString("UserSCardExpiry", ""));
					if (d.getTime() < (currDate.getTime() + 2592000000l)) { bExpiry = true; }
				}catch (Exception e) { }
			}

			// One notification is shown however many of the checks matched.
			if (bExpiry) {
				NotificationCompat.Builder mBuilder = null;
				mBuilder = createNotificationBuilder(myContext.getResources().getString(R.string.app_name), "工作證將快到期", "工作證將快到期");
				if (mBuilder != null) {
					NotificationManager notifyManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);

					Intent notiIntent = new Intent(myContext, MainActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(myContext.getApplicationContext(), 2, notiIntent,
				            Intent.FLAG_ACTIVITY_NEW_TASK);		
					mBuilder.setContentIntent(contentIntent);
					notifyManager.notify(32667, mBuilder.build());		
				}				
			}
		}
	}
}
