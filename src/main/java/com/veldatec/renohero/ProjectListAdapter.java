/*
 * Renders each project JSON object as a row with its name, date period, staffing status and a
 * badge for new activity. Rows are recycled through a ViewHolder kept in the view's tag, so the
 * child views are looked up only when a row is first inflated. The adapter reads the list passed
 * to its constructor, so callers change that list and then notify the adapter.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;
    private int resourceID;
    /**
     * Same list the superclass holds; getView reads items from here.
     */
    private List<JSONObject> mOriginalData;
    private LayoutInflater mInflater;
    
    public ProjectListAdapter(Context context, int textViewResourceId, List<JSONObject> tlist) 
    {
      super(context, textViewResourceId, tlist);
      mContext = context;
      mInflater = LayoutInflater.from(mContext);
      resourceID = textViewResourceId;
      mOriginalData = tlist;
    }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		View view = null;
    	
		// A position past the end of the list returns null instead of throwing.
		if ( position >= mOriginalData.size() ) return null;
    	
		// A recycled view reuses its holder from the tag; a new view is inflated and gets a fresh
		// holder.
		final ViewHolder holder;
		if (convertView == null)
		{
			convertView = mInflater.inflate(resourceID, null);
			
			if ( convertView == null ) Log.v("HERE","inflate fail");
			holder = new ViewHolder();
			holder.projectName = (TextView)convertView.findViewById(R.id.project_name);
			holder.projectPeriod = (TextView)convertView.findViewById(R.id.project_period);
			holder.projectStatus = (TextView)convertView.findViewById(R.id.status_text);
			holder.statusPin = (ImageView)convertView.findViewById(R.id.status_arrow);
			holder.new_badge = (TextView)convertView.findViewById(R.id.new_applied);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item = mOriginalData.get(position);
		try
		{
			holder.projectName.setText(item.getString("project_name"));
			String s = CommonUtil.convertSQLDateToChineseDate(item.getString("start_date"));
			// The end date is appended only when present and not the zero date "0000-00-00", so a
			// project with only a start date shows a single date.
			if ( item.has("end_date") && !item.getString("end_date").startsWith("0000-00-00") )
			{
				s += " 至 "+CommonUtil.convertSQLDateToChineseDate(item.getString("end_date"));
			}
			Log.v("HERE","period="+s);
			holder.projectPeriod.setText(s);
			int totalReqHead = 0;
			int totalApplied = 0;
			int totalAccept = 0;
			
			// "unread" must be present, or this throws into the catch below. Fields not yet set
			// then keep whatever the recycled view last showed.
			long totalUnread = item.getLong("unread");
			// Totals are summed over all jobs. For example, req_head 2 and 3 with accept_count 2
			// and 1 gives 5 against 3, so the still-choosing status is shown.
			if ( item.has("jobs") )
			{
				JSONArray jobs = item.getJSONArray("jobs");
				for ( int i=0; i<jobs.length(); i++ )
				{
					JSONObject o1 = jobs.getJSONObject(i);
					totalReqHead += o1.getInt("req_head");
					totalAccept += o1.getInt("accept_count");
					totalApplied += o1.getInt("new_apply_count");
				}
			}
			
			// The full status appears only when accepted equals required. With no jobs both totals
			// are 0, which also counts as full.
			if ( totalReqHead == totalAccept ) 
				holder.projectStatus.setText("揀齊師傅");
			else
				holder.projectStatus.setText("揀師傅中");
			
			// The badge counts new applications plus unread messages and is hidden only when both
			// are zero; for example, 2 and 3 show "5".
			if ( totalApplied == 0 && totalUnread == 0 )
				holder.new_badge.setVisibility(View.GONE);
			else
			{
				holder.new_badge.setText(Long.toString(totalApplied+totalUnread));
				holder.new_badge.setVisibility(View.VISIBLE);
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		view = convertView;
		return view;
    }
    private class ViewHolder
    {
    	public TextView projectName;
    	public TextView projectPeriod;
    	public TextView projectStatus;
    	public ImageView statusPin;
    	public TextView new_badge;
    }
   }
