/*
 * Shows the workers who applied to each job of one project, whose id and name arrive in the
 * "project_id" and "project_name" extras. Tapping a row opens a popup with that worker's
 * certificate. A worker thread posts the user id, session and project id, then flattens the reply
 * into one list: a header row for each job followed by one row per picker. That list replaces
 * applList on the UI thread. The popup is filled from the tapped row's fields, plus a cached
 * certificate image if one is already on disk; its close button hides it.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectAppliedListActivity extends BaseActivity {

	private SharedPreferences pref = null;
	private String project_id = "";
	private ListView applied_listview = null;
	/**
	 * Flat row list for adp. Header rows and picker rows share the AppliedListRow type and are
	 * told apart by bHeader.
	 */
	private List<AppliedListRow> applList = new ArrayList<AppliedListRow>();
	private AppliedListAdaptor adp = null;
	/**
	 * Local message store, used here only to count each picker's unread messages.
	 */
	private MessageDB msgDB =null;
	private String thisProjectID = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applied_list);
		baseSetup();
		pref = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
		msgDB = new MessageDB(thisActivity);
		adp = new AppliedListAdaptor(thisActivity,R.layout.row_applied_list,applList);
		applied_listview = (ListView)findViewById(R.id.applied_list);
		applied_listview.setAdapter(adp);
		
		findViewById(R.id.popup_user_cert).findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				findViewById(R.id.popup_user_cert).setVisibility(View.GONE);
			}} );
		applied_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int idx, long id) {
				AppliedListRow item = applList.get(idx);
				ViewGroup v = (ViewGroup) findViewById(R.id.popup_user_cert);
				TextView tv;
			    tv = (TextView) v.findViewById(R.id.cert_no);
			    tv.setText(item.certNo);
			    tv = (TextView) v.findViewById(R.id.cert_expiry);
			    tv.setText(CommonUtil.convertSQLDateToChineseDate(item.certExpiry));
			    ((ImageView)v.findViewById(R.id.cert_copy)).setImageBitmap(null);
			    if ( item.certCopy != null )
			    {
			    	if ( item.certCopy.length() > 0 )
			    	{
				        // The image appears only if its cache file already exists, since nothing
				        // is downloaded here. A decode failure leaves the image empty.
				        String cacheFile = cacheTools.getCachedFileName(item.certCopy);
				        if ( cacheTools.fileExist(thisActivity, cacheFile) )
				        {
				        	try
				        	{
					        	Bitmap bm;
				    		bm = BitmapFactory.decodeStream(cacheTools.getFileInputStream(thisActivity, cacheFile));
				    		((ImageView)v.findViewById(R.id.cert_copy)).setImageBitmap(bm);
				        	}
				        	catch ( Exception e)
				        	{}
				        }
	    			}
			    }
			    v.setVisibility(View.VISIBLE);
			}
			
		});
		thisProjectID = getIntent().getStringExtra("project_id");
		TextView tv = (TextView)findViewById(R.id.project_name);
		tv.setText(getIntent().getStringExtra("project_name"));

		Log.v("HERE", "project_id="+thisProjectID);
		// Loading starts only for a non-empty id; otherwise the list stays empty.
		if ( thisProjectID.length() > 0 ) new Thread(new loadAppliedList(thisProjectID)).start();
	}
	
	private class loadAppliedList implements Runnable
	{
		private String projid = "";
		public loadAppliedList(String proj_id)
		{
			projid = proj_id;
		}
		
		@Override
		public void run() {
			SharedPreferences sh = thisActivity.getSharedPreferences(thisActivity.getPackageName(),Context.MODE_PRIVATE);
			List<String> p = new ArrayList<String>();
			p.add("id="+sh.getString("UserID", ""));
			p.add("session="+sh.getString("loginSession",""));
			p.add("project_id="+projid);
			String result = doPost("https://app.example//reno/appliedlist/", p);
			Log.v("HERE", "Applied list="+result);
			// Rows are built on the worker thread and swapped in on the UI thread, so the adapter
			// never sees a half-built list.
			final List<AppliedListRow> rows = new ArrayList<AppliedListRow>();
			if ( result.length() > 0 )
			{
				try
				{
					JSONObject o = new JSONObject(result); 
					if ( o.getString("status").equals("success") && o.has("applied") )
					{
						JSONArray ary = o.getJSONArray("applied");
						for ( int i = 0 ; i < ary.length(); i++ )
						{
							JSONObject o1 = ary.getJSONObject(i);
							JSONArray pickers = o1.getJSONArray("pickers");
							AppliedListRow ar = new AppliedListRow();
							
							// Open places equal the required head count minus the pickers so far;
							// for example, 3 required with 2 pickers gives 1.
							ar.availCount = o1.getInt("req_head_count")-pickers.length();
							// Header text is numbered from 1, such as "2. ". When isParawan
							// accepts the job's job_req_code, the main category is put before the
							// category name.
							if(isParawan(o1.getString("job_req_code")))
							{
								ar.jobName = Integer.toString(i+1) + ". "+o1.getString("job_main_cat") + " " + o1.getString("job_cat_name");
							}
							else
							{
								ar.jobName = Integer.toString(i+1) + ". "+o1.getString("job_cat_name");
							}
							ar.bHeader=true;
							rows.add(ar);
							// One row per picker follows its job's header. The unread count is
							// looked up with 0L and the picker id parsed as a long, so a
							// non-numeric id throws and the whole list is dropped.
							for ( int j=0; j < pickers.length(); j++ )
							{
								JSONObject o2 = pickers.getJSONObject(j);
								AppliedListRow ar1 = new AppliedListRow();
								ar1.userID = o2.getString("picker_id");
								ar1.userName = o2.getString("picker_name");
								ar1.userPhone = o2.getString("picker_phone");
								ar1.certExpiry = o2.getString("picker_cert_expiry");
								ar1.certNo = o2.getString("picker_cert_no");
								ar1.certCopy = o2.getString("picker_cert_copy");
								ar1.unreadCount = msgDB.getUnreadCount(0L, Long.parseLong(o2.getString("picker_id")));
								rows.add(ar1);
							}
						}
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// Clearing and refilling keeps the same list instance that the
								// adapter holds.
								applList.clear();
								applList.addAll(rows);
								adp.notifyDataSetInvalidated();
							}
							
						});
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		
	}
}
