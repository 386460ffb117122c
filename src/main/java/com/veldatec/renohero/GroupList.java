/*
 * Holds one group's fields and fetches avatar images into the file cache. tryToLoadAvator decodes
 * the group avatar from a cached file, or starts a loadBitmap thread that downloads it, writes it
 * to the cache and decodes it. When memberAvators is set, it also starts
 * EnsureMemberAvatorAvailable, which starts one LoadMemberAvator thread for each member avatar not
 * yet cached. Exceptions are swallowed throughout.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupList {
	public long groupID = 0;
	public String groupTitle = "";
	public String avatorName = "";
	public List<String> groupMembers = new ArrayList<String> ();
	public long creatorID = 0;
	public long lastModifyBy = 0;
	public String lastModify = "";
	/**
	 * Set true only after a decode returns without throwing; on the download path this happens on
	 * a background thread, after tryToLoadAvator has returned.
	 */
	public boolean bAvatorLoaded = false;
	public Bitmap avatorBitmap = null;
	private Context mContext = null;
	public JSONObject memberNames = null;
	public JSONArray memberAvators = null;
	
	public GroupList (Context scontext){
		mContext = scontext;
	}
	
	public void tryToLoadAvator () {
		if (avatorName != null && avatorName.length() > 0) {
			// Only names with an http prefix are looked up, so a relative name loads no group
			// avatar here.
			if (avatorName.startsWith("http")) {
				String fname = cacheTools.getCachedFileName(avatorName);
				
				if (cacheTools.fileExist(mContext, fname))
				{
					try {
					// Decodes at 80 by 80; if this throws, bAvatorLoaded stays false.
					avatorBitmap = CommonUtil.loadBitmapFile(
							cacheTools.getCacheAbsFileName(mContext, fname), 80,
							80);

					// update the success flag
					bAvatorLoaded = true;
					}
					catch (Exception e1){

					}
				}
				else
				{
					Thread LoadAvator = new Thread(new loadBitmap ());
					LoadAvator.start();
					
				}
			}
		}
		if (memberAvators != null) {
			Thread thread = new Thread(new EnsureMemberAvatorAvailable ());
			thread.start();
		}
	}
	
	public class loadBitmap implements Runnable{
		
		public void run(){
			try {
				String fname = cacheTools.getCachedFileName(avatorName);
				// relative avatar names are resolved against the server root
				String url = "https://avatar-host.example/"
						+ avatorName;
				if (avatorName.startsWith("http"))
					url = avatorName;

				InputStream istream = CommonUtil.doPostInputStream(mContext,
						url, new ArrayList<>());
				if (istream != null) {
					cacheTools.writeFromStream(mContext, istream, fname);

					avatorBitmap = CommonUtil.loadBitmapFile(
							cacheTools.getCacheAbsFileName(mContext, fname), 80,
							80);

					// update the success flag
					bAvatorLoaded = true;
				}
			}
			catch (Exception e){
				
			}
			
		}
	}
	
	private class EnsureMemberAvatorAvailable implements Runnable{

		@Override
		public void run() {
			try {
				// Each entry needs an "avator" string; a missing key throws and ends the loop, so
				// later entries are skipped.
				for (int i = 0; memberAvators != null && i < memberAvators.length(); i++){
					JSONObject jo = memberAvators.getJSONObject(i);
					String fname = cacheTools.getCachedFileName(jo.getString("avator"));
					if (cacheTools.fileExist(mContext, fname) == false) {

						String url = "https://avatar-host.example/"
								+ jo.getString("avator");
						if (jo.getString("avator").startsWith("http"))
							url = jo.getString("avator");
						Thread t = new Thread(new LoadMemberAvator(url));
						t.start();
					}
				}
			} catch (Exception e){
				
			}
		}
		
	}
	
	private class LoadMemberAvator implements Runnable {
		private String url = "";
		public LoadMemberAvator(String url_){
			url = url_;
		}
		@Override
		public void run() {
			try {
				// The cache name comes from the full URL, and the stream is saved but not decoded.
				String fname = cacheTools.getCachedFileName(url);

				InputStream istream = CommonUtil.doPostInputStream(mContext,
						url, new ArrayList<>());
				if (istream != null) {
					cacheTools.writeFromStream(mContext, istream, fname);
				}
			} catch (Exception e){
				
			}
			
		}
	}
	
}
