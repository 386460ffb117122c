/*
 * Shows nearby users from a server, found by the device location, and lets the user accept, block
 * or request contact with them through a detail popup. loadUserList runs on worker threads: it
 * posts the location and optional filter settings, parses the JSON reply into ContactList objects,
 * and hands them to addCatchedList on the UI thread. addCatchedList replaces the contents of
 * catchedList, which backs the list adapter. The list's touch listener stores each touch point
 * before the item click runs, and the click handler hit-tests that point against the row's
 * buttons. A reload starts on location changes, when a filter change is flagged in onResume, and
 * from a self-reposting 12-second check.
 */
package com.veldatec.renohero;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements myLocationChanged
{

	private SharedPreferences pref = null;
	private myLocationListener locationTracker = null;
	private ListView contactList = null;
	private ContactListAdapter contactAdaptor = null;
	/**
	 * Backs contactAdaptor. It is refilled in place rather than replaced, so the adapter keeps the
	 * same list reference. Background threads read and remove entries from it too.
	 */
	private List<ContactList> catchedList = new ArrayList<ContactList>();
	/**
	 * Set by the list's touch listener before onItemClick fires. The coordinates are relative to
	 * the list view.
	 */
	private int touchPositionX = 0;
	private int touchPositionY = 0;
	private ContactDB contactDB = null;
	private View contactDetailPopup = null;
	private ContactList popupContact = null;
	/**
	 * Set in onDestroy. It stops the avatar polling loop and the refresh chain.
	 */
	private boolean bClose = false;
	/**
	 * Time at which the latest loadUserList started its request, not when it finished.
	 * checkAndRefresh compares against it.
	 */
	private long updateTimeStamp = 0;
	private boolean bPaused = false;
	/**
	 * Read once from the "filter" intent extra. It controls whether filter preferences are sent
	 * and what the empty-list message says.
	 */
	private boolean bUseFilter = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		baseSetup();
		setupHeaderToolBar(true, true, true);
		setupTabBar();
		setupUserBanner();
		bUseFilter = getIntent().getBooleanExtra("filter", false);
		
		pref = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
		contactDetailPopup = findViewById(R.id.contact_detail);
		// Tapping the popup's title bar dismisses it.
		findViewById(R.id.contact_detail).findViewById(R.id.topTitleBar).setOnClickListener(new OnClickListener() {
			public void onClick(View v)
			{
				findViewById(R.id.contact_detail).setVisibility(View.GONE);
			}
		});
		
		
		// Called from onCreate on the UI thread, so the Runnable runs at once rather than being
		// queued.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The no-location notice takes the user to the system location settings.
				findViewById(R.id.no_location_message).setOnClickListener(new OnClickListener() {
					public void onClick(View v)
					{
						Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(viewIntent);
					}
				});
				contactDB = new ContactDB(thisActivity);
				contactList = (ListView)findViewById(R.id.user_list);
				contactAdaptor = new ContactListAdapter(thisActivity, R.layout.row_contactlist, catchedList);
				contactAdaptor.setShowDistance(true);
				contactList.setAdapter(contactAdaptor);
				// Remember the last touch position so item clicks can tell which button area was hit
				contactList.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event)
					{
						
						touchPositionX = (int)event.getX();
						touchPositionY = (int)event.getY();
						return false;
					}
				});
				
				TextView emptyMsg = (TextView)findViewById(R.id.empty_message);
				// The empty message leads to the filter screen only in filter mode; otherwise taps
				// do nothing.
				emptyMsg.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if ( bUseFilter )
						{
							Intent i = new Intent(getApplicationContext(), FilterActivity.class);
							startActivity(i);
						}
					}
				});

				contactList.setOnItemClickListener(new OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
					{
						// Rows cannot be acted on without a location. The notice is shown instead
						// and the click is dropped.
						if ( locationTracker.isCanGetLocation() == false ) 
						{
							findViewById(R.id.no_location_message).setVisibility(View.VISIBLE);
							return;
						} else
						{
							findViewById(R.id.no_location_message).setVisibility(View.GONE);
						}
						
						try
						{
							int[] parentXY = new int[2];
							view.getLocationOnScreen(parentXY);
							View addButton = view.findViewById(R.id.add_button);
							View approvalPanel = view.findViewById(R.id.approval_panel);
							View acceptButton = approvalPanel.findViewById(R.id.accept_button);
							View rejectButton = approvalPanel.findViewById(R.id.reject_button);
							int[] addButtonXY = new int[2];
							int[] acceptButtonXY = new int[2];
							int[] rejectButtonXY = new int[2];
							acceptButton.getLocationOnScreen(acceptButtonXY);
							rejectButton.getLocationOnScreen(rejectButtonXY);
							addButton.getLocationOnScreen(addButtonXY);
						
							// o and the later popupContact refer to the same list entry, so edits
							// to o also change the popup's subject.
							final ContactList o = catchedList.get(pos);

							// Touch inside the visible approval panel: reject or accept the pending request
							if ( touchPositionY - view.getTop() > acceptButtonXY[1] - parentXY[1]
									&& approvalPanel.getVisibility() == View.VISIBLE )
							{
								// Reject is tested first, so any touch right of the reject
								// button's left edge counts as reject. A touch between the accept
								// and reject left edges counts as accept, and a touch left of both
								// does nothing.
								if ( touchPositionX > rejectButtonXY[0]  )
								{
									// The row is dropped locally at once and the block call runs
									// in the background without waiting for its result.
									catchedList.remove(pos);
									new Thread(new AddUserIntoWhiteBlackList(false, o.userID)).start();
									runOnUiThread(new Runnable(){
										public void run()
										{
											contactAdaptor.notifyDataSetInvalidated();
										}
									});
									
								}else
								if ( touchPositionX > acceptButtonXY[0] )
								{
									new Thread(new AddUserIntoWhiteBlackList(true, o.userID)).start();
									catchedList.remove(pos);
									runOnUiThread(new Runnable(){
										public void run()
										{
											contactAdaptor.notifyDataSetInvalidated();
										}
									});
									// Accepting turns the request into a stored contact of type 0.
									// The server is then told of the acceptance and the nearby
									// list is reloaded to pick up the new state.
									o.bPending  = false;
									o.bInContactList = true;
									o.contactType = 0;
									contactDB.saveContact(o);
									new Thread(new SendRequestAccept(o.userID)).start();
									new Thread(new loadUserList()).start();
								}
								
								
							}else
							{
								popupContact = catchedList.get(pos);
								boolean bRequestFriend = false;
								
								// This is the add-button hit area: vertically it spans up to 32 dp
								// below the button's top, scaled by density (at density 2.0 that
								// is 64 px), and horizontally anything right of its left edge. It
								// only counts while the button is visible.
								if (  touchPositionY - view.getTop() < addButtonXY[1] - parentXY[1] + 32 * getResources().getDisplayMetrics().density
									&& touchPositionX > addButtonXY[0] && addButton.getVisibility() == View.VISIBLE )
								{
									bRequestFriend = true;
									((TextView)contactDetailPopup.findViewById(R.id.titleTextview)).setText("Ask for connection with");
								}else
									((TextView)contactDetailPopup.findViewById(R.id.titleTextview)).setText(getString(R.string.app_name));
								
								if ( o.bAvatorLoaded && o.avatorBitmap != null )
									((ImageView)contactDetailPopup.findViewById(R.id.user_avator)).setImageBitmap(o.avatorBitmap);
								else
									((ImageView)contactDetailPopup.findViewById(R.id.user_avator)).setImageResource(R.drawable.icon_profile);
									
								contactDetailPopup.findViewById(R.id.display_name_row).setVisibility(View.VISIBLE);
								((TextView)contactDetailPopup.findViewById(R.id.display_name_label)).setText(o.displayName);
								
								contactDetailPopup.findViewById(R.id.profession_row).setVisibility(View.VISIBLE);
								((TextView)contactDetailPopup.findViewById(R.id.profession_label)).setText(o.userProfession);
								
								contactDetailPopup.findViewById(R.id.interests_row).setVisibility(View.VISIBLE);
								((TextView)contactDetailPopup.findViewById(R.id.interests_label)).setText(Html.fromHtml(CommonUtil.convertMoodIconsHTMLwithTitle(thisActivity, o.userInterests), new moodGetter(thisActivity), null));
								
								contactDetailPopup.findViewById(R.id.user_brief_row).setVisibility(View.VISIBLE);
								((TextView)contactDetailPopup.findViewById(R.id.user_brief_label)).setText(o.userBrief);
								
								// -1 hides the row. 0 and 1 map to a label, and any other value
								// shows "Not Specified".
								if ( o.userGender != -1 )
								{
									contactDetailPopup.findViewById(R.id.gender_row).setVisibility(View.VISIBLE);
									String gender = "Not Specified";
									switch ( o.userGender )
									{
										case 0:
											gender = "Male";
											break;
										case 1:
											gender = "Female";
											break;
									}
									((TextView)contactDetailPopup.findViewById(R.id.gender_label)).setText(gender);
								}
								else
									contactDetailPopup.findViewById(R.id.gender_row).setVisibility(View.GONE);

								if ( o.userAgeRange != -1 )
								{
									contactDetailPopup.findViewById(R.id.age_range_row).setVisibility(View.VISIBLE);
									// Builds a decade label from the index. For example, 2 gives
									// "3" + "1-" + "4" + "0" = "31-40", 3 gives "41-50" and 4
									// gives "51-60". Indexes 0 and 1 are replaced by "18-30" and 5
									// by "61 or above".
									String ageR = (o.userAgeRange + 1) + "1-" + (o.userAgeRange + 2) + "0";
									if ( o.userAgeRange <= 1 )
										ageR = "18-30";
									else if ( o.userAgeRange == 5 )
										ageR = "61 or above";
									
									((TextView)contactDetailPopup.findViewById(R.id.age_range_label)).setText(ageR);
								}
								else
									contactDetailPopup.findViewById(R.id.age_range_row).setVisibility(View.GONE);
								
								contactDetailPopup.findViewById(R.id.country_row).setVisibility(View.GONE);
								contactDetailPopup.setVisibility(View.VISIBLE);
								
								// Request mode shows only Send. Otherwise a pending contact gets
								// no action button, a stored contact gets Chat, and anyone else
								// gets Connect.
								if ( bRequestFriend )
								{
									contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.VISIBLE);
									contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.GONE);
									contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.GONE);
								}
								else
								{
									if ( popupContact.bPending )
									{
										contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.GONE);
										contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.GONE);
										contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.GONE);
										
									}else
									if ( popupContact.bInContactList )
									{
										contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.GONE);
										contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.VISIBLE);
										contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.GONE);
										
									} else
									{
										contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.GONE);
										contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.GONE);
										contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.VISIBLE);										
									}
								}
							}
						}catch (Exception ex )
						{
							ex.printStackTrace();
						}
					}
					
				});
				
				// One listener serves all four popup buttons and dispatches on the view id.
				int[] ids = { R.id.connect_button, R.id.chat_button, R.id.send_button, R.id.close_button };
				assignOnClick(contactDetailPopup, ids, new OnClickListener() {
					public void onClick(View v)
					{
						switch ( v.getId() )
						{
							case R.id.chat_button:
								Intent i = new Intent(getApplicationContext(), MessageViewActivity.class);
								i.putExtra("ID", popupContact.userID);
								i.putExtra("status", "");
								i.putExtra("interests", popupContact.userInterests);
								i.putExtra("displayName", popupContact.displayName);
								i.putExtra("avatorName", popupContact.avatorName);
								startActivityWithBusyView(i);
								// falls through to close the popup
								
							case R.id.close_button:
								contactDetailPopup.setVisibility(View.GONE);
								findViewById(R.id.dialog_cover).setVisibility(View.GONE);
								break;
								
							// The busy cover stays up until SendRequest's reply handling hides it.
							case R.id.send_button:
								showBusyCover();
								findViewById(R.id.dialog_cover).setVisibility(View.GONE);
								new Thread(new SendRequest(popupContact.userID, "")).start();
								break;
								
							// Connect does not send anything. It switches the open popup into the
							// same request mode the add-button hit produces, so the user then
							// presses Send.
							case R.id.connect_button:
								((TextView)contactDetailPopup.findViewById(R.id.titleTextview)).setText("Ask for connection with");
								contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.VISIBLE);
								contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.GONE);
								contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.GONE);
								
								break;
						}
						
					}
				});
				
				// First load of nearby users. checkAndRefresh then starts its 12-second cycle.
				new Thread(new loadUserList()).start();
				
				new Handler().postDelayed(new checkAndRefresh(), 12000);
			}
		});
	}
	
	public void onBackPressed()
	{	
		// Back first closes an open popup. Otherwise, when bIsTop is set, it flags the app to be
		// killed and finishes instead of doing the default back action.
		if ( contactDetailPopup.getVisibility() == View.VISIBLE )
			contactDetailPopup.setVisibility(View.GONE);
		else
		if ( bIsTop )
		{
			setKillApp(); 
			finish();
		}
		else  
	 		super.onBackPressed();
	}

	/**
	 * Posts a contact request to the given user with an optional message. Only the reply's
	 * "status" field decides the message shown.
	 */
	private class SendRequest implements Runnable
	{
		private String  ReqMsg = "";
		private String  userID = "";
		public SendRequest(String uid, String msg)
		{
			userID = uid;
			ReqMsg = msg;
		}
		
		public void run()
		{
			String url = "https://app-server.example//request/send/";
			List<String>p = new ArrayList<String>();
			p.add("id="+pref.getString("UserID", ""));
			p.add("session="+pref.getString("loginSession",""));
			p.add("to="+userID);
			p.add("req_msg="+ReqMsg);
			
			String result = doPost(url, p);
			// A "success" status closes the popup and reports the request as sent. Any other
			// non-empty reply, including one that fails to parse, closes it with "Pending
			// request". An empty reply only hides the busy cover and leaves the popup open.
			if ( result.length() > 0 )
			{
				try {
					JSONObject c  = new JSONObject(result);
					if ( c.getString("status").equalsIgnoreCase("success") )
					{
						runOnUiThread(new Runnable(){
							public void run()
							{
								contactDetailPopup.setVisibility(View.GONE);
								hideBusyCover();
	    						showSystemMessage("Request has been Sent");
							}
						});
						return;
					}
				}
				catch (Exception e) {}
				
				runOnUiThread(new Runnable(){
					public void run()
					{
						contactDetailPopup.setVisibility(View.GONE);
						hideBusyCover();
	    				showSystemMessage("Pending request");
					}
				});
				
			}
			else
				hideBusyCover();
		}
	}
	

	/**
	 * Fetches users in range of the current location and rebuilds the list. It returns early, with
	 * only the no-location notice shown, when no location is available.
	 */
	private class loadUserList implements Runnable
	{
		public void run()
		{
			try {
				if ( locationTracker.isCanGetLocation() == false ) 
				{
					runOnUiThread(new Runnable(){
						public void run()
						{
							findViewById(R.id.no_location_message).setVisibility(View.VISIBLE);
						}
					});
					return;
				}
				else
				{
					runOnUiThread(new Runnable(){
						public void run()
						{
							findViewById(R.id.no_location_message).setVisibility(View.GONE);
						}
					});
					
				}
				// The timestamp is taken before the network call, so a slow request still
				// postpones the periodic refresh.
				updateTimeStamp = System.currentTimeMillis();
				String url = "https://app-server.example//user/inrange/";
				List<String>p = new ArrayList<String>();
				p.add("id="+pref.getString("UserID", ""));
				p.add("session="+pref.getString("loginSession",""));
				p.add("lat="+locationTracker.getLatitude());
				p.add("long="+locationTracker.getLongitude());
				p.add("city="+CommonUtil.getLocationCity(thisActivity,locationTracker.getLatitude(), locationTracker.getLongitude()));
				// Filter values are sent only in filter mode and only when non-empty.
				if ( bUseFilter )
				{
					if ( pref.getString("filter_age", "").length() > 0 )
						p.add("age="+pref.getString("filter_age", ""));
					if ( pref.getString("filter_interests", "").length() > 0 )
						p.add("interests="+pref.getString("filter_interests", ""));
				}
				
				String result = doPost(url, p);
				if ( result.length() > 0 )
				{
					try {
						JSONObject o = new JSONObject(result);
						List<ContactList> newList = new ArrayList<ContactList>();
						// A non-success status still posts the empty newList, which clears the
						// displayed list and shows the empty message.
						if ( o.getString("status").equalsIgnoreCase("success") )
						{
							JSONArray clist = o.getJSONArray("userList");
							for ( int i = 0 ; i < clist.length(); i++)
							{
								JSONObject o1 = clist.getJSONObject(i);
								ContactList c = new ContactList(thisActivity);
								// These keys are read with getString/getInt and are required. A
								// missing one throws and aborts the whole parse, and the displayed
								// list is left unchanged.
								c.avatorName = o1.getString("avator");
								c.userName = o1.getString("name");
								c.userID = o1.getString("id");
								c.userStatus = o1.getString("status");
								c.userBrief = o1.getString("profile");
								c.displayName = o1.getString("fullname");
								c.jobTitle = o1.getString("title");
								c.coName = o1.getString("co");
								c.userInterests = o1.getString("interests");
								
								// The keys checked with has() are optional and keep the
								// ContactList defaults when absent. For example, userGender and
								// userAgeRange stay at whatever default the popup tests against
								// -1.
								if ( o1.has("professions") )
									c.userProfession = o1.getString("professions");
								
								c.Latitude = Double.parseDouble(o1.getString("latitude"));
								c.Longitude = Double.parseDouble(o1.getString("longitude"));
								c.bPending = o1.getInt("pending") == 1;
								c.bInFilter = o1.getInt("matched") == 1;
								c.bInContactList = contactDB.haveThisUser(o1.getString("id"));
								
								if ( o1.has("gender") )
									c.userGender = o1.getInt("gender");
								if ( o1.has("age_range") )
									c.userAgeRange = o1.getInt("age_range");
								if ( o1.has("country") )
									c.country = o1.getString("country");
								
								// Users already in the local contact store are saved again so the
								// stored copy picks up the server's latest fields.
								if ( c.bInContactList )
								{
									contactDB.saveContact(c);
								}
								
								if ( c.avatorName.length() > 0 )
									c.tryToLoadAvator();
								newList.add(c);
							}
							// Starts one avatar watcher per successful parse. It refreshes the
							// list once the avatar loads started above finish.
							new Thread(new waitAllAvator()).start();
						}
						
						runOnUiThread(new addCatchedList(newList));
					}catch (Exception ex)
					{
						
					}
				}
				
			}catch (Exception ex ) {}
		}
	}
	
	
	/**
	 * Runs on the UI thread. It swaps in a freshly loaded list and toggles the empty message
	 * before invalidating the adapter.
	 */
	private class addCatchedList implements Runnable
	{
		private List<ContactList> tContact;
		public addCatchedList(List<ContactList> c)
		{
			tContact = c;
		}
		
		public void run()
		{
			TextView emptyMsg = (TextView)findViewById(R.id.empty_message);
			catchedList.clear();
			catchedList.addAll(tContact);
			if ( catchedList.size() == 0 )
			{
				if ( bUseFilter )
					emptyMsg.setText(Html.fromHtml("No matches found. Wanna refine your search?<br/><u color=#>Search Again</u>"));
				else
					emptyMsg.setText("Oops...There's no Juz InTown user nearby. Let's try again later when you go somewhere else in town.");
				emptyMsg.setVisibility(View.VISIBLE);
			}else
			{
				emptyMsg.setVisibility(View.GONE);
			}
			contactAdaptor.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Tells the server that a pending request from toID was accepted. The reply is only logged and
	 * failures are swallowed.
	 */
	private class SendRequestAccept implements Runnable
	{
		private String toID = "";
		public SendRequestAccept(String userID)
		{
			toID = userID;
		}
		
		public void run()
		{
			try {
				String url = "https://app-server.example//request/accept/";
				List<String>p = new ArrayList<String>();
				p.add("id="+pref.getString("UserID", ""));
				p.add("session="+pref.getString("loginSession",""));
				p.add("to="+toID);
				Log.v("HERE","a " + url);
				String result = doPost(url, p);
				Log.v("HERE", "accept=" + result);
			}catch (Exception e )
			{
				
			}
		}
	}

	private class AddUserIntoWhiteBlackList implements Runnable
	{
		private String UserID;
		private boolean bAddToWhite;
		
		public AddUserIntoWhiteBlackList(boolean bWhite, String ID)
		{
			UserID=ID;
			bAddToWhite = bWhite;
		}
		
		public void run()
		{
			// true selects the add-contact endpoint and false the block endpoint. The reply is
			// ignored.
			String url = "https://app-server.example/" + ( bAddToWhite == true ? "/user/addcontact/" : "/user/blockcontact/" );
			List<String>p = new ArrayList<String>();
			p.add("id="+pref.getString("UserID", ""));
			p.add("session="+pref.getString("loginSession",""));
			p.add("userid="+UserID);
			
			doPost(url, p);
		}
	}
	
	/**
	 * Polls catchedList once a second until each entry with an avatar name reports its avatar
	 * loaded, or the activity closes. It then invalidates the adapter once.
	 */
	private class waitAllAvator implements Runnable
	{
		public void run()
		{
			boolean bALLDONE = false;
			while ( !bClose && bALLDONE == false )
			{
				boolean bDone = true;
				try {
					// The scan can run while the UI thread changes catchedList. An exception here
					// skips the completion check, so the loop simply polls again.
					for ( int i = 0 ; i < catchedList.size(); i++ )
					{
						ContactList o = catchedList.get(i);
						if ( o.avatorName.length() > 0 && o.bAvatorLoaded == false )
						{
							bDone = false;
							break;
						}
					}
					if ( bDone ) bALLDONE = true;
				}catch (Exception ex) {}
				
				if ( bClose || bALLDONE )
					break;
				
				try {
					Thread.sleep(1000);
				}catch (Exception e ) {}
			}
			
			runOnUiThread(new Runnable(){
				public void run()
				{
					contactAdaptor.notifyDataSetInvalidated();
				}
			});
		}
	}
	
	public void onResume() 
	{
		super.onResume();
		// On API 22 and up, permission is requested only when neither fine nor coarse location is
		// granted. Request code 0 is used.
		if ( Build.VERSION.SDK_INT >= 22 && ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
		{
			 ActivityCompat.requestPermissions(thisActivity,
					 new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
		               0);
		}
		
		setupUserBanner();
		SharedPreferences sh = getSharedPreferences( getPackageName(), 
				 Context.MODE_PRIVATE);
		// The filter_changed flag is consumed here so a filter edit triggers exactly one reload on
		// return.
		if ( sh.getBoolean("filter_changed", false) )
		{
			SharedPreferences.Editor ed = sh.edit();
			ed.remove("filter_changed");
			ed.commit();
			new Thread(new loadUserList()).start();
		}
		
		// A new location listener is created on each resume, with this activity receiving its
		// onLocationChanged callbacks.
		locationTracker = new myLocationListener(getApplicationContext(), this);
		locationTracker.setOnLocationChanged(this);
		if ( locationTracker.isCanGetLocation() == false ) 
			findViewById(R.id.no_location_message).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.no_location_message).setVisibility(View.GONE);
		
		bPaused = false;
	}
	
	public void onPause()
	{
		super.onPause();
		bPaused = true;
	}

	/**
	 * Every location update starts a full reload, in addition to the timed refresh.
	 */
	public void onLocationChanged(double latitude, double longitude)
	{
		new Thread( new loadUserList() ).start();
	}

	public void onDestroy()
	{
		bClose = true;
		contactDB.close();
		System.gc();
		super.onDestroy();
	}
		
	/**
	 * Runs on the main thread and reposts itself every 12000 ms until bClose is set. It reloads
	 * only while resumed and when the last load started at least 12000 ms ago. For example, a load
	 * at 5000 ms makes the check at 12000 ms see 7000 ms and skip.
	 */
	private class checkAndRefresh implements Runnable
	{
		public void run()
		{
			if ( bClose )
				return;
			if ( bPaused == false && System.currentTimeMillis() - updateTimeStamp >= 12000 )
			{
				new Thread(new loadUserList()).start();
			}
			
			new Handler().postDelayed(new checkAndRefresh(), 12000);
		}
	}

}
