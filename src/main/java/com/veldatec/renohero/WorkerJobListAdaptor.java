/*
 * Adapter that turns a list of job JSON objects into list rows. It inflates the row layout only
 * when no recycled view is given and caches that layout's text views in a ViewHolder stored as the
 * view's tag. getView fills in the name, category, post time, a district-and-period line, the
 * price, a confirmation badge and an unread badge from the row's fields. All dates are passed
 * through CommonUtil.convertSQLDateToChineseDate.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class WorkerJobListAdaptor extends ArrayAdapter<JSONObject> {

    private Context mContext;
    private LayoutInflater mInflater;
    private int resourceID;
    /**
     * The list given to the constructor; getView reads rows from here by position.
     */
    private List<JSONObject> mOriginalData;

    public WorkerJobListAdaptor(Context context, int textViewResourceId, List<JSONObject> tlist) {
        super(context, textViewResourceId, tlist);
        this.mContext = context;
        mInflater = LayoutInflater.from(this.mContext);
        resourceID = textViewResourceId;
        mOriginalData = tlist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = null;
        // Positions past the end of this list get no view, and the method returns null for them.
        if (position < mOriginalData.size()) {
            if (convertView == null) {
                // create and inflate the view layout
                convertView = mInflater.inflate(resourceID, null);
                if (convertView == null) {
                    Log.v("HERE","inflate fail");
                }
                // create the view holder
                holder = new ViewHolder();
                // using the view holder, cache the views reference
                holder.projectName = (TextView) convertView.findViewById(R.id.project_name);
                holder.JobType = (TextView) convertView.findViewById(R.id.job_name);
                holder.postTime = (TextView) convertView.findViewById(R.id.job_post_date);
                holder.projectPeriod = (TextView) convertView.findViewById(R.id.job_period);
                holder.salaryText = (TextView) convertView.findViewById(R.id.job_price);
                holder.statusMessage = (TextView) convertView.findViewById(R.id.status_text);
                holder.unreadCount = (TextView) convertView.findViewById(R.id.message_count);
                // set the tag in the view, using our view holder
                convertView.setTag(holder);
            } else {
                // recycled view, so we get the cached holder
                holder = (ViewHolder) convertView.getTag();
            }

            // using the view holder, modify the view
            JSONObject item = mOriginalData.get(position);
            String s;
            try {
                holder.projectName.setText(item.getString("project_name"));
                holder.JobType.setText(item.getString("job_cat_name"));
                holder.postTime.setText(CommonUtil.convertSQLDateToChineseDate(item.getString("create_time")));

                // The period line is the district, a space, then the start date; for example,
                // district D with start S and end E reads "D S 至 E".
                s = item.getString("district_name") + " " + CommonUtil.convertSQLDateToChineseDate(item.getString("start_date"));
                if (item.has("end_date")) {
                    // An all-zero SQL end date stands for no end date, so the line then shows only
                    // the start.
                    if (!item.getString("end_date").equals("0000-00-00 00:00:00")) {
                        s += " 至 " + CommonUtil.convertSQLDateToChineseDate(item.getString("end_date"));
                    }
                }
                holder.projectPeriod.setText(s);
                // The price is shown as its raw text behind a dollar sign, with no number
                // formatting.
                holder.salaryText.setText("$" + item.getString("price"));
                // confirm_status 1 gives a white-on-blue confirmed badge and any other value a
                // black-on-yellow pending one. Rows without the field show the sign-up prompt text
                // instead.
                if (item.has("confirm_status")) {
                    if (item.getInt("confirm_status") == 1) {
                        holder.statusMessage.setText("已確認");
                        holder.statusMessage.setTextColor(0xFFFFFFFF);
                        holder.statusMessage.setBackgroundResource(R.drawable.blue_round_box);
                    } else {
                        holder.statusMessage.setText("待確認");
                        holder.statusMessage.setTextColor(0xFF000000);
                        holder.statusMessage.setBackgroundResource(R.drawable.yellow_round_box);
                    }
                } else {
                    holder.statusMessage.setText("快D報名！");
                }
                // The unread badge shows only for a positive unread count and is hidden otherwise,
                // which also resets recycled views.
                if (item.has("unread")) {
                    if (item.getLong("unread") > 0) {
                        holder.unreadCount.setVisibility(View.VISIBLE);
                        holder.unreadCount.setText(Long.toString(item.getLong("unread")));
                    } else {
                        holder.unreadCount.setVisibility(View.GONE);
                    }
                } else {
                    holder.unreadCount.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A missing or mistyped field stops the filling at that point and only prints the
                // trace; the row view is still returned.
                e.printStackTrace();
            }
            view = convertView;
        }
        return view;
    }

    /**
     * Caches the row's text views so that a recycled view skips the findViewById lookups.
     */
    private class ViewHolder {
        public TextView statusMessage;
        public TextView projectName;
        public TextView JobType;
        public TextView postTime;
        public TextView projectPeriod;
        public TextView salaryText;
        public TextView unreadCount;
    }

}
