/*
 * Shows another user's profile, passed in through intent extras, and sends that user a connection
 * request. The details text is built as HTML with mood icons. The avatar loads on a worker thread,
 * from the file cache or the network, and the send button posts the request on another thread;
 * both threads hand their results back to the UI with runOnUiThread.
 */
package com.veldatec.renohero;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RequestAddFriendActivity extends BaseActivity {
	
	/**
	 * Supplies the logged-in UserID and loginSession that SendRequest posts.
	 */
	private SharedPreferences pref = null;
	
	/**
	 * Target of the request, taken from the "ID" extra and sent as the "to" field.
	 */
	private String userID = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_friend);
		
		baseSetup();
		
        setupHeaderBackButton("Ask for connection with");
		
		pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);			

		String userDetails = "", userAvator = "";
		try {
			userID = getIntent().getStringExtra("ID");
			userAvator = getIntent().getStringExtra("avatorName");
			userDetails += getIntent().getStringExtra("displayName") + "<br/>";
			
			// Each optional part is added only when non-empty. An extra that is absent throws
			// inside the try, which keeps the text built so far and skips the rest.
			if (getIntent().getStringExtra("profession").length() > 0)
				userDetails += getIntent().getStringExtra("profession") + "<br/>";
			
			if (getIntent().getStringExtra("interests").length() > 0)
				userDetails += CommonUtil.convertMoodIconsHTMLwithTitle(thisActivity, getIntent().getStringExtra("interests"));
			
			if (getIntent().getStringExtra("desc").length() > 0)
				userDetails += "<br/>" + getIntent().getStringExtra("desc");
			
		} catch (Exception e) {}
		((TextView)findViewById(R.id.user_details)).setText(Html.fromHtml(userDetails, new moodGetter(thisActivity), null));
		
		((RoundImageView)findViewById(R.id.user_avator)).setImageResource(R.drawable.icon_profile);
		// The placeholder icon stays unless the name looks like a web address.
		if (userAvator != null && userAvator.length() > 0 && userAvator.startsWith("http")) {
			new Thread(new setAvator(userAvator)).start();
		}
		
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBusyCover();
				// The request goes out with an empty message. The busy cover stays up until a
				// reply, or no reply at all, hides it.
				new Thread(new SendRequest("")).start();
			}
		});
	}
	
	private class setAvator implements Runnable {
	    private String tURL = "";
	    
		public setAvator (String u) {
			tURL = u;
		}

		@Override
		public void run() {
			// The cached file name comes from the URL, so a later visit reads the stored image
			// instead of downloading it again.
			String f = cacheTools.getCachedFileName(tURL);			
			if (cacheTools.fileExist(thisActivity, f)) {
				// load from cache
				
				try {
					// The bitmap is decoded on this worker thread; only setting it on the view is
					// posted to the UI thread.
					Bitmap b = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, f), 80, 80);
					if (b != null) {
						runOnUiThread(new setImageRunnable(b));
					}
				} catch (Exception e) {}
			} else {
				// get from URL
				
				try {
					InputStream is = null;
					is = CommonUtil.doPostInputStream(thisActivity, tURL, null);
					if (is != null) {
						// The download is written to the cache first and then decoded from that
						// file, so the same file serves later loads.
						cacheTools.writeFromStream(thisActivity, is, f);
						is.close();
						
						Bitmap b = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, f), 80, 80);
						if (b != null) {
							runOnUiThread(new setImageRunnable(b));
						}
					}
				} catch (Exception e) {}
			}
		}	

		private class setImageRunnable implements Runnable {
		    Bitmap tBitmap = null;
		    public setImageRunnable (Bitmap b) {
		    	tBitmap = b;
		    }
			@Override
			public void run() {
				((RoundImageView)findViewById(R.id.user_avator)).setImageBitmap(tBitmap);
			}
		}
	}
	
	private class SendRequest implements Runnable {
	    private String ReqMsg = "";
	    
		public SendRequest (String msg) {
			ReqMsg = msg;
		}

		@Override
		public void run() {
			String url = "https://service.example//request/send/";
			List<String> p = new ArrayList<String>();
			p.add("id=" + pref.getString("UserID", ""));
			p.add("session=" + pref.getString("loginSession", ""));
			p.add("to=" + userID);
			p.add("req_msg=" + ReqMsg);
			
			String rs = doPost(url, p);
			// A reply whose status is success closes the screen. Any other reply, or one that
			// fails to parse, shows a pending notice and keeps the screen open.
			if (rs.length() > 0) {
				try {
					JSONObject obj = new JSONObject(rs);
					Log.v("HERE", "request=" + rs);
					if (obj.getString("status").equalsIgnoreCase("success")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideBusyCover();
								showSystemMessage("Request has been Sent");
								finish();
							}
						});
						// Returning skips the pending-notice block below.
						return;
					}
				} catch (Exception e) {}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideBusyCover();
				    	showSystemMessage("Pending request");
					}
				});
			} else {
				hideBusyCover();
			}
		}
	}
}
