/*
 * Binds each conversation-summary JSON object to a recycled row that shows a name, an avatar, a
 * preview of the last message, its time and an unread badge. getView takes the item from the
 * backing list and decides whether it is a group or a one-to-one chat. It resolves the title and
 * avatar through the group list or contact list handed in earlier by insertGroupList or
 * insertContactList. It then builds the preview string according to msg_type and renders it
 * through Html.fromHtml with the emoji image getter. Errors while reading the item are caught and
 * logged; the outer handler blanks the row.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Row adapter for the chat list; each item is a JSON object read through keys such as msg_text,
 * msg_type, group_id, from_id, to_id, unread, msg_photo and msg_time.
 */
public class ChatListAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;
    private LayoutInflater mInflater;
    private int resourceID;

    /**
     * Both lists stay null until insertContactList and insertGroupList are called, and the lookup
     * helpers return null while they are null.
     */
    private List<ContactList> contactLists = null;
    private List<GroupList> grouplists = null;

    /**
     * Passed as the image getter to every Html.fromHtml call, so it resolves the img sources in
     * preview strings, both emoji and the photo, mic and video tags.
     */
    private emojiGetter    eg = null;
    /**
     * Same list object that is given to the superclass; getView reads rows from it by position.
     */
    private List<JSONObject> mOriginalData = null;

    public ChatListAdapter(Context context, int textViewResourceId, List<JSONObject> tlist){
        super(context, textViewResourceId, tlist);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        resourceID = textViewResourceId;
        mOriginalData = tlist;

        eg = new emojiGetter(context);
    }

    public void insertContactList(List<ContactList> c) {
        contactLists = c;
    }

    public void insertGroupList(List<GroupList> g) {
        grouplists = g;
    }

    /**
     * Linear scan that compares each userID string, ignoring case, with the decimal form of id, so
     * id 42 matches "42". Returns the first match, or null when the list is unset or nothing
     * matches.
     */
    private ContactList findContactList(long id) {
        if (contactLists != null) {
            ContactList ret = null;
            for (int i = 0; i < contactLists.size(); i++) {
                ret = contactLists.get(i);
                if (ret.userID.equalsIgnoreCase(""+id))
                    return ret;
            }
            return null;
        }
        return null;
    }

    /**
     * Unlike the contact lookup, groupID is compared numerically. Each candidate is logged during
     * the scan.
     */
    private GroupList findGroupList(long id) {
        if (grouplists != null) {
            GroupList ret = null;
            for (int i = 0; i < grouplists.size(); i++) {
                ret = grouplists.get(i);
                Log.v("Group", "id="+id+" >> title="+ret.groupTitle+", "+ret.groupID);
                if (ret.groupID == id)
                    return ret;
            }
            return null;
        }
        else Log.v("HERE", "grouplist is null");
        return null;
    }

    /**
     * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder{
        RoundImageView avatorImg;
        TextView name;
        TextView desc;
        TextView time;
        TextView status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A position past the end of the list skips all binding, and convertView is returned as
        // received.
        if (position < mOriginalData.size()) {
            JSONObject item = mOriginalData.get(position);

            if(convertView == null){
                convertView = mInflater.inflate(resourceID, null);
                if (convertView == null)
                    Log.v("HERE", "inflate fail");
                // The holder is created only for a freshly inflated row; recycled rows fetch it
                // from the tag below.
                holder = new ViewHolder();
                holder.avatorImg = (RoundImageView) convertView.findViewById(R.id.msg_avator);
                holder.name = (TextView) convertView.findViewById(R.id.msg_user_name);
                holder.desc = (TextView) convertView.findViewById(R.id.msg_user_desc);
                holder.time = (TextView) convertView.findViewById(R.id.msg_time);
                holder.status = (TextView) convertView.findViewById(R.id.msg_status);
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // msg_text is hex-encoded text; this decoded form is the preview for type 0 and
                // the fallback for type 2.
                String msg = CommonUtil.stringFromHex(item.getString("msg_text"));
                GroupList groupinfo = null;

                try {
                    SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
                    // The current user's id is stored as a string preference and falls back to "0"
                    // when absent. It decides which party of a one-to-one chat is the peer.
                    long user_id = Long.parseLong(sp.getString("UserID", "0"));
                    // The badge shows only for a positive unread count; otherwise it is set to
                    // GONE so a recycled row does not keep an old count.
                    if (item.getLong("unread") > 0) {
                        holder.status.setText(Long.toString(item.getLong("unread")));
                        holder.status.setVisibility(View.VISIBLE);
                    } else
                        holder.status.setVisibility(View.GONE);

                    // Cleared first so a recycled row never keeps a previous title when the lookup
                    // below finds nothing.
                    holder.name.setText("");
                    // A nonzero group_id marks a group conversation, and zero means a one-to-one
                    // chat.
                    if (item.getLong("group_id") != 0) {
                        // it is group
                        groupinfo = findGroupList(item.getLong("group_id"));
                        Log.v("HERE", "group list count="+grouplists.size());
                        if (groupinfo != null) {
                            // display group name & group avator here
                            holder.name.setText(groupinfo.groupTitle);
                            // The group avatar bitmap is used only when an avatar name exists, it
                            // is flagged as loaded and the bitmap is non-null; every other path
                            // shows new_group.
                            if (groupinfo.avatorName.length() > 0) {
                                if (groupinfo.bAvatorLoaded && (groupinfo.avatorBitmap != null))
                                    holder.avatorImg.setImageBitmap(groupinfo.avatorBitmap);
                                else
                                    holder.avatorImg.setImageResource(R.drawable.new_group);
                            } else
                                holder.avatorImg.setImageResource(R.drawable.new_group);
                        } else
                            holder.avatorImg.setImageResource(R.drawable.new_group);
                    } else {
                        ContactList c = null;
                        // If the current user sent the last message, the peer is the recipient,
                        // otherwise the sender. For example, with user 7, from_id 7 and to_id 9
                        // the row shows contact 9.
                        if (user_id == item.getLong("from_id"))
                            c = findContactList(item.getLong("to_id"));
                        else
                            c = findContactList(item.getLong("from_id"));
                        // With no matching contact, the name stays empty and icon_delete_profile
                        // is shown.
                        if (c != null) {
                            holder.name.setText(c.displayName);
                            if (c.avatorName.length()>0) {
                                Log.v("HERE", "avator "+c.avatorName+"/"+(c.bAvatorLoaded? "loaded":"not"));
                                if (c.bAvatorLoaded && (c.avatorBitmap != null))
                                    holder.avatorImg.setImageBitmap(c.avatorBitmap);
                                else
                                    holder.avatorImg.setImageResource(R.drawable.icon_profile);
                            }
                            else
                                holder.avatorImg.setImageResource(R.drawable.icon_profile);
                        }
                        else
                            holder.avatorImg.setImageResource(R.drawable.icon_delete_profile);
                    }
                }
                catch (Exception e) {
                    // Missing keys or an unparsable UserID end up here. The preview below is still
                    // built, and groupinfo is non-null only if the group lookup completed.
                    Log.v("HERE", "here="+e.toString());
                }

                // msg_type picks the preview: 0 text, 1 photo, 2 text with an optional sender
                // prefix, 3 voice, 4 video. Other values leave the description as it was.
                switch (item.getInt("msg_type")) {
                    case 0:   // text
                        String displaytext = msg;
                        // In a group, the sender's name is looked up in memberNames under the
                        // decimal from_id and prefixed as "name: ". A missing name leaves the text
                        // unprefixed.
                        if (groupinfo != null) {
                            String say_name = "";
                            try {
                                say_name = groupinfo.memberNames.getString(""+item.getLong("from_id"));
                            }
                            catch (Exception e) {
                                say_name = "";
                            }
                            if (say_name.length() > 0)
                                displaytext = say_name+": "+msg;
                        }
                        // Emoji codes are turned into img tags first, so that Html.fromHtml can
                        // draw them through eg.
                        holder.desc.setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(displaytext), eg, null));
                        break;

                    case 1:
                        // The 'photo' source is resolved by eg into an inline icon, followed by
                        // the word Photo.
                        String displayphoto = "<img src='photo'> Photo";
                        if (groupinfo != null) {
                            String say_name = "";
                            try {
                                say_name = groupinfo.memberNames.getString(""+item.getLong("from_id"));
                            }
                            catch (Exception e) {
                                say_name = "";
                            }
                            if (say_name.length() > 0)
                                displayphoto = say_name+": "+displayphoto;
                        }
                        holder.desc.setText(Html.fromHtml(displayphoto, eg, null));
                        break;

                    case 2:
                        String value = item.getString("msg_text");
                        // When raw msg_text starts with "00", its first 8 hex digits are a sender
                        // id and the rest is the hex message. For example, "0000002A" followed by
                        // text gives sender 42. Otherwise msg keeps the full decode made earlier.
                        if (value.substring(0, 2).equalsIgnoreCase("00")) {
                            Long from = Long.parseLong(value.substring(0, 8), 16);
                            msg = CommonUtil.stringFromHex(value.substring(8));

                            // In a group, the sender name comes from memberNames. Otherwise the
                            // contact list supplies displayName, and the text stays unprefixed
                            // when no contact matches.
                            if (groupinfo != null) {
                                // from should display in msg
                                String say_name = "";
                                try {
                                    say_name = groupinfo.memberNames.getString("" + from);
                                } catch (Exception e) {
                                    say_name = "";
                                }
                                if (say_name.length() > 0)
                                    msg = say_name + ": " + msg;
                            }
                            else {
                                ContactList co = findContactList(from);
                                if (co != null)
                                    msg = co.displayName+": "+msg;
                            }
                        }

                        holder.desc.setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(msg), eg, null));
                        break;

                    case 3:  // voice
                        Log.v("HERE", item.getString("msg_photo"));
                        // The voice duration in seconds is stored either as hex-encoded decimal
                        // text or as plain decimal. The hex form is tried first, then the raw
                        // value, and if both fail ts stays 0 and the preview shows 00:00.
                        String mm = CommonUtil.stringFromHex(item.getString("msg_photo"));
                        long ts = 0;
                        boolean bValid = false;

                        try {
                            ts = Long.parseLong(mm);
                            bValid = true;
                        }
                        catch (Exception e) {}

                        if (!bValid) {
                            try {
                                ts = Long.parseLong(item.getString("msg_photo"));
                            }
                            catch (Exception e) {}
                        }

                        // For example, ts 125 gives min 2 and sec 5, so "02:05". Minutes are not
                        // wrapped at 60 here, so 3725 shows as "62:05".
                        int sec = (int)(ts%60);
                        int min = (int)(ts/60);
                        String displayvoice = "<img src='mic'> "+String.format("%02d:%02d", min, sec);
                        if (groupinfo != null) {
                            String say_name = "";
                            try {
                                say_name = groupinfo.memberNames.getString(""+item.getLong("from_id"));
                            }
                            catch (Exception e) {
                                say_name = "";
                            }
                            if (say_name.length() > 0)
                                displayvoice = say_name+": "+displayvoice;
                        }
                        holder.desc.setText(Html.fromHtml(displayvoice, eg, null));
                        break;

                    case 4:  // video
                        String tt = item.getString("msg_photo");
                        // The first 8 characters of msg_photo are decimal seconds, so "00000075"
                        // gives 75 and "01:15". A shorter or non-numeric value throws to the outer
                        // handler.
                        Long timelen = Long.parseLong(tt.substring(0, 8));
                        int sec1 = (int)(timelen%60);
                        int min1 = (int)(timelen/60);
                        String displayvideo = "<img src='video'> "+String.format("%02d:%02d", min1, sec1);
                        if (groupinfo != null) {
                            String say_name = "";
                            try {
                                say_name = groupinfo.memberNames.getString(""+item.getLong("from_id"));
                            }
                            catch (Exception e) {
                                say_name = "";
                            }
                            if (say_name.length() > 0)
                                displayvideo = say_name+": "+displayvideo;
                        }

                        holder.desc.setText(Html.fromHtml(displayvideo, eg, null));
                        break;

                }

                // Reached only when nothing above threw; shortenTime formats the raw msg_time
                // string.
                holder.time.setText(CommonUtil.shortenTime(item.getString("msg_time")));
            } catch (Exception e) {
                // Any failure in reading or decoding blanks every field and hides the badge, so
                // content from a recycled row is not left showing.
                Log.v("HERE", "e="+e.toString());
                holder.avatorImg.setImageResource(R.drawable.icon_profile);
                holder.name.setText("");
                holder.desc.setText("");
                holder.time.setText("");
                holder.status.setVisibility(View.GONE);

            }
        }
        return convertView;
    }
}
