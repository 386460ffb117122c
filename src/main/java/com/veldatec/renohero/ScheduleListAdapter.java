/*
 * Binds a list of calendar records to rows that show each record's time and destination. Recycled
 * row views are reused through a holder stored in the tag, so each row's two text views are looked
 * up only once.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ScheduleListAdapter extends ArrayAdapter<CalendarRecord> {
	
    private int resourceID;
    private List<CalendarRecord> mOriginalData = null;
    private Context mContext = null;
    private LayoutInflater mInflater = null;

    public ScheduleListAdapter(Context context, int textViewResourceId, List<CalendarRecord> tlist) {
        super(context, textViewResourceId, tlist);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        resourceID = textViewResourceId;
        mOriginalData = tlist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The record is read by position straight from the list given to the constructor.
    	CalendarRecord tRec = mOriginalData.get(position);
        ViewHolder holder = null;
        // A new row is inflated from the resource passed to the constructor; a recycled row brings
        // its holder back from the tag.
        if (convertView == null) {
        	convertView = mInflater.inflate(resourceID, null);
            holder = new ViewHolder();
            holder.timeLabel = (TextView)convertView.findViewById(R.id.time_label);
            holder.Destination = (TextView)convertView.findViewById(R.id.trip_dest);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
		holder.timeLabel.setText("");
		holder.Destination.setText("");

		holder.timeLabel.setText(tRec.schTime);
		holder.Destination.setText(tRec.Destination);
		return convertView;
    }

    private class ViewHolder {
    	TextView timeLabel;	
    	TextView Destination;
    }
}
