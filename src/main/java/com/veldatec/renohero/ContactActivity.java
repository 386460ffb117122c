/*
 * Lists the user's saved contacts. A tapped row either opens a chat or fills a detail panel with
 * that user's profile, fetched from the server. On create, loadCachedContact reads type-0 contacts
 * from ContactDB off the UI thread and hands them to setContactList, which replaces the shared
 * contacts list and starts getUpdateLocation. That posts every contact ID to the server, records
 * coordinates, drops users flagged inactive, and starts waitAvator, which refreshes the list once
 * avatars load. Removal runs from the trash icon through confirm dialog 1000 and DeleteContact's
 * two server calls, then ClearContact removes the row and the database entry.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity {
	/**
	 * Supplies the UserID and loginSession values sent with every server request in this screen.
	 */
	private SharedPreferences pref = null;
	private List<ContactList> contacts = new ArrayList<ContactList>();
	private ContactDB contactDB = null;
	private ContactListAdapter adp = null;
	/**
	 * Holds the profile last loaded by LoadUserProfile. The trash button and dialogResponse read
	 * its fullname and id; while it is null those calls throw, the exception is caught, and
	 * nothing happens.
	 */
	private JSONObject currentContact = null;
	/**
	 * Set on back-out and on destroy. waitAvator polls it so its loop ends when the screen closes.
	 */
	private boolean bClose = false;
	/**
	 * These are the coordinates of the last touch, relative to the ListView; onItemClick reads
	 * them to tell a chat-button tap from a row tap.
	 */
	private int touchPositionX = 0;
	private int touchPositionY = 0;
	private moodGetter moodIconGetter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactlist);
		baseSetup();
		setupHeaderToolBar (true , true , true);
		setupTabBar(); 
		
		moodIconGetter = new moodGetter (thisActivity);

		contactDB = new ContactDB (this);
		pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// The adapter holds this same contacts list, which is why later updates change the list in
		// place and then invalidate the adapter.
		adp = new ContactListAdapter(this, R.layout.row_contactlist, contacts);
		adp.setChatButton(true);

		// Tapping the title bar hides the details
		findViewById(R.id.contact_detail).findViewById(R.id.topTitleBar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v2) {
				findViewById(R.id.contact_detail).setVisibility(View.GONE);
			}
		});
		
		ListView lv = (ListView) findViewById(R.id.contact_list);
		lv.setAdapter(adp);
		// For detecting the row item click
		lv.setOnTouchListener (new View.OnTouchListener () {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchPositionX = (int) event.getX();
				touchPositionY = (int) event.getY();
				// Returning false leaves the touch unconsumed, so the ListView still fires
				// onItemClick.
				return false;
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The row id is used directly as an index into contacts.
				final ContactList o = contacts.get((int) id);
				try {
					// Get the Location
					int[] parentXY = new int[2];
					view.getLocationOnScreen(parentXY);
					// Get chat button
					View v = view.findViewById(R.id.chat_button);
					int[] chatButtonXY = new int[2];
					v.getLocationOnScreen(chatButtonXY);
					// Check for Chat button click
					if (touchPositionY - view.getTop() > chatButtonXY[1] - parentXY[1] && 
						touchPositionX > chatButtonXY[0] - parentXY[0] &&
						v.getVisibility() == View.VISIBLE) {
						// Jump to chat page!
						Intent intent = new Intent(getApplicationContext(), MessageViewActivity.class);
						intent.putExtra("ID", o.userID);
						intent.putExtra("status", "");
						// When the interests text is empty, the status is sent as "interests"
						// instead.
						if (o.userInterests.length() > 0) {
							intent.putExtra("interests", o.userInterests);
						} else {
							intent.putExtra("interests", o.userStatus);
						}
						intent.putExtra("displayName", o.displayName);
						intent.putExtra("avatorName", o.avatorName);
						startActivityWithBusyView(intent);
					} else {
						View root = findViewById(R.id.contact_detail);
						TextView tv = (TextView) root.findViewById(R.id.topTitleBar).findViewById(R.id.titleTextview);
						if (tv != null) {
							tv.setText(o.displayName);
						}
						// The old labels are blanked before the asynchronous load, so the previous
						// contact's values never show under the new name.
						clearContact (root);
						RoundImageView iv = (RoundImageView) root.findViewById(R.id.user_avator);
						if (o.bAvatorLoaded && o.avatorBitmap != null) {
							iv.setImageBitmap(o.avatorBitmap);
						} else {
							iv.setImageResource(R.drawable.icon_profile);
						}
						// The profile loads on a background thread. LoadUserProfile then posts
						// setUserDetails, which fills in the panel and makes it visible.
						new Thread(new LoadUserProfile(o.userID)).start();
					}
				} catch (Exception e) {
				}
			}
		});

		// Show the right-top trash icon
		ImageView trBtn = (ImageView) findViewById(R.id.contact_detail).findViewById(R.id.topRightButton);
		trBtn.setVisibility(View.VISIBLE);
		trBtn.setImageResource(R.drawable.icon_delete);
		trBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v2) {
				try {
					// The dialog is created with id 1000, so the answer comes back through
					// dialogResponse.
					setupDialog ("Are you sure to remove '" + currentContact.getString("fullname") + "'?",1000, 0, 1);
				} catch (Exception e) {
				}
			}
		});
		new Thread(new loadCachedContact ()).start();
	}
	
	@Override
	public void dialogResponse(int dlgId, int btnId) {
		if (dlgId == 1000) {
			// The busy cover stays up until DeleteContact hides it, whether the delete succeeds or
			// fails.
			showBusyCover ();
			try {
				new Thread(new DeleteContact (currentContact.getString("id"))).start();
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onBackPressed () {
		// Back first closes an open detail panel and leaves the activity only on a second press.
		if (findViewById(R.id.contact_detail).getVisibility() == View.VISIBLE) {
			findViewById(R.id.contact_detail).setVisibility(View.GONE);
		} else {
			bClose = true;
			super.onBackPressed();
		}
	}
	
	private void clearContact (View root) {
		((TextView) root.findViewById(R.id.country_label)).setText("");
		((TextView) root.findViewById(R.id.gender_label)).setText("");
		((TextView) root.findViewById(R.id.birthday_label)).setText("");
		((TextView) root.findViewById(R.id.profession_label)).setText("");
		((TextView) root.findViewById(R.id.interests_label)).setText("");
		((TextView) root.findViewById(R.id.company_name_label)).setText("");
		((TextView) root.findViewById(R.id.job_title_label)).setText("");
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		bClose = true;
		// The ContactDB opened in onCreate is closed here, after bClose is set.
		contactDB.close();
	}
	
	private class loadCachedContact implements Runnable {
		private List<ContactList> newList = new ArrayList<ContactList>();
		@Override
		public void run() {
			// Only entries whose contactType is 0 are kept. They are flagged as in the contact
			// list and start their avatar load before the list is handed to the UI thread.
			List<ContactList> c = contactDB.loadContacts("");
			for (int i = 0; i < c.size(); i++) {
				ContactList o = c.get(i);
				if (o.contactType == 0) {
					// Mark it as in my contact list
					o.bInContactList = true;
					o.tryToLoadAvator ();
					newList.add(o);
				}
			}
			
			runOnUiThread (new setContactList (newList));
		}
	}

	private class setContactList implements Runnable {
		private List<ContactList> newList = null;
		
		public setContactList (List<ContactList> c) {
			newList = c;
		}
		
		@Override
		public void run() {
			// The list is cleared and refilled rather than replaced, because the adapter keeps a
			// reference to this same list object.
			contacts.clear();
			contacts.addAll(newList);
			
			// Fetch the contacts' locations in the background
			new Thread(new getUpdateLocation()).start();
			
			adp.notifyDataSetInvalidated();
		}
	}
	
	private class waitAvator implements Runnable {
		@Override
		public void run() {
			boolean bAllDone = false;
			
			// Polls once a second until every contact with a non-empty avatorName reports
			// bAvatorLoaded, or until bClose is set.
			while (!bClose && !bAllDone) {
				boolean bDone = true;
				
				for (int i = 0; i < contacts.size() && !bClose && bDone; i++) {
					ContactList o = contacts.get(i);
					
					// Contacts without an avatar name never block completion.
					if (o.avatorName.length() > 0) {
						if (!o.bAvatorLoaded) {
							bDone = false;
						}
					}
				}
				
				if (bDone) {
					bAllDone = true;
				} else {
					// Check again
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
			
			// The list is refreshed only when all avatars have loaded, not when the loop ended
			// because the screen closed.
			if (bAllDone && !bClose) {
				runOnUiThread(new Runnable() {
					public void run() {
						adp.notifyDataSetInvalidated();
					}
				});
			}
		}
	}
	
	private class getUpdateLocation implements Runnable {
		@Override
		public void run() {
			int i = 0;
			String s = "";
			// Joins the IDs with commas, for example "12,34,56", and sends the result as idlist.
			for (i = 0; i < contacts.size(); i++) {
				ContactList o = contacts.get(i);
				if (s.length() > 0) {
					s = s + ",";
				}
				s = s + o.userID;
			}
			List<String> p = new ArrayList<String>();
			p.add("id=" + pref.getString("UserID", ""));
			p.add("session=" + pref.getString("loginSession", ""));
			p.add("idlist=" + s);
			String result = doPost ("https://app.example//user/get_users_location/", p);
			// Inactive contacts are collected here and removed from contacts later on the UI
			// thread, while their database rows are deleted right away.
			final List<ContactList> gone = new ArrayList<ContactList>();
			try {
				if (result.length() > 0) {
					JSONObject obj = new JSONObject(result);
					if (obj.getString("status").equalsIgnoreCase("success")) {
						JSONArray users = obj.getJSONArray("users");
						for (i = 0; i < users.length(); i++) {
							JSONObject o = users.getJSONObject(i);
							String tid = o.getString("userID");
							for (int j = 0; j < contacts.size(); j++) {
								ContactList cobj = contacts.get(j);
								if (cobj.userID.equalsIgnoreCase(tid)) {
									// Inactive users are removed
									if (o.has("active")) {
										if (o.getString("active").equalsIgnoreCase("0")) {
											gone.add(cobj);
											contactDB.deleteContact(tid);
											break;
										}
									}
									// Record it
									cobj.Latitude = Double.parseDouble(o.getString("latitude"));
									cobj.Longitude = Double.parseDouble(o.getString("longitude"));
									cobj.tryToLoadAvator ();
									contacts.set(j, cobj);
									break;
								}
							}
						}
						// Create a background thread for checking all avator are loaded
						new Thread (new waitAvator()).start();
						runOnUiThread(new Runnable() {
							public void run() {
								contacts.removeAll(gone);
								adp.notifyDataSetInvalidated();
							}
						});
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private class setUserDetails implements Runnable {
		private JSONObject obj = null;
		public setUserDetails(JSONObject o) {
			obj = o;
		}

		@Override
		public void run() {
			View root = findViewById(R.id.contact_detail);
			try {
				// Country is not shown
				root.findViewById(R.id.country_row).setVisibility (View.GONE);
				if (obj.has("gender")) {
					String g = "Not specified";
					// 0 = male, 1 = female others = not specified
					switch (obj.getInt("gender")) {
					case 0:
						g = "Male";
						break;
					case 1:
						g = "Female";
						break;
					default:
						break;
					}
					((TextView) root.findViewById(R.id.gender_label)).setText(g);
					root.findViewById(R.id.gender_row).setVisibility(View.VISIBLE);
				} else {
					root.findViewById(R.id.gender_row).setVisibility(View.GONE);
				}

				if (obj.has("age_range")) {
					int idx = obj.getInt("age_range");
					// The format wraps each number in literal digits. An idx of 2 gives "31-40"
					// and an idx of 3 gives "41-50"; 0 and 1 are overridden to "18-30", and 5 to
					// "61 or above".
					String s = String.format("%d1-%d0", idx + 1, idx + 2);
					if (idx <= 1) {
						s = "18-30";
					} else if (idx == 5) {
						s = "61 or above";
					}
					((TextView) root.findViewById(R.id.age_range_label)).setText(s);
					root.findViewById(R.id.age_range_row).setVisibility(View.VISIBLE);
				} else {
					root.findViewById(R.id.age_range_row).setVisibility(View.GONE);
				}

				// Birthday is not shown
				root.findViewById(R.id.birthday_row).setVisibility (View.GONE);
				if (obj.has("profession")) {
					((TextView) root.findViewById(R.id.profession_label)).setText(obj.getString("profession"));
					root.findViewById(R.id.profession_row).setVisibility(View.VISIBLE);
				} else {
					root.findViewById(R.id.profession_row).setVisibility(View.GONE);
				}
				if (obj.has("interests")) {
					((TextView) root.findViewById(R.id.interests_label)).setText(
							Html.fromHtml(CommonUtil.convertMoodIconsHTMLwithTitle (thisActivity, obj.getString("interests")), moodIconGetter, null));
					root.findViewById(R.id.interests_row).setVisibility(View.VISIBLE);
				} else {
					root.findViewById(R.id.interests_row).setVisibility(View.GONE);
				}

				// Show Company Name
				String coname = "";
				// Show Job Title if any
				String jobTitle = "";
				if (coname.length() > 0) {
					((TextView) root.findViewById(R.id.company_name_label)).setText(coname);
					root.findViewById(R.id.company_name_row).setVisibility(View.VISIBLE);
				} else {
					root.findViewById(R.id.company_name_row).setVisibility(View.GONE);
				}

				if (jobTitle.length() > 0) {
					((TextView) root.findViewById(R.id.job_title_label)).setText(jobTitle);
					root.findViewById(R.id.job_title_row).setVisibility(View.VISIBLE);
				} else {
					root.findViewById(R.id.job_title_row).setVisibility(View.GONE);
				}

				// Show Short bio
				if (obj.has("profile")) {
					((TextView) root.findViewById(R.id.user_brief_label)).setText(obj.getString("profile"));
					root.findViewById(R.id.user_brief_row).setVisibility(View.VISIBLE);
				} else {
					root.findViewById(R.id.user_brief_row).setVisibility(View.GONE);
				}

				// The chat and connect buttons are hidden inside the panel before it is made
				// visible.
				root.findViewById(R.id.chat_button).setVisibility(View.GONE);
				root.findViewById(R.id.connect_button).setVisibility(View.GONE);
				root.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}
	}

	private class LoadUserProfile implements Runnable {
		private String userID = "";

		public LoadUserProfile(String uid) {
			userID = uid;
		}

		@Override
		public void run() {
			// Call the user/get
			String URL = "https://app.example//user/get/";
			// Load the details of this user ID
			List<String> p = new ArrayList<String>();
			p.add("logid=" + pref.getString("UserID", ""));
			p.add("session=" + pref.getString("loginSession", ""));
			p.add("id=" + userID);
			try {
				String result = doPost(URL, p);
				Log.v("HERE", "load Profile=" + result);
				if (result.length() > 0) {					
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success")) {
						JSONArray ary = o.getJSONArray("users");
						if (ary.length() >= 1) {
							// Only the first user in the response is used, and it becomes
							// currentContact for a later delete.
							currentContact = ary.getJSONObject(0);
							runOnUiThread(new setUserDetails(currentContact));
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	private class DeleteContact implements Runnable {
		private String userID = "";
		public DeleteContact(String id) {
			userID = id;
		}

		@Override
		public void run() {
			String URL = "https://app.example//contact/clear/";
			List<String> p = new ArrayList<String>();
			p.add("id=" + pref.getString("UserID", ""));
			p.add("session=" + pref.getString("loginSession", ""));
			p.add("to=" + userID);
			// Delete them
			try {
				String result = doPost(URL, p);
				if (result.length() > 0) {					
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success")) {
						// Clear it from the user's contacts as well
						String URL1 = "https://app.example//user/clearcontact/";
						List<String> p1 = new ArrayList<String>();
						p1.add("id=" + pref.getString("UserID", ""));
						p1.add("session=" + pref.getString("loginSession", ""));
						p1.add("userid=" + userID);
						doPost(URL1, p1);
						// Hide the details panel
						runOnUiThread(new Runnable() {
							public void run() {
								currentContact = null;
								hideBusyCover ();
								findViewById(R.id.contact_detail).setVisibility(View.GONE);
							}
						});
						// The detail panel hides first, and then ClearContact drops the row and
						// its database entry, both on the UI thread.
						runOnUiThread(new ClearContact (userID));
						return;
					} else {
						hideBusyCover ();
						showSystemMessage("Server error, please try again");
						return;
					}
				}
			} catch (Exception e) {
			}
			// This is reached when the response is empty or any step throws.
			hideBusyCover ();
			showSystemMessage("Network error, please try again");
		}
	}
	
	private class ClearContact implements Runnable {
		private String userID = "";
		public ClearContact (String id) {
			userID = id;
		}
		
		@Override
		public void run() {
			// Remove from the list
			for (int j = 0; j < contacts.size(); j++) {
				ContactList cobj = contacts.get(j);
				// IDs are compared without regard to case, and only the first match is removed.
				if (cobj.userID.equalsIgnoreCase(userID)) {
					contacts.remove(j);
					contactDB.deleteContact(userID);
					break;
				}				
			}
			adp.notifyDataSetInvalidated();
		}
	}
}
