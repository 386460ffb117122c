/*
 * Shows one inspiration article with its banner, HTML body, like count and user comments. The
 * article arrives either as JSON in the launching intent or by id from the cached article list of
 * its category. onCreate wires the views and then calls setupArticleView. Background Runnables
 * (loadComments, SendLike, SendCommentText, setInspireBanner) talk to the server or the cache and
 * post small UI Runnables back through runOnUiThread. They share thisArticle, whose "id" each
 * request sends, and pref, whose UserID and loginSession gate liking and commenting. The activity
 * closes with a result code asking the caller for the previous article, the next one or another
 * category.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own Html.ImageGetter so that images embedded in the article HTML are drawn through
 * getDrawable.
 */
public class InspireDetailActivity extends BaseActivity implements Html.ImageGetter
{
	/**
	 * Private app preferences; UserID, loginSession and DisplayName are read from here on every
	 * like, comment and comment list.
	 */
	private SharedPreferences pref = null; 
	
	/**
	 * The article being shown; it must hold "id", "cat", "banner", "title", "content", "likes" and
	 * "comments" for setupArticleView to finish.
	 */
	private JSONObject thisArticle = null;
	private EditText edComment = null;
	
	/**
	 * Taken from the intent extras; they decide whether a right or left swipe may close the
	 * activity.
	 */
	private boolean havePreviousArticle = false;
	private boolean haveNextArticle = false;
	
