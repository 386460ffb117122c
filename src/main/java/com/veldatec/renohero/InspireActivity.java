/*
 * Shows articles and a banner for one of five categories, switched by tab buttons. Background
 * threads fetch each category's banner data and article list, write the responses to cache files
 * named by category, then start loader runnables that read those files, parse the JSON and post
 * results to the UI thread. The banner data is re-fetched about every three seconds through a
 * getInspireCategory → waitNextCategory chain, kept single by the currentThread token. Tapping a
 * row either sends a like or opens InspireDetailActivity, whose result codes step to the previous
 * or next article, switch category or reload the list. Workers read currentCat when they start,
 * and artList's contents are replaced only in insertAdapterList on the UI thread.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspireActivity extends BaseActivity {
	
	/**
	 * Opened in onCreate; SendLike reads the "UserID" entry from it.
	 */
	private SharedPreferences pref = null;
	/**
	 * Index into cat_ids, not a view id; onCreate replaces it with the "cat" extra, which is 0
	 * when absent.
	 */
	private int currentCat = 2;
	/**
	 * Backs the adapter. Click positions and clickIdx index into it, so it must match what the
	 * list shows.
	 */
	private List<JSONObject> artList = new ArrayList<JSONObject>();
	private ArticleAdapter adp = null;
	private ListView articleList = null;
	/**
	 * Order matters: entry i is category i, so changeInspireCategory maps a view id to its
	 * position and highlighting uses cat_ids[currentCat].
	 */
	private int[] cat_ids = new int[] {
			R.id.inspire_btn,
			R.id.shopping_btn,
			R.id.beauty_btn,
			R.id.dining_btn,
			R.id.sports_btn
	};
	/**
	 * Last touch point on the list, in list coordinates; the item click handler reads it to tell a
	 * like tap from an open tap.
	 */
	private int touchPositionX = 0;
	private int touchPositionY = 0;
	/**
	 * Position of the article last opened in the detail screen; baseOnActivityResult moves it by
	 * one.
	 */
	private int clickIdx = 0;
	/**
	 * bannerURL and showArticleID are set from the category response in setupInspireBanner.
	 */
	private String bannerURL = "";
	private long showArticleID = 0;
	/**
	 * Token for the banner refresh chain: a waitNextCategory continues only while its token equals
	 * this, and 0 stops every chain.
	 */
	private long currentThread = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_inspire);
		
		baseSetup();
		setupHeaderToolBar(true,true,true);
		setupTabBar();

		pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		// Read before the list threads start, because each worker uses currentCat to pick its URL
		// and cache file.
		currentCat = getIntent().getIntExtra("cat", 0);
		
	    findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View view) {
	    		
	    	}
	    });
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				articleList = (ListView) findViewById(R.id.article_list);
				adp = new ArticleAdapter(getApplicationContext(), R.layout.row_articles, artList);
				articleList.setAdapter(adp);
		        // Returning false lets the touch go on to the list, so the item click still fires
		        // after the point is recorded.
		        articleList.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						touchPositionX = (int)event.getX();
						touchPositionY = (int)event.getY();
						return false;
					}
		        	
		        });
		        articleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, final View view,
	                       int position, long id) {
	                	Log.v("Here","click");
	             	   	try {
	 	                	// Y test: touchPositionY minus the row's top gives the touch height
	 	                	// within the row, compared with the like panel's offset in the row.
	 	                	// For example, a row top of 300 and a touch at 380 give 80, which is
	 	                	// past a panel offset of 60.
	 	                	int[] parentXY = new int[2];
	 	                	view.getLocationOnScreen(parentXY);
	 	                	
	 	                	View likesView = (View)view.findViewById(R.id.article_likes);
	 	                	View likePanel = (View)view.findViewById(R.id.like_comment_panel);
	 	                	View commentsPanel = (View)likePanel.findViewById(R.id.comments_icon);
	 	                	int[] likePanelXY = new int[2];
	 	                	int[] commentsPanelXY = new int[2];
	 	                	likePanel.getLocationOnScreen(likePanelXY);
	 	                	commentsPanel.getLocationOnScreen(commentsPanelXY);
		                	JSONObject o = artList.get(position);
		                	
		                	// a touch inside the like panel, left of the comments icon, sends a like; any other touch opens the article
		                	if ((touchPositionY - view.getTop() > (likePanelXY[1] - parentXY[1])) &&
		                			touchPositionX > parentXY[0] &&
		                			touchPositionX < commentsPanelXY[0]) {
		                		// SendLike hides this cover when it finishes, whether or not the
		                		// like succeeded.
		                		showBusyCover();
		                		new Thread(new SendLike(likesView, o.getString("id"))).start();
		                	} else {
		                		clickIdx = position;
		                		Intent detailIntent = new Intent(thisActivity, InspireDetailActivity.class);
		                		// Tells the detail screen whether neighbours exist; with 5
		                		// articles, position 4 gives haveNext false.
		                		detailIntent.putExtra("havePrevious", clickIdx > 0);
		                		detailIntent.putExtra("haveNext", clickIdx < (artList.size()-1));
		                		detailIntent.putExtra("articleID", o.getString("id"));
		                		detailIntent.putExtra("cat", currentCat);
		                		// Request code 1024 is the one baseOnActivityResult handles.
		                		startActivityForResult(detailIntent,1024);
		                	}
	                	} catch (Exception ee) {
	                		ee.printStackTrace();
	                	}
	            }
		        });
		        
		        showBusyCover();
		        new Thread(new loadInspireCategory()).start();
		        new Thread(new getInspireCategory()).start();
				new Thread(new getInspireList()).start();

			}
			
		});
	    
	}
	
	@Override
	public void baseOnActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK opens the previous article, RESULT_FIRST_USER the next one, 1000 switches
		// category and any other code reloads the list. These later launches pass the whole
		// article JSON as "article" instead of "articleID".
		if (requestCode == 1024) {
			if (resultCode == RESULT_OK) {
				// At either end of the list nothing is opened, and the user returns here.
				if (clickIdx > 0) {
					clickIdx--;
					JSONObject o = artList.get(clickIdx);
	        		Intent i = new Intent(thisActivity, InspireDetailActivity.class);
	        		i.putExtra("article", o.toString());
	        		i.putExtra("havePrevious", clickIdx > 0);
	        		i.putExtra("haveNext", clickIdx < (artList.size()-1));
	        		startActivityForResult(i,1024);
				}
			} else if (resultCode == RESULT_FIRST_USER) {
				if (clickIdx < (artList.size()-1)) {
					clickIdx++;
					JSONObject o = artList.get(clickIdx);
	        		Intent i = new Intent(thisActivity, InspireDetailActivity.class);
	        		i.putExtra("article", o.toString());
	        		i.putExtra("havePrevious", clickIdx > 0);
	        		i.putExtra("haveNext", clickIdx < (artList.size()-1));
	        		startActivityForResult(i,1024);
				}
			} else if (resultCode == 1000) {
				// "catid" carries a view id from cat_ids, which changeInspireCategory turns into
				// an index.
				changeInspireCategory(data.getIntExtra("catid", 0));
			} else
				new Thread(new getInspireList()).start();
		}
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// Zeroing the token makes any waiting waitNextCategory end without starting another fetch.
		currentThread = 0;
	}
	
	/**
	 * id is a view id; an id not in cat_ids maps to category 0.
	 */
	public void changeInspireCategory(int id) {
		int thisCat = 0;
		for (int i = 0; i < cat_ids.length; i++) {
			if (id == cat_ids[i]) {
				thisCat = i;
				break;
			}
		}
		
		// Picking the current category does nothing. For example, going from 1 to 3 unhighlights
		// cat_ids[1], highlights cat_ids[3], clears the title and banner and starts all three
		// workers.
		if (thisCat != currentCat) {
			((TextView)thisActivity.findViewById(R.id.inspire_title)).setText("");
			((ImageView)thisActivity.findViewById(R.id.inspire_banner)).setImageBitmap(null);
			resetTabIconHighlight(cat_ids[currentCat]);
			setTabIconHighlight(cat_ids[thisCat]);
			currentCat = thisCat;
			showBusyCover();
			// The cached banner appears at once while getInspireCategory fetches a fresh one.
			new Thread(new loadInspireCategory()).start();
			new Thread(new getInspireCategory()).start();
			new Thread(new getInspireList()).start();
		}
	}
	
	/**
	 * The chain continues only after a non-empty response; an empty response or any exception ends
	 * it without rescheduling.
	 */
	private class getInspireCategory implements Runnable {

		@Override
		public void run() {
			try {
				String url = "https://server.example//banner/cat/";
				int theCat = currentCat;
				String cacheFileName = cacheTools.getCachedFileName("inspire_category_"+theCat);
				url += "?cat=" + theCat;
				String result = doPost(url);
				if (result.length() > 0) {
					cacheTools.writeFile(thisActivity, result, cacheFileName);
					
					new Thread(new loadInspireCategory()).start();
					// A new token makes earlier waitNextCategory runs stop, so only the newest
					// chain keeps refreshing.
					currentThread = System.currentTimeMillis();
					new Thread(new waitNextCategory(currentThread)).start();
				}
			} catch (Exception ee) {
				
			}
		}
		
	}
	
	private class waitNextCategory implements Runnable {
		private long thisThread = 0;
		
		public waitNextCategory(long tThread) {
			thisThread = tThread;
		}

		@Override
		public void run() {
			// Checked both before and after the three-second sleep, so a category change or back
			// press during the sleep ends this chain.
			if (thisThread == currentThread)
			{
				try {
					Thread.sleep(3000);
				} catch (Exception ee) {
					
				}
				if (thisThread == currentThread)
					new Thread(new getInspireCategory()).start();
			}
		}
		
	}
	
	private class getInspireList implements Runnable {

		@Override
		public void run() {
			boolean bLoaded = false;
			try {
				// Gives the category loaders started alongside a head start before the list
				// request.
				Thread.sleep(1000);
			} catch (Exception ee) {
				
			}
			
			// Retries once a second until a pass ends without an exception. An empty response
			// still counts as loaded and shows whatever list was cached earlier for this category.
			while(!bLoaded) {
				try {
					int theCat = currentCat;
					String url = "https://server.example//channel/cat/";
					url += "?cat=" + theCat; 
					
					String cacheFileName = cacheTools.getCachedFileName("inspire_articles_"+theCat);
					
					String result = doPost(url);
					Log.v("HERE","result=" + result);
					if (result.length() > 0) {
						cacheTools.writeFile(thisActivity, result, cacheFileName);
						new Thread(new loadCacheInspire()).start();
					} else {
						new Thread(new loadCacheInspire()).start();
					}
					
					bLoaded = true;
				} catch (Exception ee) {
					
				}
				
				if (!bLoaded) {
					try {
						Thread.sleep(1000);
					} catch (Exception ee) {
						
					}
				}
			}
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// insertAdapterList also hides the cover, so hiding twice is expected.
					hideBusyCover();
					
				}
				
			});
		}
		
	}
	
	private class loadCacheInspire implements Runnable {

		/**
		 * On a bad status or a parse error, the articles parsed so far (possibly none) still
		 * replace artList.
		 */
		private void decodeInspireArticle(String jsonstr)
		{
			List<JSONObject> objlist = new ArrayList<JSONObject>();
			try {
				JSONObject obj = new JSONObject(jsonstr);
				if (obj.getString("status").equalsIgnoreCase("success")) {
					JSONArray articles = obj.getJSONArray("articles");
					for (int i = 0; i < articles.length(); i++) {
						JSONObject o = articles.getJSONObject(i);
						objlist.add(o);
						// Only banners missing from the cache are downloaded; loadImage refreshes
						// the list when each one arrives.
						if (o.getString("banner").length() > 0)
						{
							// load the banner
							String BannerName = o.getString("banner");
							String url = "https://server.example/upload/articles/" + BannerName;
							// A banner value that is already an absolute URL is used as is.
							if (BannerName.startsWith("http"))
								url = BannerName;
							String cacheFileName = cacheTools.getCachedFileName(url);
							if (!cacheTools.fileExist(thisActivity, cacheFileName))
								new Thread(new loadImage(url)).start();
						}
					}
				}
			} catch (Exception ee) {
				
			}
			
			runOnUiThread(new insertAdapterList(objlist));
		}
		
		
		@Override
		public void run() {
			// The category is read once, so a later switch does not mix cache files.
			int theCat = currentCat;
			String cacheFileName = cacheTools.getCachedFileName("inspire_articles_"+theCat);
			if (cacheTools.fileExist(thisActivity, cacheFileName)) {
				try {
					String text = cacheTools.readFile(thisActivity, cacheFileName);
					if (text.length() > 0) {
						decodeInspireArticle(text);
					}
				} catch (Exception ee) {
					
				}
			}
			
		}
		
	}
	
	private class insertAdapterList implements Runnable {
		private List<JSONObject> objlists = null;
		
		public insertAdapterList(List<JSONObject> olist) {
			objlists = olist;
		}

		@Override
		public void run() {
			// Runs on the UI thread, so the adapter never sees a half-filled list.
			artList.clear();
			artList.addAll(objlists);
			adp.notifyDataSetInvalidated();
			
			hideBusyCover();
		}
		
	}
	
	private class loadImage implements Runnable {
		
		String url = "";
		
		public loadImage(String imageUrl) {
			url = imageUrl;
		}

		@Override
		public void run() {
			String cacheFileName = cacheTools.getCachedFileName(url);
			
			InputStream is = CommonUtil.doPostInputStream(thisActivity, url, new ArrayList<String>());
			if (is != null) {
				try {
					cacheTools.writeFromStream(thisActivity, is, cacheFileName);
			        // The refresh happens only if the download really produced a cache file.
			        if (cacheTools.fileExist(thisActivity, cacheFileName)) {
			        	runOnUiThread(new Runnable() {

							@Override
							public void run() {
								adp.notifyDataSetInvalidated();
								
							}
			        		
			        	});
			        }
				} catch (Exception ee)
				{
					
				}
			}
		}
		
		
	}
	
	private class loadInspireCategory implements Runnable {
		
		private void decodeCategory(String text)
		{
			try {
				JSONObject o = new JSONObject(text);
				if (o.getString("status").equalsIgnoreCase("success")) {
					String banner = o.getString("banner");
					String brief = o.getString("title");
					String url = o.getString("url");
					// A missing key throws, and the banner stays unchanged apart from a log line.
					long artID = o.getLong("article");
					runOnUiThread(new setupInspireBanner(banner, brief, url, artID));
				}
			} catch (Exception ee) {
				Log.v("HERE","decode " + ee.toString());
			}
		}

		@Override
		public void run() {
			int theCat = currentCat;
			String cacheFileName = cacheTools.getCachedFileName("inspire_category_"+theCat);
			if (cacheTools.fileExist(thisActivity, cacheFileName)) {
				try {
					String text = cacheTools.readFile(thisActivity, cacheFileName);
					if (text.length() > 0) {
						decodeCategory(text);
					}
				} catch (Exception ee) {
					
				}
			}
		}
		
	}
	
	/**
	 * The constructor runs on the worker thread and sets bannerURL and showArticleID there; run()
	 * does the view work on the UI thread.
	 */
	private class setupInspireBanner implements Runnable {
		private String bannerFileName = "";
		private String catTitle = "";
		
		public setupInspireBanner(String banner, String brief, String url, long artID) {
			bannerFileName = banner;
			catTitle = brief;
			bannerURL = url;
			showArticleID = artID;
		}

		@Override
		public void run() {
			((ImageView)thisActivity.findViewById(R.id.inspire_banner)).setImageBitmap(null);
			if (bannerFileName.length() > 0) {
				new Thread(new setInspireBanner(bannerFileName)).start();
			}
			((TextView)thisActivity.findViewById(R.id.inspire_title)).setText(catTitle);
			((TextView)thisActivity.findViewById(R.id.inspire_title)).setVisibility(View.VISIBLE);
			((ImageView)thisActivity.findViewById(R.id.inspire_banner)).setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Uses the cached file if it decodes, otherwise downloads the image again, caches it and
	 * decodes the new copy.
	 */
	private class setInspireBanner implements Runnable {
		String banner = "";
		
		public setInspireBanner(String imageName) {
			banner = imageName;
		}

		@Override
		public void run() {
			String url = "https://server.example/upload/articles/" + banner;
			if (banner.startsWith("http"))
				url = banner;
			try {
				String cacheFileName = cacheTools.getCachedFileName(url);
				boolean bDone = false;
				if (cacheTools.fileExist(thisActivity, cacheFileName)) {
					Bitmap bmp = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, cacheFileName), 640, 480);
					// An undecodable cache file is removed so the download below can replace it.
					if (bmp == null)
						cacheTools.removeCache(thisActivity, cacheFileName);
					else {
						runOnUiThread(new assignInspireBanner(bmp));
						bDone = true;
					}
				} 
				if (!bDone) {
					List<String> params = new ArrayList<String>();
					InputStream is = CommonUtil.doPostInputStream(thisActivity, url, params);
					if (is != null) {
						cacheTools.writeFromStream(thisActivity, is, cacheFileName);
						is.close();
						// decode the image
						Bitmap bmp = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, cacheFileName), 640, 480);
						// bmp can be null if decoding fails, which leaves the banner empty.
						runOnUiThread(new assignInspireBanner(bmp));
					}
				}
			} catch (Exception ee) {}
		}
		
	}
	
	private class assignInspireBanner implements Runnable {
		Bitmap bmp;
		
		public assignInspireBanner(Bitmap bitmap) {
			bmp = bitmap;
		}

		@Override
		public void run() {
			((ImageView)thisActivity.findViewById(R.id.inspire_banner)).setImageBitmap(bmp);
			
		}
		
	}
	
	private class setInspireBannerText implements Runnable {
		String brief;
		
		public setInspireBannerText(String text) {
			brief = text;
		}

		@Override
		public void run() {
			bannerURL = "";
			((TextView)thisActivity.findViewById(R.id.inspire_title)).setText(brief);
			((TextView)thisActivity.findViewById(R.id.inspire_title)).setVisibility(View.VISIBLE);
			((ImageView)thisActivity.findViewById(R.id.inspire_banner)).setVisibility(View.VISIBLE);
		}
		
	}
	
	private class SendLike implements Runnable {

		TextView likeCnt;
		String artID;
		
		public SendLike(View view, String id) {
			likeCnt = (TextView)view;
			artID = id;
		}

		@Override
		public void run() {
			try {
				String url = "https://server.example//channel/like/";
				List<String> params = new ArrayList<String>();
				// Sends an empty user id when no "UserID" is stored.
				params.add("user_id=" + pref.getString("UserID", ""));
				params.add("art_id=" + artID);
				
				String result = doPost(url, params);
				if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equalsIgnoreCase("success")) {
						int cnt = o.getInt("count");
						// Loops over a copy of the list. The matching article's "likes" is updated
						// so a redrawn row keeps the new count.
						for (JSONObject a : new ArrayList<JSONObject>(artList))
							if (a.getString("id").equals(artID)) a.put("likes", cnt);
						runOnUiThread(new setLikeCount(likeCnt, cnt));
					}
				}
			} catch (Exception ee) {}
			
			// Runs on success and on failure, ending the cover shown by the like tap.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					hideBusyCover();
				}
				
			});
		}
		
	}
	
	private class setLikeCount implements Runnable {
		private TextView likeCnt;
		private int cnt;
		
		public setLikeCount(TextView v, int c) {
			likeCnt = v;
			cnt = c;
		}

		@Override
		public void run() {
			// Concatenation turns the count into text; setText with an int would look up a string
			// resource instead.
			likeCnt.setText(""+cnt);
			
		}
		
	}

}
