/*
 * Binds ContactList items into ListView rows, reusing row views through a ViewHolder kept in each
 * view's tag. Three flags, set before display, change what a row shows. Tick-list mode hides the
 * add and map icons and marks selected items. The chat flag toggles the chat button. The distance
 * flag measures from the user's saved coordinates to each contact. Status text goes through
 * CommonUtil.convertMoodIconsHTML and Html.fromHtml, with moodGetter supplying images for any img
 * tags, and pending items show an approval panel in place of the add and map icons.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ContactListAdapter extends ArrayAdapter<ContactList> {
    /**
     * Caches child lookups so findViewById runs only when a row view is first inflated.
     */
    private class ViewHolder {
        public TextView contactName;
        public TextView contactDesc;
        public RoundImageView contactAvator;
        public ImageView maplocatedIcon;
        public ImageView addIcon;
        public TextView distanceLabel;
        public TextView contactJobDesc;
        public TextView contactBrief;
        public TextView chatButton;
        public ImageView tickIcon;
        public View approval_panel;
    }

    private Context mContext;
    private int resourceID;
    private List<ContactList> data;
    private LayoutInflater mInflater;
    private SharedPreferences pref;
    private boolean bTickList = false;
    private boolean bChatButtonOn = false;
    private boolean bShowDistance = false;

    private moodGetter moodIconGetter = null;
    public ContactListAdapter( Context context, int textViewResourceId,
                              List<ContactList> tlist) {
        super(context, textViewResourceId, tlist);
        mContext = context;
        resourceID = textViewResourceId;
        data = tlist;
        mInflater = LayoutInflater.from(mContext);
        // The same package-named preferences file that ContactRestore and DeleteAccountActivity
        // use. Every getView with distance on reads userLatitude and userLongitude from it as
        // strings.
        pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        moodIconGetter = new moodGetter( mContext);
    }

    /**
     * Call before rows exist: tick-list mode hides the add and map icons only while a row is
     * inflated, and the per-item branch below leaves them alone in that mode.
     */
    public void setAsTickList( boolean bflag)
    {
        bTickList = bflag;
    }

    public void setShowDistance( boolean bflag)
    {
        bShowDistance = bflag;
    }

    public void setChatButton( boolean bflag)
    {
        bChatButtonOn = bflag;
    }

    /**
     * For a position at or past the end of data, convertView is returned unchanged and may be
     * null. parent is cast to ListView, so the adapter must be attached to one.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < data.size()) {
            ContactList item = data.get(position);
            ViewHolder holder = null;

            ListView l = (ListView) parent;
            l.getFirstVisiblePosition();
            if (convertView == null) {
                convertView = mInflater.inflate(resourceID, null);

                holder = new ViewHolder();

                holder.contactName = (TextView) convertView
                        .findViewById(R.id.user_fullname);

                holder.contactDesc = (TextView) convertView
                        .findViewById(R.id.user_status);

                holder.contactJobDesc = (TextView) convertView
                        .findViewById(R.id.user_job_desc);

                holder.contactBrief = (TextView) convertView
                        .findViewById(R.id.user_brief);

                holder.contactAvator = (RoundImageView) convertView
                        .findViewById(R.id.user_avator);

                holder.maplocatedIcon = (ImageView) convertView
                        .findViewById(R.id.map_located);

                holder.addIcon = (ImageView) convertView
                        .findViewById(R.id.add_button);
                if ( bTickList == true ) {
                    holder.addIcon.setVisibility(View.GONE);
                    holder.maplocatedIcon.setVisibility(View.GONE);
                }

                holder.distanceLabel = (TextView) convertView
                        .findViewById(R.id.user_distance);

                holder.chatButton = (TextView) convertView
                        .findViewById(R.id.chat_button);

                holder.tickIcon = (ImageView) convertView
                        .findViewById(R.id.tick_icon);
                // Hidden on creation; shown later only in tick-list mode for selected items.
                holder.tickIcon.setVisibility(View.GONE);

                holder.approval_panel = convertView.findViewById(R.id.approval_panel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if ( bChatButtonOn == true )
                holder.chatButton.setVisibility(View.VISIBLE);
            else
                holder.chatButton.setVisibility(View.GONE);

            // A contact at exactly 0,0 counts as unknown and keeps "N/A", and so does any
            // coordinate that fails to parse. Results above 1000 are divided by 1000 and shown
            // with two decimals and "Km"; smaller ones get one decimal and "M". For example,
            // 2345.6 gives "2.35Km" and 850 gives "850.0M". The width of 20 pads with spaces,
            // which trim removes.
            if ( bShowDistance == true ) {
                holder.distanceLabel.setVisibility(View.VISIBLE);
                String d = "N/A";
                String userLat = pref.getString("userLatitude", "");
                String userLong = pref.getString("userLongitude", "");
                if (userLat.length() > 0 && userLong.length() > 0) {
                    try {
                        double ulat = Double.parseDouble(userLat);
                        double uLong = Double.parseDouble(userLong);
                        if ((item.Latitude != 0) || (item.Longitude != 0)) {
                            double dist = CommonUtil.distanceBetween(ulat, uLong, item.Latitude, item.Longitude);
                            // Exactly 1000 takes the second branch and shows "1000.0M".
                            if (dist > 1000)
                                d = String.format("%20.2fKm", (dist / 1000.0));
                            else
                                d = String.format("%20.1fM", dist);
                            d = d.trim();
                        }
                    } catch (Exception e) {
                    }
                }
                holder.distanceLabel.setText(d);
            }
            else
            {
                holder.distanceLabel.setVisibility(View.GONE);
            }
            // One try covers all text and avatar binding. An exception partway through leaves the
            // remaining views showing the values of the row's previous item.
            try {
                holder.contactName.setText(item.displayName);
                // userInterests wins over userStatus. Contacts loaded by ContactDB.loadContacts
                // have only userStatus, so that is what they show.
                if (item.userInterests.length()>0)
                {
                    holder.contactDesc.setText(Html.fromHtml(CommonUtil.convertMoodIconsHTML(item.userInterests), moodIconGetter, null));
                }
                else if (item.userStatus.length() > 0 )
                {
                    holder.contactDesc.setText(Html.fromHtml(CommonUtil.convertMoodIconsHTML(item.userStatus), moodIconGetter, null));
                }
                else
                    holder.contactDesc.setText("");

                // Pending items hide the job line even when a profession is set.
                if ( item.bPending )
                    holder.contactJobDesc.setVisibility(View.GONE);
                else
                if (item.userProfession.length() > 0)
                {
                    holder.contactJobDesc.setVisibility(View.VISIBLE);
                    holder.contactJobDesc.setText(item.userProfession);
                }
                else
                    holder.contactJobDesc.setVisibility(View.GONE);

                if (item.userBrief.length() > 0)
                {
                    holder.contactBrief.setVisibility(View.VISIBLE);
                    holder.contactBrief.setText(item.userBrief);
                } else
                    holder.contactBrief.setVisibility(View.GONE);

                // The placeholder stays until the background load has set both the flag and the
                // bitmap. The row changes only when getView runs for it again.
                if ( (item.avatorName.length() > 0) && (item.bAvatorLoaded == true) && (item.avatorBitmap!=null))
                    holder.contactAvator.setImageBitmap(item.avatorBitmap);
                else
                {
                    holder.contactAvator.setImageResource(R.drawable.icon_profile);
                }
            }
            catch(Exception e)
            {
            }

            // In tick-list mode only the tick is updated; the approval panel, add icon and map
            // icon keep the state the view already had.
            if (bTickList == true )
            {
                if ( item.bSelected == true )
                    holder.tickIcon.setVisibility(View.VISIBLE);
                else
                    holder.tickIcon.setVisibility(View.GONE);
            }else
            if ( item.bPending )
            {
                holder.approval_panel.setVisibility(View.VISIBLE);
                holder.addIcon.setVisibility(View.GONE);
                holder.maplocatedIcon.setVisibility(View.GONE);
            } else {
                holder.approval_panel.setVisibility(View.GONE);
                // The add icon is offered only to people not yet in the contact list, and the map
                // marker appears only for items with bInFilter set.
                if (item.bInContactList)
                    holder.addIcon.setVisibility(View.GONE);
                else
                    holder.addIcon.setVisibility(View.VISIBLE);

                if (item.bInFilter)
                    holder.maplocatedIcon.setVisibility(View.VISIBLE);
                else
                    holder.maplocatedIcon.setVisibility(View.GONE);
            }
        }
        return (convertView);
    }
}