	private boolean bDataChanged = false;
	private int category_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspire_detail);
		baseSetup();
		setupHeaderToolBar(true, true, true);
		setupTabBar();

		// Default result, so leaving with back reports cancel; a swipe or a category change
		// overwrites it before finish.
		setResult(RESULT_CANCELED);
		pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		havePreviousArticle = getIntent().getBooleanExtra("havePrevious", false);
		haveNextArticle = getIntent().getBooleanExtra("haveNext", false);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				edComment = (EditText) findViewById(R.id.user_comments);
				
				View fb = findViewById(R.id.footerTabBar);
				View backbutton = fb.findViewById(R.id.back_button);
				if (backbutton != null)
				{
					backbutton.setOnClickListener(new View.OnClickListener()
					{  
						@Override 
						public void onClick(View v) 
						{
							onBackPressed();
						}
					});
				}

				// A full JSON article in "article" takes priority; "articleID" is looked up only
				// when that extra is absent.
				String s = getIntent().getStringExtra("article");
				String art_id = getIntent().getStringExtra("articleID"); 
				if (s != null)
				{
					try
					{
						thisArticle = new JSONObject(s);
						category_id = thisArticle.getInt("cat");
					}
					catch (Exception e)
					{}
				}
				else if (art_id != null)
				{
					// look the article up in the cached article list of its category
					try
					{
						// The cache key is built from the "cat" extra, so cat 3 reads the list
						// cached as "inspire_articles_3"; without the extra it uses category 0.
						String cacheFileName = cacheTools.getCachedFileName("inspire_articles_" + getIntent().getIntExtra("cat", 0));
						if (cacheTools.fileExist(thisActivity, cacheFileName))
						{
							String text1 = cacheTools.readFile(thisActivity, cacheFileName);
							JSONObject o = new JSONObject(text1);

							JSONArray oa = o.getJSONArray("articles");
							// Linear scan by string id; the first match wins and a miss leaves
							// thisArticle null.
							for (int i=0; i<oa.length(); i++)
							{
								JSONObject o1 = oa.getJSONObject(i);
								if (o1.getString("id").equals(art_id))
								{
									thisArticle = o1;
									category_id = thisArticle.getInt("cat");
									break;
								}
							}
						}
					} 
					catch (Exception e)
					{}
				}
				
				// With no article from either source the activity closes.
				if (thisArticle == null)
					finish();
				
				try
				{
					// The signed-in user's own avatar, cached under "avator", is decoded at 80 by
					// 80; any failure is only logged and the default image stays.
					if (cacheTools.fileExist(thisActivity, "avator"))
					{
						Bitmap bitmap = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, "avator"), 80, 80);
						RoundImageView iv = (RoundImageView)findViewById(R.id.user_avator);
						iv.setImageBitmap(bitmap);
					}
				}
				catch (Exception e)
				{
					Log.v("HERE", "avator " + e.toString());
				}
				
				setupArticleView();
				
				// like button
				findViewById(R.id.article_like_btn).setOnClickListener(new View.OnClickListener()
				{  
					@Override 
					public void onClick(View v) 
					{
						// Liking requires both a non-empty UserID and a non-empty loginSession;
						// the busy cover shown here is hidden by SendLike when its request ends.
						if (pref.getString("UserID", "").length() > 0 && pref.getString("loginSession", "").length() > 0)
						{
							showBusyCover();
							new Thread(new SendLike()).start();
						}
						else
							showSystemMessage("請登入才可以進行");
					}
				});
				findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener()
				{  
					@Override 
					public void onClick(View v) 
					{
						if (pref.getString("UserID", "").length() > 0 && pref.getString("loginSession", "").length() > 0)
							submitComment();
						else
							showSystemMessage("請登入才可以進行");
					}
				});
				
				// A right swipe with a previous article returns RESULT_OK, and a left swipe with a
				// next article returns RESULT_FIRST_USER; without a neighbour the swipe does
				// nothing.
				findViewById(R.id.article_container).setOnTouchListener(new OnSwipeTouchListener(thisActivity) 
				{
				    public void onSwipeRight(View v) 
				    {
				    	if (havePreviousArticle)
				    	{
				    		showBusyCover();
					    	setResult(RESULT_OK);
					    	finish();
				    	}
				    }
				    public void onSwipeLeft(View v) 
				    {
				    	if (haveNextArticle)
				    	{
				    		showBusyCover();
					    	setResult(RESULT_FIRST_USER);
					    	finish();
				    	}
				    }
				});
				
				
				edComment.setOnClickListener(new View.OnClickListener()
				{  
					@Override 
					public void onClick(View v) 
					{
						// Waits 250 ms, then scrolls the container so the bottom edge of the
						// submit button reaches the top of the view. For example, a button at top
						// 1200 with height 80 scrolls to 1280.
						new Handler().postDelayed(new Runnable() 
						{
							public void run() 
							{
								Button btn = (Button)findViewById(R.id.submit_button);
								ScrollView sv = (ScrollView)findViewById(R.id.article_container);
								sv.smoothScrollTo(0,  btn.getTop() + btn.getHeight());
								
							}
						}, 250);
					}
				});
				
				
				// The spinner shows until loadComments clears the list and hides it on the UI
				// thread.
				findViewById(R.id.comment_loading).setVisibility(View.VISIBLE);
				new Thread(new loadComments()).start();
			}
		});
	}
	
	@Override
	public void changeInspireCategory(int id)
	{
		// Asks the caller to switch to category id by returning result code 1000 with a "catid"
		// extra.
		Intent intentdata = new Intent();
		intentdata.putExtra("catid", id);
		setResult(1000, intentdata);
		finish();
	}

	/**
	 * Empty text gives a message and sends nothing, but the field is cleared in both cases.
	 */
	private void submitComment()
	{
		String msg = edComment.getText().toString();
		if (msg.length() > 0)
		{
			showBusyCover();
			// Because this runs on the UI thread, the clear posted below runs at once, before
			// SendCommentText can post its failure handler that puts the text back.
			new Thread(new SendCommentText(msg)).start();
		}
		else
			showSystemMessage("Empty comments will not sent");
			
		runOnUiThread(new Runnable()
		{ 	
			@Override
			public void run()
			{
				edComment.setText("");
			}
        }); 
			
	}
	
	/**
	 * Returns null when the Base64 text or the image bytes cannot be decoded.
	 */
	public static Bitmap base64StringToBitmap(String base64){
		Bitmap bitmap = null;
	    try{
	        byte [] encodeByte=Base64.decode(base64,Base64.DEFAULT);
	        bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return bitmap;
	}
	
	
	@Override
	public Drawable getDrawable(String source) 
	{
		Drawable d = null;
		// Only data URIs are handled; any other source yields null, so that image is not drawn.
		if (source.startsWith("data:"))
		{
			// skip to the comma after "base64" in the data URI
			int pos = source.indexOf("base64") + 6;
			// Walks from just past "base64" to the comma; for "data:image/png;base64,AAAA",
			// indexOf gives 15, so pos 21 is the comma and decoding starts at 22.
			while (source.charAt(pos) != ',')
				pos++;
			
			byte[] iconBytes = Base64.decode(source.substring(pos+1), Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
			if (bitmap == null)
				return d;

			d = new BitmapDrawable(thisActivity.getResources(), bitmap);
			// Bounds are scaled by screen density, so a 100 by 50 bitmap at density 2.0 is drawn
			// 200 by 100.
			d.setBounds(0, 0, (int)(bitmap.getWidth() * thisActivity.getResources().getDisplayMetrics().density), (int)(bitmap.getHeight() * thisActivity.getResources().getDisplayMetrics().density));
		}
		
		return d;
	}
	
	private void setupArticleView()
	{
		// All reads share one try, so a missing key stops the setup at that point and the
		// remaining views keep their layout defaults.
		try
		{
			// banner content title comments like
			String banner = thisArticle.getString("banner");
			String title = thisArticle.getString("title");
			String content = thisArticle.getString("content");
			int likeCount = thisArticle.getInt("likes");
			int commentCount = thisArticle.getInt("comments");
			
			int catid = thisArticle.getInt("cat");
			
			
			TextView tv = (TextView)findViewById(R.id.article_title);
			tv.setText(title);
			
			// The HTML body is set 1.5 seconds later through a Handler, with this activity as the
			// image getter.
			new Handler().postDelayed(new setContentText(content, this), 1500); // 1.5s delay
			
			runOnUiThread(new setLikeCount(likeCount));
			runOnUiThread(new setCommentCount(commentCount));
			// Category 0 hides the banner; in other categories an empty banner name leaves it as
			// laid out.
			if (catid == 0)
			{
				runOnUiThread(new Runnable()
				{ 	
					@Override
					public void run()
					{
						ImageView iv = (ImageView)thisActivity.findViewById(R.id.article_banner);
						iv.setVisibility(View.GONE);
					}
				});
			}
			else
			{
				if (banner.length() > 0)
				{
					new Thread(new setInspireBanner(banner)).start();
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	// load items from the server
	private class loadComments implements Runnable
	{   
		public loadComments()
		{   
		}
		public void run()
		{
			// clear the current list
			runOnUiThread(new Runnable()
			{ 	
				@Override
				public void run()
				{
					LinearLayout root = (LinearLayout)findViewById(R.id.comment_list);
			        root.removeAllViews();

			        findViewById(R.id.comment_loading).setVisibility(View.GONE);
				}
	        }); 
        	
			
			String URL = "https://server.example//channel/comment_list/";
			List<String> p =new ArrayList<String>();
			
			try
			{
				p.add("art_id=" + thisArticle.getString("id"));
				String result = doPost(URL, p);
				Log.v("HERE", "get Comment=" + result);
				
				// An empty reply, a status other than "success" or any parse error leaves the list
				// empty.
				if (result.length() > 0)
				{
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success"))
					{
						JSONArray a = o.getJSONArray("comments");
						for (int i=0; i<a.length(); i++)
						{
							JSONObject o1 = a.getJSONObject(i);
							String icon;
							String uid = o1.getString("user_id");
							String avator = o1.getString("user_avator");
							
							// "*" marks the current user's own avatar
							if (uid.equalsIgnoreCase(pref.getString("UserID", "")))
							{
								// "*" marks the current user's own row, matched case-insensitively
								// on user id; other rows get the avatar path appended to the
								// server address.
								icon = "*";
							}
							else
							{
									icon = "https://server.example//" + avator;
							}
							
							runOnUiThread(new appendComments(o1.getString("display_name"),
									icon,
									URLDecoder.decode(o1.getString("comments_text"), "UTF-8"),
									o1.getString("comments_time")));
						}
					}
				}
			} 
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Inflates one comment row, fills name, text and time, and appends it to the comment list; it
	 * must run on the UI thread.
	 */
	private class appendComments implements Runnable
	{
		private String username = "";
		private String avator = "";
		private String comment = "";
		private String dtString = "";

		public appendComments(String n, String a, String c, String d)
		{
			username = n;
			avator = a;
			comment = c;
			dtString = d;
		}
		
		public void run()
		{
			View convertView = getLayoutInflater().inflate(R.layout.row_user_comments, null);
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.user_avator); 
			// The icon string, either "*" or a URL, goes to setImageInThread on a new thread.
			new Thread(new setImageInThread(iv, avator)).start();
			
			TextView tv = (TextView)convertView.findViewById(R.id.user_fullname);
			tv.setText(username);
			
			// comments prefixed with "ff" are hex-encoded
			String commentText = comment;
			if (commentText.startsWith("ff"))
			{
				commentText = CommonUtil.stringFromHex(comment.substring(2));
			}
			
			tv = (TextView)convertView.findViewById(R.id.user_comments);
			tv.setText(commentText);
			
			tv = (TextView)convertView.findViewById(R.id.comment_time);
			tv.setText(dtString);
			
			LinearLayout root = (LinearLayout)findViewById(R.id.comment_list);
			root.addView(convertView);
			
		}
	}

	
	private class setContentText implements Runnable
	{   
		private String content = "";
		private Html.ImageGetter getter = null;
		public setContentText(String c, Html.ImageGetter g)
		{   
			content = c;
			getter = g;
		}
		
		public void run()
		{
			TextView tv = (TextView)findViewById(R.id.article_content);
			tv.setText(Html.fromHtml(content, getter, null));
		}
	}
	
	private class setInspireBanner implements Runnable
	{   
		String banner = "";
		public setInspireBanner(String img)
		{   
			banner = img;
		}
		/**
		 * A banner starting with "http" is used as is; other names are taken as files under the
		 * server's article upload folder.
		 */
		public void run()
		{
			String url = "https://server.example/upload/articles/" + banner;
			if (banner.startsWith("http"))
				url = banner;
			Log.v("HERE", "banner image=" + url);
			
			try
			{
				String cacheFileName = cacheTools.getCachedFileName(url);
				
				boolean bDone = false;
				// A cached banner that fails to decode is removed and downloaded again.
				if (cacheTools.fileExist(thisActivity, cacheFileName))
				{
					Bitmap bmp = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, cacheFileName), 640, 480);
					if (bmp == null)
						cacheTools.removeCache(thisActivity, cacheFileName);
					else
					{
						runOnUiThread(new assignInspireBanner(bmp));
						bDone = true;
					}
				}
				if (!bDone)
				{
					List<String> p =new ArrayList<String>();
					InputStream is = CommonUtil.doPostInputStream(thisActivity, url, p);
					if (is != null)
					{
						// The download is written to the cache before decoding, so the next visit
						// reads it from disk.
						cacheTools.writeFromStream(thisActivity, is, cacheFileName);
						is.close();
	
						Bitmap bmp = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, cacheFileName), 640, 480);
						runOnUiThread(new assignInspireBanner(bmp));
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private class assignInspireBanner implements Runnable
	{   
		Bitmap bmp;
		public assignInspireBanner(Bitmap b)
		{   
			bmp = b;
		}
		public void run()
		{
			ImageView iv = (ImageView)thisActivity.findViewById(R.id.article_banner);
			iv.setVisibility(View.VISIBLE);

			iv.setImageBitmap(bmp);
		}
	}
	
	private class setCommentCount implements Runnable
	{   
		private int iCount = 0;
		
		public setCommentCount(int c)
		{   
			iCount = c;
		}
		
		public void run()
		{
			TextView cc = (TextView)findViewById(R.id.comment_count);
			cc.setText(String.format("%d", iCount));
			// Zero or negative counts hide the badge.
			if (iCount > 0)
				cc.setVisibility(View.VISIBLE);
			else
				cc.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts a like for the current user and article, and shows the count returned by the server.
	 */
	private class SendLike implements Runnable
	{   
		public SendLike()
		{   
		}
		public void run()
		{
			try
			{	
				String URL = "https://server.example//channel/like/";
				List<String> p =new ArrayList<String>();
				p.add("user_id=" + pref.getString("UserID", ""));
				p.add("art_id=" + thisArticle.getString("id"));
				String result = doPost(URL, p);
				
				if (result.length() > 0)
				{
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success"))
					{
						int cnt = o.getInt("count");
						runOnUiThread(new setLikeCount(cnt));
					}
				}
			} 
			catch (Exception e)
			{
			}
			
			// Outside the try, so the busy cover is hidden on success, failure or exception.
			runOnUiThread(new Runnable()
			{ 	
				@Override
				public void run()
				{
					hideBusyCover();
				}
        	}); 
		}
	}
	
	private class setLikeCount implements Runnable
	{   
		private int iCount = 0;
		
		public setLikeCount(int c)
		{   
			iCount = c;
		}
		
		public void run()
		{
			TextView cc = (TextView)findViewById(R.id.like_count_text);
			cc.setText(String.format("%d people like this", iCount));
		}
	}
	
	/**
	 * Posts the comment URL-encoded as UTF-8; on success it adds a local row instead of reloading
	 * the list.
	 */
	private class SendCommentText implements Runnable
	{   
		private String commentText = "";
		public SendCommentText(String msg)
		{   
			commentText = msg;
		}
		public void run()
		{
			String URL = "https://server.example//channel/comments/";
			List<String> p =new ArrayList<String>();
			boolean bSent = false;
			try
			{
				p.add("user_id=" + pref.getString("UserID", ""));
				p.add("art_id=" + thisArticle.getString("id"));
				p.add("comment=" + URLEncoder.encode(commentText, "UTF-8"));
				String result = doPost(URL, p);
				
				if (result.length() > 0)
				{
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success"))
					{
						bSent = true;
						// The local row uses "*" as the icon and an empty time, and the count
						// comes from the server reply.
						runOnUiThread(new appendComments(pref.getString("DisplayName", ""),
								"*",
								commentText,
								"" ));
						int cnt = o.getInt("count");
						runOnUiThread(new setCommentCount(cnt));
					}
				}
			} 
			catch (Exception e)
			{
			}
			
			// Copied into a final local so the UI Runnable below can read it.
			final boolean bFailed = !bSent;
			runOnUiThread(new Runnable()
			{ 	
				@Override
				public void run()
				{
					hideBusyCover();
					if (bFailed)
					{
						// the field was cleared when the comment was sent: give the text back
						edComment.setText(commentText);
						showNetworkError("");
					}
				}
        	}); 
		}
	}

	
}
