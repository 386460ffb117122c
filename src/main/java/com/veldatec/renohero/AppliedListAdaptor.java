/*
 * Renders a mixed list of AppliedListRow items in which each row is either a header showing a job
 * name and available count, or an applicant line with message and phone buttons. getView inflates
 * one layout for both kinds and switches between its header and data sections, caching child views
 * in a ViewHolder stored as the row's tag. The row position is written as a string tag on the two
 * buttons. Their click listeners parse it back, look the item up in the list given to the
 * constructor, and start the message screen or a dial intent.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class AppliedListAdaptor extends ArrayAdapter<AppliedListRow> {
	private Context mContext;
	private LayoutInflater mInflater;
	private int resourceID;
	/**
	 * The same list handed to the superclass; getView and both click listeners index into it
	 * directly.
	 */
	private List<AppliedListRow> mOriginalData = null;
	
	public AppliedListAdaptor(Context context, int textViewResourceId, List<AppliedListRow> tlist) {
		super(context, textViewResourceId, tlist);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		resourceID = textViewResourceId;
		mOriginalData = tlist;
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
		
		// A position at or past the list size returns null instead of a view.
		if (position < mOriginalData.size()) {
			final AppliedListRow item = mOriginalData.get(position);
			final ViewHolder holder;

	        // Listeners are attached only when a view is first inflated and stay with it when
	        // recycled, so they read the row through the button tag rather than capturing item.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	            v = mInflater.inflate(resourceID, null);
	            if (v == null) Log.v("HERE", "inflate fail");
	            holder.headerRow = (LinearLayout) v.findViewById(R.id.applied_list_header);
	            holder.dataRow = (RelativeLayout) v.findViewById(R.id.applied_list_row);
	            holder.rowContent = (LinearLayout) v.findViewById(R.id.row_content);
	            holder.JobName = (TextView) v.findViewById(R.id.job_name);
	            holder.AvailCount = (TextView) v.findViewById(R.id.job_avail_count);
	            holder.UserName = (TextView) v.findViewById(R.id.applied_user_name);
	            holder.deleteBtn = (LinearLayout) v.findViewById(R.id.remove_button);
	            holder.msgButton = (ImageView) v.findViewById(R.id.msg_button);
	            holder.phoneButton = (ImageView) v.findViewById(R.id.phone_button);
	            holder.unreadCount = (TextView) v.findViewById(R.id.unread_count);
	            
	            holder.msgButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// Header rows carry the tag -1, which fails the range check and does
	                	// nothing; a missing tag makes parseInt throw, and the catch swallows it.
	                	String t = (String)v.getTag();
	                	try {
		                	int pos = Integer.parseInt(t);
		                	if (pos < 0 || pos > mOriginalData.size()) return;
		        			AppliedListRow item = mOriginalData.get(pos);
		        			Intent it = new Intent(mContext, MessageViewActivity.class);
		        			it.putExtra("ID", item.userID);
		        			it.putExtra("displayName", item.userName);
		        			mContext.startActivity(it);
	                	}
	                	catch (Exception e) {}
	                }
	            });
	            holder.phoneButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	String t = (String)v.getTag();
	                	try {
		                	int pos = Integer.parseInt(t);
		                	if (pos < 0 || pos > mOriginalData.size()) return;
		        			AppliedListRow item = mOriginalData.get(pos);
		        			// Builds a tel: URI from the stored phone, e.g. 12345678 becomes
		        			// tel:12345678, and opens it with ACTION_VIEW.
		        			Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse("tel:" + item.userPhone));  
		        			mContext.startActivity(it); 
	                	}
	                	catch (Exception e) {}
	                }
	            });
	            
	            // The holder is kept as the row's tag so recycled views skip the lookups;
	            // showDeleteButton also reads it from the row root.
	            v.setTag(holder);
	        } else {
	        	v = convertView;
	        	holder = (ViewHolder) v.getTag();
	        } 
            
            // Every row layout holds both sections, so each call sets both visibilities; otherwise
            // a recycled view could keep the section of its previous item.
            if (item.bHeader) {
            	holder.headerRow.setVisibility(View.VISIBLE);
            	holder.dataRow.setVisibility(View.GONE);
		        holder.JobName.setText(item.jobName);		        
		        holder.AvailCount.setText(Integer.toString(item.availCount));
		        holder.msgButton.setTag(Integer.toString(-1));
		        holder.phoneButton.setTag(Integer.toString(-1));
            }
            else {
            	holder.headerRow.setVisibility(View.GONE);
            	holder.dataRow.setVisibility(View.VISIBLE);
            	holder.UserName.setText(item.userName);
            	// Clears any horizontal offset left on recycled content, such as the shift made by
            	// showDeleteButton.
            	holder.rowContent.scrollTo(0, 0);
            	holder.msgButton.setTag(Integer.toString(position));
            	holder.phoneButton.setTag(Integer.toString(position));
            	
            	// The badge appears only for a positive count, e.g. 3 shows "3"; zero hides it.
            	if (item.unreadCount > 0) {
            		holder.unreadCount.setText(Long.toString(item.unreadCount));
            		holder.unreadCount.setVisibility(View.VISIBLE);
            	}
            	else {
            		holder.unreadCount.setVisibility(View.GONE);
            	}
            }
		}
		return v;
	}

    private class ViewHolder {
		public LinearLayout headerRow;
		public RelativeLayout dataRow;
		public TextView JobName;
		public TextView AvailCount;
		public TextView UserName;
		public LinearLayout rowContent;
		public LinearLayout deleteBtn;
		public ImageView msgButton;
		public ImageView phoneButton;
		public TextView unreadCount;
    }

	/**
	 * Scrolls the given view left by the delete button's width to reveal it; the view's
	 * grandparent must be the row root whose tag is the ViewHolder.
	 */
	private void showDeleteButton(View v) {
        // show row delete
    	View root = (View)v.getParent().getParent();
		ViewHolder holder = (ViewHolder) root.getTag();
    	v.scrollTo(-holder.deleteBtn.getWidth(), 0);
	}
	
	/**
	 * Returns the content to its resting position, undoing showDeleteButton.
	 */
	private void hideDeleteButton(View v) {
       	v.scrollTo(0, 0);
	}
	
}
