/*
 * Lets the user create a chat group or edit an existing one (title, avatar and members), saving it
 * through the app server and the local GroupDB. A GroupID extra of 0 selects create mode, which
 * starts loadContactList directly; otherwise retrieveGroupInfo fetches the group first and then
 * starts loadContactList. Background threads build the candidate and member lists and hand them to
 * the UI thread. A popup picker edits staging copies (edAddID, edRemoveID, edContacts), and the
 * popup's checkmark commits them into addID, removeID and contacts. The main checkmark then runs
 * SaveGroupInfo, which triggers addMember, kickMember and an avatar upload.
 */
package com.veldatec.renohero;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGroupActivity extends BaseActivity{

	/**
	 * Preferences named after the package; they supply the UserID and loginSession sent with every
	 * server request.
	 */
	private SharedPreferences pref = null;
	
	/**
	 * Members shown in the main list. The popup's checkmark replaces them from edContacts, and the
	 * save check tests them for emptiness on an existing group.
	 */
	private List<ContactList> contacts = new ArrayList<ContactList>();
	/**
	 * Staging copy of contacts while the popup is open, seeded from contacts when the add button
	 * opens it.
	 */
	private List<ContactList> edContacts = new ArrayList<ContactList>();
	/**
	 * Every selectable candidate: local contacts of type 0, plus server-listed group members not
	 * among them. Filled by loadContactList and scanned by the search filter.
	 */
	private List<ContactList> contactsInGroup = new ArrayList<ContactList>();
	/**
	 * Rows shown in the popup: the candidates whose display name matches the current search text.
	 */
	private List<ContactList> contactsFiltered = new ArrayList<ContactList>();
	private ContactDB contactDB = null;
	private GroupDB groupDB = null;
	private GroupList groupInfo = null;
	private ContactListAdapter adp = null;
	private ContactListAdapter adpgroup = null;
	
	/**
	 * 0 means a new group. Set from the intent extra, or from the server's id after the first
	 * successful save.
	 */
	private long GroupID = 0;
	/**
	 * Set only when returnImageBitmap receives an AVATOR bitmap; it makes SaveGroupInfo upload
	 * currentAvator.
	 */
	private boolean bAvatorChanged = false;
	private Bitmap currentAvator = null;
	
	/**
	 * Staged additions; edRemoveID below holds staged removals. Both are copied from addID and
	 * removeID when the popup opens, and back only when its checkmark is pressed.
	 */
	private List<String> edAddID = new ArrayList<String>();
	private List<String> edRemoveID = new ArrayList<String>();
	/**
	 * Committed ids to add and remove. SaveGroupInfo joins each list with commas and sends it
	 * after the group itself is saved.
	 */
	private List<String> addID = new ArrayList<String>();
	private List<String> removeID = new ArrayList<String>();
	
	private LinearLayout popupSearch = null;
	private EditText edFilter = null;
	/**
	 * Number of the latest filter request, kept in 0..65535. A scan whose own number no longer
	 * matches stops and publishes nothing.
	 */
	private long currFilter = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
        baseSetup();        
    	setMediaCrop(true);
        
    	
    	// The popup has its own title bar, search box, list and checkmark. These are looked up
    	// inside popupSearch so they resolve to the popup's views rather than the main layout's
    	// views with the same ids.
    	popupSearch = (LinearLayout)findViewById(R.id.popup_search_contact);
   		
   		ImageView popRightButton = (ImageView)popupSearch.findViewById(R.id.topRightButton);
   		popRightButton.setImageResource(R.drawable.ios7_checkmark);
   		popRightButton.setVisibility(View.VISIBLE);
   		// Commits the staged edits: the committed id lists and the main list are replaced by their
   		// staging copies, then the popup hides.
   		popRightButton.setOnClickListener(new View.OnClickListener(){
   			public void onClick(View v){
   				addID.clear();
   				addID.addAll(edAddID);
   				removeID.clear();
   				removeID.addAll(edRemoveID);   				
   				contacts.clear();
   				contacts.addAll(edContacts);
   				adp.notifyDataSetChanged();
   				popupSearch.setVisibility(View.GONE);
   				
   			}
   		});

    	ImageView rightButton = (ImageView)findViewById(R.id.topRightButton);
    	rightButton.setImageResource(R.drawable.ios7_checkmark);
    	rightButton.setVisibility(View.VISIBLE);
    	
    	pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    	groupDB = new GroupDB(thisActivity);
    	contactDB = new ContactDB(thisActivity);
    	
		TextView tv = (TextView)popupSearch.findViewById(R.id.topTitleBar).findViewById(R.id.titleTextview);
		if(tv != null)tv.setText("Group Members");    	

    	edFilter = (EditText)popupSearch.findViewById(R.id.contact_search);
		edFilter.addTextChangedListener(new TextWatcher(){
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count){
				
			}
			
			// Each edit bumps the request number, empties the popup list at once and starts a scan
			// tagged with the new number. Typing "a" then "ab" quickly starts scans 1 and 2; scan
			// 1 then sees currFilter is 2 and stops.
			public void afterTextChanged(final Editable s){
				runOnUiThread(new Runnable(){
					public void run(){
						// The mask wraps the counter: after 65535, (65535+1) & 0xFFFF gives 0.
						currFilter = (currFilter+1) & 0xFFFF;
						contactsFiltered.clear();
						adpgroup.notifyDataSetChanged();
						new Thread(new setFilterContacts(currFilter)).start();
					}
				});
			}
		});    	
    	
    	// A missing extra gives 0, which is create mode.
    	GroupID = getIntent().getLongExtra("GroupID", 0);
    	groupInfo = new GroupList(thisActivity);
    	if(GroupID == 0){
        	setupHeaderBackButton("Create New Group");
    		new Thread(new loadContactList()).start();    		
    	}else{
        	setupHeaderBackButton("Group");
    		// The busy cover stays up until loadContactList hides it on the UI thread, or
    		// retrieveGroupInfo hides it when loading fails.
    		showBusyCover();
    		new Thread(new retrieveGroupInfo()).start();    		
    	}
    	
    	// The main checkmark, the avatar and the add-member button are all routed to buttonClick.
    	int[] ids = {R.id.topRightButton, R.id.group_avator, R.id.add_contact_btn};
    	assignOnClick(findViewById(android.R.id.content), ids, new buttonClick());
    	
    	// adpgroup shows contactsFiltered as a tick list in the popup; adp shows contacts in the
    	// main list.
    	adpgroup = new ContactListAdapter(thisActivity,R.layout.row_contactlist,contactsFiltered);
		adp = new ContactListAdapter(thisActivity,R.layout.row_contactlist,contacts);
		adpgroup.setAsTickList(true);
		ListView clist = (ListView)findViewById(R.id.contact_list);
		clist.setAdapter(adp);
    	ListView clist1 = (ListView)popupSearch.findViewById(R.id.contact_list);    	
    	clist1.setAdapter(adpgroup);
    	clist1.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		public void onItemClick(AdapterView<?> adapterView, View view, int pos,long id){
    			ContactList o = contactsFiltered.get(pos);
    			// Selection changes only in create mode, or when the stored UserID equals the
    			// group's creatorID. For anyone else a tap changes nothing.
    			if(GroupID == 0 || groupInfo.creatorID == Long.parseLong(pref.getString("UserID", "0"))){
	    			// Deselect: drop any pending add. Stage a removal only if the user is a
	    			// current group member, then take the row out of the staging list.
	    			if(o.bSelected){
	    				o.bSelected = false;
	    				if(edAddID.contains(o.userID))
	    					edAddID.remove(o.userID);
	    				if(!edRemoveID.contains(o.userID) && groupInfo.groupMembers.contains(o.userID))
	    					edRemoveID.add(o.userID);
	    				for(int i=0;i<edContacts.size();i++){
	    					if(edContacts.get(i).userID == o.userID){
	    						edContacts.remove(i);
	    						break;
	    					}
	    				}
		    		}else{
		    			// Select: cancel a staged removal and restore the row, or stage an add for
		    			// a non-member not already staged. A member never staged for removal only
		    			// gets its tick back.
		    			o.bSelected = true;
		    			if(edRemoveID.contains(o.userID)){
		    				edRemoveID.remove(o.userID);
		    				edContacts.add(o);
		    			}
		    			if(!edAddID.contains(o.userID) && !groupInfo.groupMembers.contains(o.userID)){
			    			edAddID.add(o.userID);
			    			edContacts.add(o);
		    			}
		    		}
	    			
					runOnUiThread(new Runnable(){
						public void run(){
							adpgroup.notifyDataSetInvalidated();
						}
					});
    			}
    		}
    	});
    	
	}
	
	@Override
	public void onBackPressed(){
		// Back closes the popup first; its staged edits are discarded because the next opening
		// reseeds them. Otherwise it leaves the screen.
		if(popupSearch.getVisibility() != View.GONE){
			popupSearch.setVisibility(View.GONE);
		}else
			finish();
	}
	
	
	@Override
	public void returnImageBitmap(String tag, Bitmap bmp){
		// Only the tag that buttonClick passes to selectImage is handled. The bitmap is kept for
		// upload at save time.
		if(tag.equals("AVATOR") && bmp != null){
			currentAvator = bmp;
			bAvatorChanged = true;
			((RoundImageView)findViewById(R.id.group_avator)).setImageBitmap(bmp);
		}
	}
	
	/**
	 * Scans candidates on a background thread, matching the search text as a case-insensitive
	 * substring of displayName.
	 */
	private class setFilterContacts implements Runnable{
		long thisFilter = 0;
		public setFilterContacts(long filterID){
			thisFilter = filterID;
		}
		public void run(){
			String ft = edFilter.getText().toString().toLowerCase();
			final List<ContactList> found = new ArrayList<ContactList>();
			// The loop condition re-checks the request number on every item, so the scan is
			// abandoned as soon as newer text arrives.
			for(int z=0;z<contactsInGroup.size() && currFilter==thisFilter;z++){ 
				ContactList o = contactsInGroup.get(z);
				if(o.displayName.toLowerCase().contains(ft)){
					found.add(o);
				}
			}
			if(currFilter==thisFilter)
			runOnUiThread(new Runnable(){
				public void run(){
					// Checked again on the UI thread, because the user may type between the scan
					// ending and this runnable running.
					if(currFilter!=thisFilter)
						return;
					contactsFiltered.clear();
					contactsFiltered.addAll(found);
					adpgroup.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Sets popup ticks from committed state. A staged removal wins, then a staged addition, then
	 * current membership; anything else is unticked. For example, a member whose id is in removeID
	 * shows unticked.
	 */
	private void resetFilterContacts(){
		for(int i=0;i<contactsFiltered.size();i++){
			ContactList o = contactsFiltered.get(i);
			if(removeID.contains(o.userID))
				o.bSelected = false;
			else if(addID.contains(o.userID))
				o.bSelected = true;
			else if(groupInfo.groupMembers.contains(o.userID))
				o.bSelected = true;
			else
				o.bSelected = false;
		}
	}
	
    /**
     * Fetches this group's details through the list endpoint, passing GroupID as the requested id.
     */
    private class retrieveGroupInfo implements Runnable{
		public void run(){
			boolean bLoading = false;
	        try{
	        	String url = "https://app-server.example//msg/group/list/";
	            List<String> p = new ArrayList<String>();
	            p.add("ids="+GroupID);
	            p.add("logid=" + pref.getString("UserID", ""));
	            p.add("session=" + pref.getString("loginSession", ""));
	            String result = doPost(url, p);
	            Log.v("HERE","grp="+result);
	            // An empty response, a non-success status or any exception leaves bLoading false.
	            if(result.length() > 0){
	            	JSONObject o = new JSONObject(result);
	            	if(o.getString("status").equalsIgnoreCase("success")){
	            		JSONArray clist = o.getJSONArray("groups");
	            		// For each returned group entry, this builds a GroupList, makes it
	            		// groupInfo, shows its title and starts loadContactList.
	            		for(int i=0;i<clist.length();i++){
	            			JSONObject o1 = clist.getJSONObject(i);
	            			GroupList g = new GroupList(thisActivity);
	            			g.avatorName = o1.getString("avator");
	            			g.groupTitle = o1.getString("title");
							// Members arrive as comma-separated ids, so "3,5" gives ["3","5"].
							// loadContactList later replaces them with the server's member list.
							String[] s1 = o1.getString("members").split(",");
							for(int z=0;z<s1.length;z++){
								g.groupMembers.add(s1[z]);
							}
							g.memberNames = o1.getJSONObject("names");
							g.groupID = o1.getLong("id");
							g.creatorID = o1.getLong("create_by");
							g.lastModify = o1.getString("modify_time");
							g.lastModifyBy = o1.getLong("modify_by");
							if(g.avatorName.length() > 0){
								g.tryToLoadAvator();
							}
							groupInfo = g;
							runOnUiThread(new Runnable(){
								public void run(){
		            				((TextView)findViewById(R.id.group_title)).setText(groupInfo.groupTitle);
		            				if(groupInfo.avatorName.length() > 0){
		            					groupInfo.tryToLoadAvator();
		            					// wait for the avatar to load, then show it
		            					new Thread(new Runnable(){
		            						public void run(){
		            							// Polls once a second until groupInfo reports its
		            							// avatar loaded, then shows the bitmap if there is
		            							// one.
		            							while(groupInfo != null && groupInfo.bAvatorLoaded == false){
		            								try{
		            									Thread.sleep(1000);
		            								}catch(Exception e){}
		            							}
		            							if(groupInfo != null && groupInfo.bAvatorLoaded == true && groupInfo.avatorBitmap != null){
		            								runOnUiThread(new Runnable(){
		            		            				public void run(){
		            		            					((RoundImageView)findViewById(R.id.group_avator)).setImageBitmap(groupInfo.avatorBitmap);
		            		            				}
		            		            			});
		            							}
		            						}
		            					}).start();
		            				}		
								}
							});

    						// loadContactList will hide the busy cover; bLoading records this so
    						// the cleanup below does not hide it early.
    						new Thread(new loadContactList()).start();    							
    						bLoading = true;
	            		}
	            	}
	            }            
            }catch(Exception e){}
			// without the group's details no contact loader runs to hide the busy cover
			if(!bLoading)
				hideBusyCover();
		}
	}
    
    /**
     * Posts one kick request. SaveGroupInfo fills uid with comma-joined ids, such as "4,9".
     * RESULT_OK is set once the post returns, whatever the response says; exceptions are
     * swallowed.
     */
    private class kickMember implements Runnable{
		private String userID;
		public kickMember(String uid){
			userID = uid;
		}
		public void run(){
	        try{
	        	String url = "https://app-server.example//msg/group/kick_member/";
	            List<String> p = new ArrayList<String>();
	            p.add("id=" + pref.getString("UserID", ""));
	            p.add("session=" + pref.getString("loginSession", ""));
	            p.add("gid=" + GroupID);
	            p.add("uid=" + userID);
	            String result = doPost(url, p);
	            setResult(Activity.RESULT_OK);
	            Log.v("HERE","kick Member="+result);
            }catch(Exception e){}
		}
	}
    
    /**
     * Posts one add request with comma-joined ids from SaveGroupInfo. As with kickMember,
     * RESULT_OK is set whatever the response says.
     */
    private class addMember implements Runnable{
		private String userID;
		public addMember(String uid){
			userID = uid;
		}
		public void run(){
	        try{
	        	String url = "https://app-server.example//msg/group/add_member/";
	            List<String> p = new ArrayList<String>();
	            p.add("id=" + pref.getString("UserID", ""));
	            p.add("session=" + pref.getString("loginSession", ""));
	            p.add("gid=" + GroupID);
	            p.add("uid=" + userID);
	            String result = doPost(url, p);
	            setResult(Activity.RESULT_OK);
	            Log.v("HERE","add Member="+result);
            }catch(Exception e){}
		}
	}
    
    /**
     * Builds the candidate list and the current member list off the UI thread, then moves them
     * into the displayed lists in one UI-thread step.
     */
    private class loadContactList implements Runnable{
    	public void run(){
   			List<ContactList> c = contactDB.loadContacts("");
    		// the shown lists change on the UI thread, below
    		final List<ContactList> members = new ArrayList<ContactList>();
    		List<String> ids = new ArrayList<String>();
    		int i;
			for(i=0;i<c.size();i++){
				ContactList o = c.get(i);
				// Only contactType 0 is kept. Each kept contact becomes a candidate, and its id is
				// recorded for matching server members.
				if(o.contactType == 0){
		    		o.bInContactList = true;
		    		ids.add(o.userID);
		    		contactsInGroup.add(o);
					o.tryToLoadAvator();
				}
			}
			// get the group member which not in user contact list
        	if(GroupID != 0){
		        try{
		        	String url = "https://app-server.example//user/group/";
		            List<String> p = new ArrayList<String>();
		            p.add("id=" + pref.getString("UserID", ""));
		            p.add("session=" + pref.getString("loginSession", ""));
		            p.add("gid=" + GroupID);
		            String result = doPost(url, p);
		            Log.v("HERE","group="+result);
		            if(result.length() > 0){
		            	JSONObject o = new JSONObject(result);
		            	if(o.getString("status").equalsIgnoreCase("success")){
		            		JSONArray contactlist = o.getJSONArray("contacts");
		            		// The server's list replaces groupMembers, which popup selection and
		            		// resetFilterContacts then use as current membership.
		            		groupInfo.groupMembers.clear();
		            		for(i=0;i<contactlist.length();i++){
		            			// The try is per entry, so a malformed entry is skipped and the
		            			// rest still load.
		            			try{
			            			JSONObject o2 = contactlist.getJSONObject(i);
			            			String uid = o2.getString("user_id");
			            			groupInfo.groupMembers.add(uid);
			            			// A known contact is ticked and listed as a member, without
			            			// adding a duplicate row.
			            			if(ids.contains(uid)){
			            				// find the current contact list
			            				for(int j=0;j<contactsInGroup.size();j++){
			            					ContactList obj = contactsInGroup.get(j);
			            					if(obj.userID.equalsIgnoreCase(uid)){
			            						obj.bSelected = true;
			            						contactsInGroup.set(j, obj);
			            						members.add(obj);
			            						break;
			            					}
			            				}
			            			}else{
				        				// A member who is not a local contact gets a new row from
				        				// the server's fields, added as both candidate and member.
				        				ContactList obj = new ContactList(thisActivity);
				        				obj.userID = uid;
				        				obj.userName = o2.getString("user_name");
				        				obj.displayName = o2.getString("display_name");
				        				obj.userStatus = o2.getString("status");
				        				obj.userBrief = o2.getString("user_profile");
				        				obj.avatorName = o2.getString("user_avator");
				        				obj.coName = o2.getString("user_co_name");
				        				obj.jobTitle = o2.getString("user_title");
				        				obj.contactType = 0;
				        				obj.bSelected = true;
				        				if(obj.avatorName.length() > 0)obj.tryToLoadAvator();
				        				contactsInGroup.add(obj);	
				        				members.add(obj);
			            			}
		            			}catch(Exception e){}
		            		}
		            	}
		            }            
	            }catch(Exception e){}
        	}
    		// Members are sorted by display name ignoring case, so "bob" comes before "Carl".
    		if(contactsInGroup.size() > 0){
	    		Collections.sort(members, new Comparator<Object>(){
	    			public int compare(Object o1, Object o2){
	    				ContactList p1 = (ContactList)o1;
	    				ContactList p2 = (ContactList)o2;
	    				return p1.displayName.compareToIgnoreCase(p2.displayName);
	    			}
	    		});	
    		}
    		runOnUiThread(new Runnable(){
    			public void run(){
    				contacts.clear();
    				contacts.addAll(members);
    				// Appends all candidates, so the popup opens unfiltered.
    				contactsFiltered.addAll(contactsInGroup);
    				hideBusyCover();
    				adpgroup.notifyDataSetChanged();
    				adp.notifyDataSetInvalidated();
    			}
    		});
    	}
    }	
		

    
    /**
     * Saves the title (create or update), then sends member changes and any new avatar, stores the
     * group locally and closes.
     */
    private class SaveGroupInfo implements Runnable{
		public void run(){
			boolean bSaved = false;
	        try{
	        	String url = "https://app-server.example//msg/group/add/";
	            List<String> p = new ArrayList<String>();
	    		String title = ((EditText)findViewById(R.id.group_title)).getText().toString();
	            p.add("id=" + pref.getString("UserID", ""));
	            p.add("session=" + pref.getString("loginSession", ""));
	            p.add("title="+title);
	            // An update goes to its own endpoint with gid; a create sends a members list
	            // instead.
	            if(GroupID != 0){
		            url = "https://app-server.example//msg/group/update/";
		            p.add("gid="+GroupID);
	            }else{
		            // The creator's id goes first, then groupInfo.groupMembers. UserID "7" with
		            // members ["3","5"] gives "7,3,5".
		            String mlist = pref.getString("UserID", "");
		            for(int i=0;i<groupInfo.groupMembers.size();i++){
		            	mlist += "," + groupInfo.groupMembers.get(i);
		            }		            
		            p.add("members="+mlist);	            	
	            }
	            String result = doPost(url, p);
	            Log.v("HERE","add group="+result);
	            if(result.length() > 0){
	            	JSONObject o = new JSONObject(result);
	            	if(o.getString("status").equalsIgnoreCase("success")){
	            		// A new group adopts the server's id, so the member calls, avatar upload
	            		// and later saves target it.
	            		if(GroupID == 0){
	            			groupInfo.groupID =  o.getLong("id");
	            			GroupID = o.getLong("id");
	            		}
	            		// addID ["3","5"] becomes "3,5", one request for all. These threads are
	            		// not awaited, so the screen may close before they finish.
	            		String idnos = "";
	            	    for(int z=0;z<addID.size();z++){
	            	    	if(z>0) idnos += ",";
            	    		idnos += addID.get(z);
	            	    }
	            	    if(idnos.length() > 0)
	            	    new Thread(new addMember(idnos)).start();
	            	    
	            		idnos = "";
	            	    for(int z=0;z<removeID.size();z++){
	            	    	if(z>0) idnos += ",";
	            	    	idnos += removeID.get(z);
	            	    }
	            	    if(idnos.length() > 0)
            	    	new Thread(new kickMember(idnos)).start();

            	    	// Compressed as JPEG at quality 90. The upload uses the session value from
            	    	// the save response together with the group id.
            	    	if(bAvatorChanged){
            	    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
            	    		currentAvator.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            	    		byte[] data = bos.toByteArray();
            	    		String sess = o.getString("session");
    		        		
	            			List<String> pp = new ArrayList<String>();
	            			pp.add("id=" + GroupID);
	            			pp.add("session=" + sess);
	            			String result1 = doPostUpload("https://app-server.example//msg/group/upload/",pp, "avator", data);
	            			Log.v("HERE","upload group="+result1);
	    					if(result1.length() > 0){
	    						JSONObject o1 = new JSONObject(result1);
	    						if(o1.getString("status").equalsIgnoreCase("success")){
	    							groupInfo.avatorName = o1.getString("avatorname");
	    						}
	    					}
            	    	}	            		

	            		// The local copy is saved only after the server reports success.
	            		groupInfo.groupTitle = title;
	            		groupDB.saveGroup(groupInfo);
	            		bSaved = true;
	            	}
	            }
	        }catch(Exception e){
	        }
	        // a failed save keeps the screen and its edits, without the busy cover
	        if(!bSaved){
	        	hideBusyCover();
	        	return;
	        }
	    	// After success the screen closes with RESULT_OK on the UI thread.
	    	runOnUiThread(new Runnable(){
				public void run(){
					setResult(Activity.RESULT_OK);
					finish();
				}
	    	});
		}
	}
    
	
	private class buttonClick implements View.OnClickListener{
		public void onClick(View view){
			switch(view.getId()){
			// The "AVATOR" tag is the one returnImageBitmap accepts.
			case R.id.group_avator:
				selectImage("Select Group Avatar", "AVATOR");
				break;	
			// Validates before starting the save thread, and hides the busy cover on each early
			// exit.
			case R.id.topRightButton:
				showBusyCover();
				String title = ((EditText)findViewById(R.id.group_title)).getText().toString();
				if(title.length() == 0){
					hideBusyCover();
					showSystemMessage("Please input group title");
					return;
				}
				if(GroupID != 0){
					// for any change, require to call API to update server
					if(title.equalsIgnoreCase(groupInfo.groupTitle) && bAvatorChanged == false && contacts.size() == 0){
						finish();
						return;
					}
					// An existing group whose shown member list is empty is refused.
					if(contacts.size() == 0){
						hideBusyCover();
						showSystemMessage("Group chat at least have one member");
						return;
					}					
				}
				new Thread(new SaveGroupInfo()).start();
				break;
			// Seeds staging from committed state, so popup edits always start from the last
			// commit.
			case R.id.add_contact_btn:
				edAddID.clear();
				edRemoveID.clear();
				edContacts.clear();
				edContacts.addAll(contacts);
				// copy into popup one
				edAddID.addAll(addID);
				edRemoveID.addAll(removeID);
				resetFilterContacts();
				adpgroup.notifyDataSetInvalidated();
				popupSearch.setVisibility(View.VISIBLE);				
				break;
			}
		}
	}

	
	
}
