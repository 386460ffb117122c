/*
 * Launch screen that decides where the app opens. onCreate reads the starting intent: shared text
 * or images, or notification, alarm and task flags. It then starts worker threads that cache job
 * types, districts and moods, and that check any saved session. waitThenStartHome waits for the
 * session check, then calls startHome on the UI thread to open the chosen screen.
 * checkAllDataLoaded re-checks every 500 ms and finishes this activity once the job-type and
 * district threads are done. These steps coordinate only through the boolean fields shared between
 * threads.
 */
package com.veldatec.renohero;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	
	private SharedPreferences prefs = null;
	
	private boolean bUserIDValid = false;
	/**
	 * Set when the session check has settled, or at once when no login is saved.
	 */
	private boolean bCheckUser = false;
	/**
	 * Set when CheckUserValid exits, whatever the result.
	 */
	private boolean bCheckStopped = false;
	/**
	 * Origin flags read by startHome to pick the first screen.
	 */
	private boolean bFromNotify = false;
	private boolean bFromAlarm = false;
	private boolean bFromShare = false;
	private boolean bFromTask = false;
	private boolean bShareImage = false;
	
	/**
	 * Set by the download threads and polled by checkAllDataLoaded.
	 */
	private boolean bJobTypeDone = false;
	private boolean bDistrictDone = false;
	
	private String shareText = "";
	private ArrayList<Uri> sharePhotos = new ArrayList<Uri>();
	
	/**
	 * Logs the result of the badge insert made in startHome.
	 */
	private AsyncQueryHandler mQueryHandler = null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		clearKillApp();
		// Fullscreen is requested before the content view is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        	  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		mQueryHandler = new AsyncQueryHandler(getContentResolver()) 
		{		
		    @Override 
		    protected void onInsertComplete(int token, Object cookie,Uri uri) 
		    {
		    	if(uri!=null)
		    	{
		    		Log.v("HERE", "setBadge success");
		    	}
		    	else
		    	{
		    		Log.v("HERE", "setBadge fail");
		    	}
		    }
		};
		
		baseSetup();
		
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		//check intent from
		Intent intent = getIntent();
		// getAction can be null, so an empty default is kept for the equals checks.
		String thisAction = "";
		if (intent.getAction() != null)
			thisAction = intent.getAction(); 
		if (thisAction.equals(Intent.ACTION_SEND)) 
		{
		    String type = intent.getType();
		    if (type != null)
		    {
		    	if (type.startsWith("text/"))
			    {
			        shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
			        if (shareText != null)
			        {
			        	bFromShare = true;
			        }
			    } 
			    else if (type.startsWith("image/")) 
			    {
			    	Uri shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			        if (shareUri != null)
			        {
			        	bFromShare = true;
			        	bShareImage = true;
			    		sharePhotos.add(shareUri);
			        }
			    }
		    }
		    
		    // If nothing usable was shared, the screen closes without opening anything.
		    if (bFromShare == false)
		    {
		    	finish();
		    	
		    	return;
		    }
		} 
		else if (thisAction.equals(Intent.ACTION_SEND_MULTIPLE))
		{
		    String type = intent.getType();
		    if (type != null)
		    {
		        if (type.startsWith("image/")) 
			    {
			    	ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			        if (imageUris != null)
			        {
			        	bFromShare = true;
			        	bShareImage = true;
			        	sharePhotos.addAll(imageUris);
			        }
			    }
		    }
		    
		    if (bFromShare == false)
		    {
		    	finish();
		    	
		    	return;
		    }
		}
		else
		{
			// A plain launch has all three extras false, so startHome falls through to
			// InspireActivity.
			bFromNotify = getIntent().getBooleanExtra("fromNotify", false);
			bFromAlarm = getIntent().getBooleanExtra("fromAlarm", false);
			bFromTask = getIntent().getBooleanExtra("fromTask", false);
		}
		
		/* start download district and job type from server and check the saved login,
		 * then startHome()
		 */
		
		runOnUiThread(new Runnable() {
			public void run() {
	 		    // All three downloads run in parallel, but only job type and district hold back
	 		    // the finish.
	 		    new Thread(new retrieveJobType()).start();
	 		    new Thread(new retrieveDistrict()).start();
	 		    new Thread(new retrieveMoods()).start();
				
	 		    if (prefs.getString("UserID", "") != "" && prefs.getString("loginSession", "") != "")
				{
					new Thread(new CheckUserValid()).start();
				}
				else
				{
					// With no saved login, marking the check done keeps waitThenStartHome from
					// waiting.
					bCheckUser = true;
				}				
				
				new Thread(new waitThenStartHome()).start();
			}
		});
	}
	
	private void startHome()
	{
		try
		{
			CommonUtil.startSchedule(getApplicationContext());
			
			Intent intent = null;
			// The order is notify, then share, alarm and task. User type 2 opens the project list
			// and type 1 the job list. Any other type leaves intent null, so notify with type 0
			// lands on InspireActivity.
			if (bFromNotify)
			{
				if (prefs.getInt("UserType", 0) == 2)
				{
					intent = new Intent(getApplicationContext(), ContractProjListActivity.class);
				}
				else if (prefs.getInt("UserType", 0) == 1)
				{
					intent = new Intent(getApplicationContext(), WorkerJobListActivity.class);
				}
			}
			else if (bFromShare)
			{
				// the chat list hands the shared text or images to the chat opened next
				intent = new Intent(getApplicationContext(), ChatActivity.class).putExtra("fromShare", true)
						.putExtra("ShareImage", bShareImage).putExtra("ShareText", shareText)
						.putParcelableArrayListExtra("SharePhotos", sharePhotos);
			}
			else if (bFromAlarm)
			{
				intent = new Intent(getApplicationContext(), CalendarActivity.class);
			}
			else if (bFromTask)
			{
				if (prefs.getInt("UserType", 0) == 2)
				{
					intent = new Intent(getApplicationContext(), ContractProjListActivity.class);
				}
				else if (prefs.getInt("UserType", 0) == 1)
				{
					intent = new Intent(getApplicationContext(), WorkerJobListActivity.class);
				}
				// The second badge call runs only when the first returns true.
				boolean bSetBadge = CommonUtil.setApplicationBadge(thisActivity, "0");
				if (bSetBadge)
				{
					CommonUtil.setSonyXBadge(thisActivity, mQueryHandler, "0");
				}
			}
			if (intent == null)
			{
				intent = new Intent(getApplicationContext(), InspireActivity.class);
			}
			intent.putExtra("it_is_top_level", true);
			startActivity(intent);
			
			// Starts polling so this screen closes once the cached data is in.
			runOnUiThread(new checkAllDataLoaded());
		}
		catch (Exception e)
		{
			
		}
		
	}
	
	 private class retrieveJobType implements Runnable
	 {
		 public void run()
		 {
			String url = "https://app.example//reno/techcode/";
			String result = doPost(url);
			
			Log.v("HERE", "jobType=" + result);
			if (result.length() > 0)
			{
				try
				{
					// The raw reply is cached as is, and write errors are ignored.
					cacheTools.writeFile(thisActivity, result, "jobtype");
				}
				catch (Exception e)
				{
				}
			}
			// done once tried, so the launch screen also closes when the download fails
			bJobTypeDone = true;
		 }
	 }
	 
	 private class retrieveDistrict implements Runnable
	 {
		 public void run()
		 {
			String url = "https://app.example//reno/district/";
			String result = doPost(url);
			
			Log.v("HERE", "district=" + result);
			if (result.length() > 0)
			{
				try
				{
					cacheTools.writeFile(thisActivity, result, "district");
				}
				catch (Exception e)
				{
				}
			}
			// done once tried, so the launch screen also closes when the download fails
			bDistrictDone = true;
		 }
	 }
	 
	 private class retrieveMoods implements Runnable
	 {
		 public void run()
		 {
			String url = "https://app.example//reno/mood/";
			String result = doPost(url);
			
			Log.v("HERE", "moods=" + result);
			if (result.length() > 0)
			{
				try
				{
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equals("success"))
					{
						// each mood's icon is cached as mood_<id> before the list is kept
						JSONArray moods = o.getJSONArray("moods");
						for (int i = 0; i < moods.length(); i++)
						{
							JSONObject mood = moods.getJSONObject(i);
							// run() is called directly, so the icons download one after another in
							// this thread before INTERESTS is stored. For example, three moods
							// mean three downloads, then one commit.
							new DownloadUserAvator(thisActivity, mood.getString("icon"), "mood_" + mood.getString("id")).run();
						}
						// The whole reply is kept, and LoginActivity preserves it across its
						// clear.
						prefs.edit().putString("INTERESTS", result).commit();
					}
				}
				catch (Exception e)
				{
				}
			}
		 }
	 }
	 
	 private class checkAllDataLoaded implements Runnable
	 {
		 public void run()
		 {
			 if (bJobTypeDone && bDistrictDone)
			 {
				 // This is reached only after both flags are true. Until then, each pass posts
				 // another check.
				 finish();
			 }
			 else
			 {
				 // checked again in half a second, without holding up the UI thread
				 getWindow().getDecorView().postDelayed(new checkAllDataLoaded(), 500);
			 }
		 }
	 }
	 
	private class CheckUserValid implements Runnable {
		public void run() {
			int iRetryCnt = 0;
			// iRetryCnt runs from 0 to 5, so there are at most six attempts, one second apart.
			// Setting bCheckUser ends the loop early.
			while (bCheckUser == false && iRetryCnt <= 5) {
				try {
					String url = "https://app.example//user/valid/";
					List<String> params = new ArrayList<String>();
					params.add("id=" + prefs.getString("UserID", ""));
					params.add("session="
							+ prefs.getString("loginSession", ""));
					String result = doPost(url, params);

					if (result.length() > 0) {
						JSONObject json = new JSONObject(result);

						if (json.getString("status").equalsIgnoreCase(
								"success")) {
							if (json.getString("result").equalsIgnoreCase(
									"valid")) {
								bUserIDValid = true;
							} else {
								// An invalid session loses its ID and token.
								bUserIDValid = false;
								// an expired session is dropped, so the user logs in again
								prefs.edit().remove("UserID").remove("loginSession").commit();
							}

							// Only a success status settles the check. Empty, failed or unparsable
							// replies retry.
							bCheckUser = true;
							break;
						}
					}

				} catch (Exception e) {

				}

				iRetryCnt++;

				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			}

			// Signals the waiter to stop waiting, whether or not validation succeeded.
			bCheckStopped = true;
		}
	}
	
	private class waitThenStartHome implements Runnable
	{
		public void run()
		{
			// Six one-second sleeps cap the wait, after which home opens anyway.
			int iCount = 6;
			// wait up to about six seconds for the login check
			while (!bCheckStopped && !bCheckUser && iCount > 0)
			{
				try
				{
					Thread.sleep(1000);
					
				} catch (Exception e)
				{

				}
				if (iCount > 0){
					iCount--;
				}
			}
			
			// startHome runs on the UI thread because it starts an activity and posts to the
			// window.
			runOnUiThread(new Runnable() {
				public void run() {
					startHome();
				}
			});
		
		}
	}
}
