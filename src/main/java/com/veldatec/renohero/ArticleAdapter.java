/*
 * Fills article rows from JSON objects with a title, tag-stripped brief or content, like and
 * comment counts, and an optional banner. getView inflates the layout once per recycled view and
 * keeps its children in a ViewHolder tag. Banner images are read only from the local cache through
 * cacheTools and CommonUtil. When the cached file is absent a default icon is shown, so nothing is
 * fetched here.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ArticleAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	private LayoutInflater mInflater;
	private int resourceID;
	private List<JSONObject> mOriginalData = null;
	
	public ArticleAdapter(Context context, int textViewResourceId, List<JSONObject> tlist) {
		super(context, textViewResourceId, tlist);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		resourceID = textViewResourceId;
		mOriginalData = tlist;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// An out-of-range position returns convertView unchanged, which is null when none was
		// supplied.
		if (position < mOriginalData.size()) {
			final JSONObject item = mOriginalData.get(position);
			final ViewHolder holder;

	        if (convertView == null) {
	            v = mInflater.inflate(resourceID, null);
	            if (v == null) Log.v("HERE", "inflate fail");
	            
	            holder = new ViewHolder();
	            holder.articleBanner = (ImageView) v.findViewById(R.id.article_banner);
	            holder.articleTitle = (TextView) v.findViewById(R.id.article_title);
	            holder.articleContent = (TextView) v.findViewById(R.id.article_content);
	            holder.likesCount = (TextView) v.findViewById(R.id.article_likes);
	            holder.commentsCount = (TextView) v.findViewById(R.id.article_comments);
	            
	            v.setTag(holder);
	        } else {
	        	holder = (ViewHolder) v.getTag();
	        } 

            try {
            	// Category 0 hides the banner; any other category shows either the cached image or
            	// the default icon.
            	if (item.getInt("cat") == 0) {
            		holder.articleBanner.setVisibility(View.GONE);
            	}
            	else {
            		if (item.getString("banner").length() > 0) {
    	        		holder.articleBanner.setVisibility(View.VISIBLE);
    	        		String BannerName = item.getString("banner");
    	        		String url = "https://server.example/upload/articles/" + BannerName;
    	        		// A banner value already starting with http is taken as the full URL;
    	        		// otherwise it is a file name appended to the upload path.
    	        		if (BannerName.startsWith("http")) url = BannerName;
    	        		String cacheFileName = cacheTools.getCachedFileName(url);
    	        		if (cacheTools.fileExist(mContext, cacheFileName)) {
    	        			// Decodes the cached file with the size arguments 320 and 480 passed
    	        			// to CommonUtil.loadBitmapFile.
    	        			holder.articleBanner.setImageBitmap(CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(mContext, cacheFileName), 320, 480));
    	        		}
    	        		else {
    		        		holder.articleBanner.setImageResource(R.drawable.icon_ideas);
    		        	}
    	        	}
    	        	else {
    	        		holder.articleBanner.setImageResource(R.drawable.icon_ideas);
    	        	}
            	}
	        		
	        	holder.articleTitle.setText(item.getString("title"));
	        	// Uses brief when the key exists, else content. A missing key throws a
	        	// JSONException, and the catch stops filling at that point.
	        	if (item.has("brief"))
	        		holder.articleContent.setText(CommonUtil.stripTags(item.getString("brief")));
	        	else
	        		holder.articleContent.setText(CommonUtil.stripTags(item.getString("content")));
	        	
	        	holder.likesCount.setText(Long.toString(item.getLong("likes")));
	        	holder.commentsCount.setText(Long.toString(item.getLong("comments")));

            } catch (Exception e) {}
		}
		return v;
	}

    private class ViewHolder {
		public ImageView articleBanner;
		public TextView articleTitle;
		public TextView articleContent;
		public TextView likesCount;
		public TextView commentsCount;
    }

	/**
	 * Cuts s to l-1 characters plus an ellipsis when it is longer than l, e.g. "abcdefg" with l 5
	 * gives "abcd…"; an l of 1 or less returns s unchanged.
	 */
	private String limitText(String s, int l) {
		if (l > 1 && s.length() > l) {
			String o = s.substring(0, l - 1);
			o += "…";
			return o;
		}
		else return s;
	}
	
}
