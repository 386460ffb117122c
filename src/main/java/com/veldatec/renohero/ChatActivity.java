/*
 * Shows the list of chat conversations, one header row per peer or group, and keeps it in step
 * with the local message store and the server. Each resume starts loadMessages, which reads
 * headers from MessageDB and adds unread counts. It then starts getUserProfiler and
 * getGroupProfiler, whose results replace contactList and groupList. RetrieveMessage fetches new
 * server messages and hands them to updateMessages, which stores them, starts media downloads,
 * records the highest id and reloads the list. Every background result reaches msgList,
 * contactList and groupList, which the adapter holds, through runOnUiThread. monitorUpdate keeps
 * polling until onDestroy clears bLiveMonitor, and share extras from the launching intent go only
 * to the first conversation opened.
 */
package com.veldatec.renohero;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

	private MessageDB msgDB;
	private SharedPreferences pref = null;
	private ListView chatList; 
	private ChatListAdapter chatAdapter;
	/**
	 * Header rows the adapter draws; only setMsgList, on the UI thread, replaces its contents.
	 */
	private List<JSONObject> msgList = new ArrayList<JSONObject>(); 
	/**
	 * The adapter receives this same list object in onCreate, so updates must clear and refill it
	 * in place; assigning a new list would leave the adapter on the old one.
	 */
	private List<ContactList> contactList = new ArrayList<ContactList>(); 
	/**
	 * Same in-place rule as contactList: setGroupList clears and refills it, and the click handler
	 * and waitGroupLoaded read it.
	 */
	private List<GroupList> groupList = new ArrayList<GroupList>(); 
	/**
	 * Both polling loops, monitorUpdate and waitGroupLoaded, test this flag on each pass and end
	 * once onDestroy sets it false.
	 */
	private boolean bLiveMonitor = true; 
	private ArrayList<Uri> sharePhotos = new ArrayList<Uri>();  
	private String shareText = ""; 
	/**
	 * Set from the launching intent and cleared on the first row click, so shared text and photos
	 * are forwarded to one conversation only.
	 */
	private boolean bFromShare = false;
	private boolean bShareImage = false; 
	
	/**
	 * Generation counter: each loadMessages constructor increments it and keeps the new value, so
	 * a run can see whether a newer load began after it. For example, if loads 3 and 4 overlap,
	 * only load 4 publishes its list.
	 */
	private long loadMessageCnt = 0; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        baseSetup(); 
        setupHeaderToolBar( true, true, true); 
        setupTabBar(); 
        
    	final Intent intent = getIntent();
    	// Share extras are read once here; missing text becomes "" so the forwarded extra is never
    	// null.
    	if (intent.getBooleanExtra("fromShare", false)) {
    		bFromShare = true; 
    		bShareImage = intent.getBooleanExtra("ShareImage", false); 
    		shareText = intent.getStringExtra("ShareText");
    		if ( shareText == null ) shareText = ""; 
    		ArrayList<Uri> list = intent.getParcelableArrayListExtra("SharePhotos"); 
    		if ( list != null ) sharePhotos.addAll(list);
    	}
    	
        // Setup is posted to the UI thread so the adapter is wired to the shared lists before the
        // monitor thread starts.
        runOnUiThread(new Runnable() {
        	public void run() {
        		msgDB = new MessageDB(thisActivity);
        		
                // These preferences supply UserID and loginSession for every server request and
                // hold the message-id counters the monitor compares.
                pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

                chatList = (ListView) findViewById(R.id.chatroom_list); 
                chatAdapter = new ChatListAdapter( getApplicationContext(), R.layout.row_chatroomlist , msgList );
                
                chatAdapter.insertContactList(contactList);
                chatAdapter.insertGroupList(groupList);
                
                chatList.setAdapter(chatAdapter);
                chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			@Override
        			public void onItemClick(AdapterView<?> adapterView, View view, int pos,
        					long id) {
        				try
        				{
        					// The peer is whichever of from_id and to_id is not the logged-in
        					// user. For example, with UserID 7 and a row from 7 to 12, ID becomes
        					// "12"; a row from 12 to 7 also gives "12".
        					long userID = Long.parseLong(pref.getString("UserID", "0"));
        					JSONObject item = msgList.get(pos);
        					Intent it = new Intent( getApplicationContext(), MessageViewActivity.class);
        					long GroupID = item.getLong("group_id");
        					String ID = (userID == item.getLong("from_id") ) ? item.getLong("to_id") + "" : item.getLong("from_id") + "";
    						it.putExtra("ID", ID);
        					it.putExtra("GroupID", GroupID);
       					
        					ContactList o1 = null; 
        					GroupList g1 = null;
        					// A group_id of 0 marks a one-to-one conversation; any other value is
        					// looked up in groupList.
        					if ( GroupID == 0 )
        					{
        						// find userID 
        						for ( int i=0; i<contactList.size(); i++ )
        						{
        							ContactList o = contactList.get(i);
        							if ( o.userID.equalsIgnoreCase(ID )) 
        							{
        								o1 = o; 
        								break;
        							}
        						}
        						// If the profile has not arrived yet, the intent carries only ID
        						// and GroupID, and the opened screen gets no display name.
        						if ( o1 != null )
        						{
        							it.putExtra("displayName", o1.displayName );
        							it.putExtra("avatorName", o1.avatorName );
        							it.putExtra("interests", o1.userInterests );
        							it.putExtra("status", "");
        						}
        					} else
        					{
        						for ( int i=0; i<groupList.size(); i++ )
        						{
        							GroupList g = groupList.get(i);
        							if ( g.groupID == GroupID )
        							{
        								g1 = g; 
        								break;
        							}
        						}
        						if ( g1 != null )
        						{
        							it.putExtra("creatorID", g1.creatorID);
        							it.putExtra("displayName", g1.groupTitle );
        							it.putExtra("avatorName", g1.avatorName );
        							String s1 = ""; 
        							// memberID joins member ids with bare commas, e.g. members
        							// ["5","9"] give "5,9".
        							for ( int z=0; z<g1.groupMembers.size(); z++ )
        							{
        								if ( s1.length() > 0 ) s1 += ","; 
        								s1 += g1.groupMembers.get(z); 
        							}
        							it.putExtra("memberID", s1 ); 
        							s1 = "";
        							// The status line joins member names with ", ", each cut by
        							// ellipsisString to 20 characters. A member missing from
        							// memberNames makes getString throw, so n stays "" and that
        							// member is left out.
        							for ( int i=0; i<g1.groupMembers.size(); i++ )
        							{
        								String n = ""; 
        								try
        								{
        									n = g1.memberNames.getString( g1.groupMembers.get(i)); 
        								} catch( Exception e ) {
        									
        								}
        								if ( n.length() > 0 )
        								{
        									if ( s1.length() > 0 ) s1 += ", ";
        									s1 += CommonUtil.ellipsisString(n, 20);
        								}
        							}
        							it.putExtra("status", s1 );
        							it.putExtra("member_avators", g1.memberAvators.toString());
        						}
        					}
        					// The flag is cleared before launching, so the share is not forwarded
        					// again if the user returns and taps another row.
        					if ( bFromShare ) {
        						bFromShare = false; 
        						it.putExtra("fromShare", true); 
        						it.putExtra("ShareImage", bShareImage);
        						it.putExtra("ShareText", shareText);
        						it.putParcelableArrayListExtra("SharePhotos", sharePhotos); 
        					}
        					startActivityWithBusyView( it); 
        				} catch ( Exception e )
        				{
        					// Any missing JSON field aborts the click; only a log entry remains
        					// and no screen opens.
        					Log.v("HERE", e.toString());
        				}
        			}
        		});
                
                // kick off monitor thread 
                Thread th = new Thread(new monitorUpdate());
        		th.start(); 
        	}
        });
    }
    
    @Override
    public void addTopbarSubMenu( Menu menu)
    {
      // Item id 1 is the value topbarSubMenuClick tests for.
      menu.add(1, 1, 1, "Create Group Chat");
    }
    
    @Override
    public boolean topbarSubMenuClick( int which ) 
    {
    	if ( which == 1 )
    	{
            // create new group chat 
    		Intent intent = new Intent(thisActivity, ChatGroupActivity.class);
   			// GroupID 0 asks ChatGroupActivity for a new group; request code 1000 is what
   			// baseOnActivityResult matches.
   			intent.putExtra("GroupID", 0 );
    		startActivityForResult(intent, 1000);
    	}
    	// Returns false for every item, including the one it handled.
    	return false; 
    }
    
    @Override
    public void baseOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful return from group creation triggers a reload; the busy cover is hidden
        // when that load finishes.
        if ( requestCode == 1000 && resultCode == RESULT_OK )
        {
    		showBusyCover(); 
    		Thread th = new Thread(new loadMessages());
    		th.start();
       }
    }
    
    /**
     * Linear scan matching user ids as strings, ignoring case; a null or empty contactList gives
     * false.
     */
    private boolean inContactList( String id )
    {
    	boolean bInList = false; 
    	if ( contactList == null || contactList.size() == 0 ) return bInList; 
    	for ( int i=0; i<contactList.size(); i++ )
    	{
    		ContactList o = contactList.get( i ); 
    		if ( o.userID.equalsIgnoreCase(id )) return true; 
    	}
    	return bInList; 
    }
    
    /**
     * Exact numeric match on groupID; a null or empty groupList gives false.
     */
    private boolean inGroupList( long groupid )
    {
    	boolean bInList = false; 
    	if ( groupList == null || groupList.size() == 0 ) return bInList; 
    	for ( int i=0; i<groupList.size(); i++ )
    	{
    		GroupList g = groupList.get( i ); 
    		if ( g.groupID == groupid ) return true; 
    	}
    	return bInList; 
    }
    
    @Override 
    public void onResume(){
    	super.onResume(); 
        // Each resume covers the screen and starts both a local reload and a server fetch. The
        // cover is removed by setMsgList, or by a load that finds it has been superseded.
        runOnUiThread(new Runnable() {
            public void run() {
            	showBusyCover();
				
	    		Thread th = new Thread(new loadMessages()); 
				th.start();
				
				Thread th1 = new Thread(new RetrieveMessage());
				th1.start();
			}
        });
    }
    
    @Override
    public void onDestroy()
    {
    	// terminate monitor thread 
    	bLiveMonitor = false; 
    	// bLiveMonitor is cleared first, so both polling loops stop at their next check.
    	msgDB.close(); 
    	System.gc(); 
    	super.onDestroy(); 
    }
    
    /**
     * Sends the user id and session as query parameters. On "success" it passes the msgs array to
     * updateMessages on a new thread; an empty reply or any parse error is ignored.
     */
    private class RetrieveMessage implements Runnable
    {
        public void run()
        {
            String url = "https://chat.example//msg/message/get/"; 
            url += "?id="+pref.getString("UserID", "");
            url += "&session="+pref.getString("loginSession", "");

            String result = doPost( url ); 
            Log.v("HERE", "chat msg="+result);
        	if ( result.length() > 0 )
        	{
        		try
        		{
		            JSONObject o = new JSONObject(result);
		            if (o.getString("status").equalsIgnoreCase("success")) 
		            {
		            	// incoming messages 
		            	Thread th = new Thread(new updateMessages( o.getJSONArray("msgs") ));
		            	th.start();
		            }
        		} catch( Exception e )
        		{
        			
        		}
        	}
        }
    }
    
    
    /**
     * Receives the comma-separated peer ids built by loadMessages. An empty string means there are
     * no one-to-one conversations, so it only posts a redraw.
     */
    private class getUserProfiler implements Runnable {
    	private String ids = ""; 
    	private List<ContactList> newList = new ArrayList<ContactList>();
    	
    	public getUserProfiler( String s )
    	{
    		ids = s; 
    	}
    	
    	public void run(){
    		if ( ids.length() == 0 ) {
    			runOnUiThread(new Runnable() {
    				public void run() {
                		chatAdapter.notifyDataSetInvalidated();
                	}
    			});
    		} else {
    			try{
    				String url = "https://chat.example//user/get/";
    				List<String> p = new ArrayList<String>();
    				p.add("id=" + ids);
    				p.add("logid=" + pref.getString("UserID", ""));
    				p.add("session=" + pref.getString("loginSession", ""));
    				String result = doPost(url, p);
    				
    				if (result.length() > 0) {
    					JSONObject o = new JSONObject(result);
    					// A reply whose status is not "success" still posts setContactList with an
    					// empty list, which clears the contacts.
    					if (o.getString("status").equalsIgnoreCase("success")) {
    						JSONArray clist = o.getJSONArray("users");
    						for (int i = 0; i < clist.length(); i++) {
    							JSONObject o1 = clist.getJSONObject(i);
    							ContactList c = new ContactList(thisActivity);
    							c.avatorName = o1.getString("avator");
    							c.userName = o1.getString("name");
    							// Fields read with getString are required; if any user lacks one,
    							// the exception skips the post and the old contacts stay.
    							c.userID = o1.getString("id");
    							if ( o1.has("interests")) 
    								c.userInterests = o1.getString("interests");
    							if ( o1.has("profession"))
    								c.userProfession = o1.getString("profession");
    							c.userStatus = "";
    							c.userBrief = o1.getString("profile");
    							c.displayName = o1.getString("fullname");
    							if ( o1.has("title") ) c.jobTitle = o1.getString("title");
    							if ( o1.has("co")) c.coName = o1.getString("co");
    							// Coordinates arrive as strings; a non-numeric value throws and
    							// drops the whole batch.
    							c.Latitude = Double.parseDouble(o1.getString("latitude"));
    							c.Longitude = Double.parseDouble(o1.getString("longitude"));
    							
    							// An avatar load is tried only when the user has an avatar name.
    							if ( c.avatorName.length() > 0 )
    								c.tryToLoadAvator(); 
    							newList.add(c); 
    						}
    					}
    					runOnUiThread( new setContactList( newList )); 
    				}
    			} catch ( Exception e )
    			{
    				
    			}
    		}
    	}
    }
    
    /**
     * Runs on the UI thread and swaps the contents in place, so the adapter's reference to
     * contactList stays valid.
     */
    private class setContactList implements Runnable { 
    	
    	private List<ContactList> newList; 
    	
    	public setContactList( List<ContactList> c )
    	{
    		newList = c; 
    	}
    	public void run() {
    		contactList.clear();
    		contactList.addAll( newList );
    		chatAdapter.notifyDataSetInvalidated();
    	}
    }
    
    /**
     * Receives comma-separated group ids from loadMessages; an empty string only posts a redraw.
     */
    private class getGroupProfiler implements Runnable {
    	private String ids = ""; 
    	private List<GroupList> newList = new ArrayList<GroupList>();
    	public getGroupProfiler( String s )
    	{
    		ids = s; 
    	}
    	
    	public void run(){
    		if ( ids.length() == 0 ) {
    			runOnUiThread(new Runnable() {
    				public void run() {
                		chatAdapter.notifyDataSetInvalidated();
                	}
    			});
    		} else {
	    		try{
					String url = "https://chat.example//msg/group/list/"; 
					List <String> p = new ArrayList<String>(); 
					p.add( "ids="+ids);
					p.add("logid=" + pref.getString("UserID", "")); 
					p.add("session=" + pref.getString("loginSession", "")); 
					String result = doPost(url,  p ); 
					Log.v("HERE", "grp="+result); 
	
	            	if ( result.length() > 0 )
	            	{
	            		try
	            		{
		            		JSONObject o = new JSONObject( result ); 
		            		// Counts groups that need no avatar wait: those with no avatar name,
		            		// or whose avatar loaded in tryToLoadAvator. For example, three groups
		            		// with one avatar still pending give 2, which is below 3, so
		            		// setGroupList starts waitGroupLoaded.
		            		int loadCount = 0;
		            		if ( o.getString("status").equalsIgnoreCase("success"))
		            		{
		        				JSONArray clist = o.getJSONArray("groups"); 
		                        for ( int i=0; i<clist.length(); i++ ) 
		                        {
		                        	JSONObject o1 = clist.getJSONObject(i); 
			                		GroupList g = new GroupList(thisActivity); 
			        				g.avatorName = o1.getString("avator"); 
			                		g.groupTitle = o1.getString("title"); 
			                		String s =  o1.getString("members"); 
			                		// split turns an empty members string into one empty entry, so
			                		// groupMembers is never empty here.
			                		String[] s1 = s.split(",");
			                		for ( int z=0; z<s1.length; z++ )
			                		{
			                			g.groupMembers.add( s1[z] ); 
			                		}
			                		// names and m_avators are optional; when absent, the GroupList
			                		// defaults stay.
			                		try {
			                			g.memberNames = o1.getJSONObject("names"); 
			                		} catch ( Exception e ) {
			                			
			                		}
			                		try {
			                			g.memberAvators = o1.getJSONArray("m_avators"); 
			                		} catch ( Exception e ) {
			                			
			                		}
			                		g.groupID = o1.getLong("id"); 
			                		g.creatorID = o1.getLong("create_by"); 
			                		g.lastModify = o1.getString("modify_time");
			                		g.lastModifyBy = o1.getLong("modify_by"); 
			                		
			                		g.tryToLoadAvator(); 
			                		if ( g.avatorName.length() > 0 && g.bAvatorLoaded ) 
			                			loadCount++; 
			                		else if ( g.avatorName.length() == 0 )
			                			loadCount++; 
			                		
			                		newList.add( g ); 
		                        }
		            		}
		            		// Posted even when status is not "success"; the empty list and a count
		            		// of 0 then clear groupList.
		            		runOnUiThread( new setGroupList( newList, loadCount )); 
	            		} catch ( Exception e )
	            		{
	            			Log.v("GROUP", e.getMessage());
	            		}
	            	}
	            } catch ( Exception e )
	            {
	            	
	            }
       		}
    	}
    }

    /**
     * Publishes the fetched groups on the UI thread and, when some avatars were still loading,
     * starts a thread that redraws once they finish.
     */
    private class setGroupList implements Runnable { 
    	
    	private List<GroupList> newList;
    	private int loadCount = 0; 
    	
    	public setGroupList( List<GroupList> g, int c )
    	{
    		newList = g; 
    		loadCount = c; 
    	}
    	
    	public void run() {
    		groupList.clear();
    		groupList.addAll( newList );
    		Log.v("HERE", "groupList="+groupList.size()); 
    		chatAdapter.notifyDataSetInvalidated();
    		
    		// loadCount below the list size means at least one avatar was still pending when the
    		// groups were fetched.
    		if ( loadCount < groupList.size() )
    		{
    			// need to wait until all avator loaded completely
    			Thread th = new Thread(new waitGroupLoaded()); 
    			th.start();
    		}
    	}
    }
    
    private class waitGroupLoaded implements Runnable {
    	public void run() {
    		try {
				
	    		// Polls once per second. It stops after one redraw when every group has no avatar
	    		// or a loaded one, when groupList is empty, or when the screen is destroyed.
	    		while (groupList.size() > 0 && bLiveMonitor )
	    		{
	    			// Recounts every pass, because avatar loads finish on other threads and set
	    			// bAvatorLoaded later.
	    			int cnt = 0; 
	    			for ( int i=0; i<groupList.size(); i++ )
	    			{
	    				if ( groupList.get(i).avatorName.length() == 0 || groupList.get(i).bAvatorLoaded ) cnt++; 
	    			}
	    			if ( cnt >= groupList.size() )
	    			{
	    				runOnUiThread( new Runnable() {
	    					public void run() {
	    						chatAdapter.notifyDataSetInvalidated();
	    					}
	    				}); 
	    				break; 
	    			}
	    			Thread.sleep(1000);
	    		}
			} catch ( Exception e )
			{
				
			}
		}
	}
    
    /**
     * Rebuilds the conversation headers from the local store. Its generation number is taken in
     * the constructor, so ordering follows creation, not start.
     */
    private class loadMessages implements Runnable {
    	private List<JSONObject> newList = new ArrayList<JSONObject>();
    	private long currentLoadMessage = 0; 
    	public loadMessages(){
    		currentLoadMessage = ++loadMessageCnt; 
    	}
    	
        public void run(){
            // A null result skips profile fetching, but the list is still published, as empty, if
            // this load is the newest.
            List<JSONObject> list = msgDB.getMessageHistoryHeaders();
            if ( list != null )
            {
            	String ids=""; 
            	String grpids = ""; 
            	for ( int i=0; i< list.size(); i++ )
            	{
            		try {
	            		JSONObject o = list.get(i); 

	            		String ID = o.getString("from_id"); 
	        			long GroupID = o.getLong("group_id"); 
	            		if ( GroupID == 0 ) {
		        			// For one-to-one rows, the peer id replaces from_id when this user
		        			// sent the last message.
		        			if ( ID.equalsIgnoreCase( pref.getString("UserID", "0"))) {
		        				ID = o.getString("to_id"); 
		        			}
		        			if ( ids.length() > 0 ) ids += ","; 
		        			ids += ID; 
		        		} else {
		        			if ( grpids.length() > 0 ) grpids += ","; 
		        			grpids += Long.toString(GroupID); 
		        		}
	            		
	        			// Group rows keep from_id as the second argument. A row whose id isn't
	        			// numeric throws here and is left out of newList.
	        			long unread = msgDB.getUnreadCount( GroupID, Long.parseLong( ID)); 
		        		Log.v("HERE", "unread="+unread+", id="+GroupID+","+ID ); 
		        		o.put("unread", unread); 

	        			// add into this msg list 
		        		newList.add(o);
            		} catch( Exception e )
            		{
            			
            		}
            	}	
				Log.v("HERE", "msg="+ids);
				// Only the newest load fetches user profiles; a superseded one still fetches
				// groups.
				if ( loadMessageCnt == currentLoadMessage )
				{
					Thread th = new Thread(new getUserProfiler(ids)); 
					th.start();
					th = new Thread(new getGroupProfiler(grpids)); 
					th.start();
				} else {
					Thread th = new Thread(new getGroupProfiler(grpids)); 
					th.start();
				}
        	}
            // A superseded load discards its list but still hides the busy cover.
            if ( loadMessageCnt == currentLoadMessage )
            {
            	runOnUiThread( new setMsgList( newList )); 
            } else {
            	runOnUiThread(new Runnable() {
        			public void run() {
                    	hideBusyCover();
                	}
        		});
            }
       }
    }
    
    private class setMsgList implements Runnable { 
    	
    	private List<JSONObject> newList; 
    	
    	public setMsgList( List<JSONObject> m )
    	{
    		newList = m; 
    	}
    	
    	public void run() {
    		msgList.clear();
    		msgList.addAll( newList );
    		chatAdapter.notifyDataSetInvalidated();
    		hideBusyCover();
    	}
    }
    
    /**
     * Stores a batch of server messages in the local DB, triggers media downloads allowed by the
     * settings, then saves the highest msg_id and starts a fresh loadMessages.
     */
    private class updateMessages implements Runnable {
    	private JSONArray msglist; 
    	
    	public updateMessages( JSONArray ary )
    	{
    		msglist = ary; 
    	}
    	
    	public void run(){
            // insert those message into local DB 
            long lastID = -1; 
            // The network type is checked once per batch; every media decision in the batch uses
            // this value.
            boolean bWifi = false; 
            ConnectivityManager connMgr = (ConnectivityManager) thisActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network_info = connMgr.getActiveNetworkInfo();
            if ( network_info != null && network_info.isConnected() && network_info.getType() == ConnectivityManager.TYPE_WIFI) bWifi = true;  
            
        	for ( int i=0; i<msglist.length(); i++ ) 
        	{
        		try {
	        		JSONObject o = msglist.getJSONObject(i); 
	        		long msgid = o.getLong("msg_id"); 
	        		// msg_id is read before the text, so an id counts toward lastID even if that
	        		// message fails later. For example, ids 40, 42 and 41 leave 42.
	        		if ( msgid > lastID ) lastID = msgid; 
	        		
	   				// process all valid message 
	   				String s = o.getString("msg_text"); 
	   				boolean bGo = false; 
	   				// Text starting with "F" (any case) or "02" takes this branch. Within it, only
	   				// a "0240" prefix is stored; other "02" texts and "fe" texts are not stored.
	   				if ( s.substring(0,1).equalsIgnoreCase("F") || (s.substring(0,2).equals("02")))
	   				{
	   					if ( s.substring(0, 2).equalsIgnoreCase("02"))
	   					{
	   						if ( s.substring(0, 4).equalsIgnoreCase("0240"))
				        	{
				        		// store with the "40" marker removed
				        		s = s.substring(0,2)+ s.substring(4);   
	   							o.put("msg_text", s);
	   							msgDB.insertRawMessageHistory( o ); 
	   						}
		        		} else if ( s.substring(0, 2).equalsIgnoreCase("fe")) {
		        			// requested contact restore
                            Thread thread = new Thread(new ContactRestore(thisActivity));
                            thread.start();
		        		}
	   				} else {
			        	// Otherwise the first two characters are parsed as the type; a non-numeric
			        	// prefix or text shorter than two characters throws and skips the message.
			        	// Type 2 clears self-system messages and is then stored like the others.
			        	int msgtype = Integer.parseInt(s.substring(0,2));
			        	if ( msgtype == 1 )
			        	{
			        		// photo type: check download settings
			        		if ( bWifi && pref.getBoolean("wifi_download_photo", true)) bGo = true; 
			        		else if ( !bWifi && pref.getBoolean("mobile_download_photo", true)) bGo = true; 
			        	} else if ( msgtype == 2 ) 
			        	{
			        		// delete ALL self-system messages 
			        		msgDB.deleteSelfSystemMessage(); 
			        	} else if ( msgtype == 3 )
			        	{
			        		// audio type
			           		if ( bWifi && pref.getBoolean("wifi_download_audio", true)) bGo = true; 
			        		else if ( !bWifi && pref.getBoolean("mobile_download_audio", false)) bGo = true; 
			        	} else if ( msgtype == 4 ) 
			        	{
			        		// video type 
			           		if ( bWifi && pref.getBoolean("wifi_download_video", true)) bGo = true; 
			        		else if ( !bWifi && pref.getBoolean("mobile_download_video", false)) bGo = true; 
			        	}
			        	// The download runs on its own thread while the message row is inserted.
			        	if ( bGo ) {
			        		Thread th = new Thread( new DownloadMediaFile( msgid, msgtype )); 
			        		th.start(); 
			        	}
		
			        	// add this message into local message DB
		        		msgDB.insertRawMessageHistory( o );
	   				}
        		} catch ( Exception e ){
        			Log.v("HERE","update " + e.toString());
        		}
        	}
        	// lastID stays -1 only if no msg_id could be read, e.g. an empty array; then nothing
        	// is saved and no reload starts.
        	if ( lastID != -1 )
        	{
        		// update lastID 
        		SharedPreferences.Editor ed = pref.edit(); 
        		// monitorUpdate compares this against server_lastID to decide whether to fetch
        		// again.
        		ed.putLong("lastMsgID", lastID);
        		ed.putBoolean("msgHistUpdated", true);
        		ed.commit(); 
        		
        		// load message again for redraw 
        		Thread th = new Thread(new loadMessages());
        		th.start(); 
        	}
       } 
    }
    
    /**
     * Downloads the media file for one stored message into a file named from its id; the type
     * chooses the file helper and endpoint.
     */
    private class DownloadMediaFile implements Runnable {
    	private long ThisMsgID; 
    	private int ThisMsgType; 
    	
    	public DownloadMediaFile( long msgid, int msgtype ){
    		ThisMsgID = msgid; 
    		ThisMsgType = msgtype; 
    	}
    	
    	public void run()
    	{
    		InputStream is; 
            List<String> p = new ArrayList<String>();
            String url="";
            File f; 

            // decide target location 
            switch ( ThisMsgType ) 
            {
                case 1:
                	f = CommonUtil.newPhotoFile( ThisMsgID ); 
                    url = "https://chat.example//msg/upload/get/";
                    break;
                case 3:
                	f = CommonUtil.newAudioFile( ThisMsgID ); 
                	url = "https://chat.example//msg/get/voice/";
                	break;
                case 4:
                	f = CommonUtil.newVideoFile( ThisMsgID ); 
                	url = "https://chat.example//msg/get/video/";
                	break;
                // Types other than 1, 3 and 4 have no media file and return at once.
                default:
                	return; 
            }
            
            // An existing file is not fetched again, so repeated batches with the same id do not
            // download twice.
            if ( !f.exists() ) {
                p.add("id=" + pref.getString("UserID", ""));
                p.add("session=" + pref.getString("loginSession", ""));
                p.add("msgid=" + ThisMsgID);
                try {
	                is = CommonUtil.doPostInputStream(thisActivity, url, p);
	                if (is != null) {
	                    FileOutputStream fh = new FileOutputStream(f);
	                    int bytesRead;
	                    byte[] b = new byte[1024];
	                    // Copies the stream in 1 KB chunks until read returns -1.
	                    while ((bytesRead = is.read(b)) != -1) {
	                        fh.write(b, 0, bytesRead);
	                    }
	                    fh.close();
	                }
                } catch ( Exception e ){
                	// a download cut off part way leaves no partial file, so it is fetched again
                	f.delete();
                }
            }
        }
    }
    
    /**
     * Polls the preference counters while the screen is alive and fetches from the server when the
     * stored id lags behind.
     */
    private class monitorUpdate implements Runnable {
    	public void run()
    	{
    		int cnt = 0; 
    		while ( bLiveMonitor )
    		{
    			cnt++; 
    			// Eleven 500 ms sleeps pass before the twelfth pass checks, so a check runs about
    			// every six seconds.
    			if ( cnt < 12 )
    			{
    				// approx 6 sec run monitor once 
    				try { 
    					Thread.sleep(500);
    				} catch ( Exception e )
    				{
    					
    				}
    				continue;
    			}
    			cnt = 0; 
    			
    			// While new_messages is nonzero, each check may fetch and cancels notifications
    			// again.
    			if ( pref.getLong("new_messages", 0) != 0 )
    			{
    	    		// For example, lastMsgID 40 and server_lastID 45 start a RetrieveMessage; 45
    	    		// and 45 do not.
    	    		if ( pref.getLong("lastMsgID", 0) < pref.getLong("server_lastID",  0))
    	    		{
    	    			Thread th = new Thread(new RetrieveMessage());
    	    			th.start();
    	    		}
					runOnUiThread(new Runnable() {
						public void run() {
							NotificationManager notifyManager = (NotificationManager) thisActivity
									.getSystemService(Context.NOTIFICATION_SERVICE);
							// Cancels every notification this app has posted, not only chat ones.
							notifyManager.cancelAll();
						}
					});
    			}
    		}
    	}
    }
}
