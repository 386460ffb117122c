/*
 * Binds each message of one conversation to a recycled row that holds a date header, an incoming
 * bubble, an outgoing bubble and a system line. getView compares the date part of msg_time with
 * the previous item to decide whether the header shows. It hides every optional part, applies the
 * font size from preferences, then fills either the system line for type 2 or one bubble. The
 * bubble side depends on whether from_id equals the stored user id. Other users' avatars come from
 * setContactList, and rows bound before an id is registered show the default profile icon. The
 * user's own avatar is loaded once from the cache in the constructor.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Row adapter for the message list of a single conversation; items are JSON objects with msg_time,
 * msg_type, msg_text, msg_photo, msg_id, from_id and to_id.
 */
public class ChatRoomAdapter extends ArrayAdapter<JSONObject> {

    private Context mContext;
    private LayoutInflater mInflater;
    private int resourceID;
    private List<JSONObject> mOriginalData = null;
    private emojiGetter eg = null;
    /**
     * Compared with each item's from_id to choose the outgoing or incoming side; it stays 0 if the
     * UserID preference cannot be parsed.
     */
    private long currUserID = 0;
    /**
     * Per-user avatar cache filled through setContactList and searched by findContactAvator.
     */
    private List<chatcontactavator> relatedContact = new ArrayList<chatcontactavator>();
    /**
     * Own avatar decoded from the cached "avator" file at 80 by 80; while null, outgoing rows show
     * icon_profile.
     */
    private Bitmap selfAvator = null;

    /**
     * Holds the views of every layout variant in the row; getView hides them all and then shows
     * only the part that one message needs.
     */
    private class ViewHolder{
        RelativeLayout timeHeader;
        TextView timeLabel;

        LinearLayout incomingMsgBox;
        RoundImageView incomingAvator;
        TextView incomingMsgText;
        ImageView incomingPhoto;
        TextView incomingMsgTime;
        ProgressBar incomingBusy;
        TextView incomingPlayMsg;
        ImageView incomingPlayIcon;

        LinearLayout outgoingMsgBox;
        RoundImageView outgoingAvator;
        TextView outgoingMsgText;
        ImageView outgoingPhoto;
        TextView outgoingMsgTime;
        ProgressBar outgoingBusy;
        TextView outgoingPlayMsg;
        ImageView outgoingPlayIcon;

        TextView systemMsgText;
    }

    public ChatRoomAdapter(Context context, int textViewResourceId, List<JSONObject> tlist) {
        super(context, textViewResourceId, tlist);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        resourceID = textViewResourceId;
        mOriginalData = tlist;

        eg = new emojiGetter(context);

        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // If parsing UserID throws, the avatar load is skipped too, leaving currUserID at 0 and
        // selfAvator null; the exception is swallowed.
        try {
            currUserID = Long.parseLong(sp.getString("UserID", "0"));
            if (cacheTools.fileExist(mContext, "avator")) {
                selfAvator = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(mContext, "avator"),80, 80);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Registers an avatar unless the id is already present, so the first bitmap for an id wins and
     * later calls for it change nothing. A null bitmap is stored too, and its rows then show
     * icon_profile.
     */
    public void setContactList(long id, Bitmap avator) {
        for (int i = 0; i < relatedContact.size(); i++)
            if (relatedContact.get(i).userID == id)
                return;
        chatcontactavator c = new chatcontactavator();
        c.userID = id;
        c.avator = avator;
        relatedContact.add(c);
    }

    /**
     * Linear scan over the registered avatars; returns null for an unregistered id.
     */
    private Bitmap findContactAvator(long id) {
        for (int i = 0; i < relatedContact.size(); i++)
            if (relatedContact.get(i).userID == id)
                return relatedContact.get(i).avator;
        return null;
    }

    /**
     * Reads chat_font_size, default 2, and tells eg the same level so emoji scale with the text.
     * The size is (6 + 1.1 × (fz − 2)) × density; at density 2, level 2 gives 12 and level 4 gives
     * (6 + 2.2) × 2 = 16.4.
     */
    private float getFontSize() {
        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        int fz = sp.getInt("chat_font_size", 2);
        eg.setFontSize(fz);

        return (6+1.1f*(fz-2))*mContext.getResources().getDisplayMetrics().density;
    }

    /**
     * Pairs a user id with its avatar bitmap for the cache above.
     */
    private class chatcontactavator
    {
        long    userID;         // user id
        Bitmap  avator;         // loaded avator bitmap data
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A position past the end skips binding and returns convertView as received.
        if (position < mOriginalData.size()) {
            JSONObject item = mOriginalData.get(position);
            Boolean bShowHeader = false;
            // The first row always shows the date header. Later rows show it only when the first
            // 10 characters of msg_time, the yyyy-MM-dd part, differ from the previous row's. A
            // missing or short msg_time throws, and the header then stays hidden.
            if (position == 0)
                bShowHeader = true;
            else {
                JSONObject prev = mOriginalData.get(position-1);
                String time, prevTime;
                try {
                    time = item.getString("msg_time");
                    prevTime = prev.getString("msg_time");
                    if (!(time.substring(0,10).equals(prevTime.substring(0, 10))))
                        bShowHeader = true;
                } catch (Exception e) {
                }
            }

            if(convertView == null){
                convertView = mInflater.inflate(resourceID, null);
                holder = new ViewHolder();
                holder.timeHeader = (RelativeLayout) convertView.findViewById(R.id.chat_time_header);
                holder.timeLabel = (TextView) convertView.findViewById(R.id.chat_time_text);

                holder.incomingMsgBox = (LinearLayout) convertView.findViewById(R.id.chat_incoming_box);
                holder.incomingMsgText = (TextView) convertView.findViewById(R.id.chat_incoming_message);
                holder.incomingPhoto = (ImageView) convertView.findViewById(R.id.chat_incoming_photo);

                holder.outgoingMsgBox = (LinearLayout) convertView.findViewById(R.id.chat_outgoing_box);
                holder.outgoingMsgText = (TextView) convertView.findViewById(R.id.chat_outgoing_message);
                holder.outgoingPhoto = (ImageView) convertView.findViewById(R.id.chat_outgoing_photo);

                holder.systemMsgText = (TextView) convertView.findViewById(R.id.chat_system_msg);
                holder.incomingMsgTime = (TextView) convertView.findViewById(R.id.chat_incoming_time);
                holder.outgoingMsgTime = (TextView) convertView.findViewById(R.id.chat_outgoing_time);

                holder.incomingBusy = (ProgressBar) convertView.findViewById(R.id.chat_incoming_busy);
                holder.outgoingBusy = (ProgressBar) convertView.findViewById(R.id.chat_outgoing_busy);

                holder.incomingPlayMsg = (TextView) convertView.findViewById(R.id.audio_incoming_text);
                holder.outgoingPlayMsg = (TextView) convertView.findViewById(R.id.audio_outgoing_text);

                holder.incomingPlayIcon = (ImageView) convertView.findViewById(R.id.chat_incoming_play_icon);
                holder.outgoingPlayIcon = (ImageView) convertView.findViewById(R.id.chat_outgoing_play_icon);

                holder.incomingAvator = (RoundImageView) convertView.findViewById(R.id.incoming_avator);
                holder.outgoingAvator = (RoundImageView) convertView.findViewById(R.id.outgoing_avator);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            // default setting
            holder.timeHeader.setVisibility(View.GONE);
            // Every optional part is reset because a recycled row may still show the previous
            // message's layout.
            holder.incomingMsgBox.setVisibility(View.GONE);
            holder.outgoingMsgBox.setVisibility(View.GONE);
            holder.systemMsgText.setVisibility(View.GONE);
            holder.incomingPlayMsg.setVisibility(View.GONE);
            holder.outgoingPlayMsg.setVisibility(View.GONE);
            holder.incomingPlayIcon.setVisibility(View.GONE);
            holder.outgoingPlayIcon.setVisibility(View.GONE);

            // Font size is re-read for every row, so a changed preference applies to the next rows
            // bound without recreating the adapter.
            float fsize = getFontSize();
            holder.systemMsgText.setTextSize(fsize);
            holder.incomingMsgText.setTextSize(fsize);
            holder.outgoingMsgText.setTextSize(fsize);

            try {
                // msg_time must match "yyyy-MM-dd HH:mm:ss". A parse failure jumps to the catch
                // below and leaves the row in its reset state.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date msgdate = sdf.parse(item.getString("msg_time"));

                if (bShowHeader) {
                    holder.timeLabel.setText(CommonUtil.shortenTime(item.getString("msg_time")));
                    holder.timeHeader.setVisibility(View.VISIBLE);
                }
                else
                    holder.timeHeader.setVisibility(View.GONE);

                // msg_type is parsed as hexadecimal, so "0a" is 10. Type 2 is a system line,
                // values below 128 are bubbles, and 128 or more shows nothing beyond the reset
                // state.
                int msg_type = Integer.parseInt(item.getString("msg_type"),16);


                // The system line is the hex-decoded msg_text, prefixed with the name of the
                // contact given by to_id and a space when to_id is nonzero.
                if (msg_type == 2) {
                    String buff = item.getString("msg_text");
                    String target = "";
                    if (item.getLong("to_id") != 0) {
                        long id = item.getLong("to_id");
                        try {
                            // If the contact lookup fails, the name is dropped and the text is
                            // shown alone.
                            target = CommonUtil.getContactInfo(mContext, id).getString("name") + " ";
                        } catch (Exception e) {
                            target = "";
                        }
                    }
                    target += CommonUtil.stringFromHex(buff);
                    holder.systemMsgText.setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(target), eg, null));
                    holder.systemMsgText.setVisibility(View.VISIBLE);
                }
                else if (msg_type < 128) {
                    TextView mText = null;
                    TextView mPlay = null;
                    TextView mTime = null;
                    ImageView mImg = null;
                    ImageView mIcon = null;
                    ProgressBar currBusy = null;

                    // A sender other than the current user goes on the incoming side with the
                    // registered avatar; the user's own messages go outgoing with selfAvator.
                    if (item.getLong("from_id") != currUserID) {
                        holder.incomingMsgBox.setVisibility(View.VISIBLE);
                        Bitmap b = findContactAvator(item.getLong("from_id"));

                        if (b != null)
                            holder.incomingAvator.setImageBitmap(b);
                        else
                            holder.incomingAvator.setImageResource(R.drawable.icon_profile);

                        // These aliases let the switch below fill whichever side was chosen with
                        // the same code.
                        mText = holder.incomingMsgText;
                        mPlay = holder.incomingPlayMsg;
                        mTime = holder.incomingMsgTime;
                        mImg = holder.incomingPhoto;
                        mIcon = holder.incomingPlayIcon;
                        currBusy = holder.incomingBusy;
                    }
                    else {
                        holder.outgoingMsgBox.setVisibility(View.VISIBLE);

                        if (selfAvator != null)
                            holder.outgoingAvator.setImageBitmap(selfAvator);
                        else
                            holder.outgoingAvator.setImageResource(R.drawable.icon_profile);

                        mText = holder.outgoingMsgText;
                        mPlay = holder.outgoingPlayMsg;
                        mTime = holder.outgoingMsgTime;
                        mImg = holder.outgoingPhoto;
                        mIcon = holder.outgoingPlayIcon;
                        currBusy = holder.outgoingBusy;
                    }

                    // Photos and video thumbnails are scaled by half the screen density; at
                    // density 3 a 200 by 100 image becomes 300 by 150.
                    float bfactor = mContext.getResources().getDisplayMetrics().density/2;
                    mIcon.setVisibility(View.GONE);

                    // The default branch covers type 0 and every other unlisted type below 128,
                    // rendering msg_text as hex-encoded emoji text.
                    switch (msg_type) {
                        default:
                            mText.setVisibility(View.VISIBLE);
                            mImg.setVisibility(View.GONE);
                            mText.setText(Html.fromHtml(
                                            CommonUtil.fromEmojiTextToEmojiIcon(
                                                    CommonUtil.stringFromHex(item.getString("msg_text"))), eg, null)
                            );
                            break;

                        case 1:
                            mText.setVisibility(View.GONE);
                            mImg.setVisibility(View.VISIBLE);
                            // msg_photo holds the hex of encoded image bytes; they are decoded
                            // into a bitmap and scaled by bfactor.
                            byte[] b = CommonUtil.dataFromHex(item.getString("msg_photo"));
                            Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                            bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*bfactor), (int)(bm.getHeight()*bfactor), false);
                            mImg.setImageBitmap(bm);
                            break;

                        case 3:
                            mText.setVisibility(View.GONE);
                            mPlay.setVisibility(View.VISIBLE);
                            mImg.setVisibility(View.VISIBLE);
                            // The play icon shows when the audio file for this msg_id already
                            // exists locally, otherwise the download icon; either is halved in
                            // size.
                            if (CommonUtil.newAudioFile(item.getLong("msg_id")).exists())
                                bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.inline_audio_play_normal);
                            else
                                bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.inline_audio_download_normal);
                            bm = Bitmap.createScaledBitmap(bm, bm.getWidth()/2, bm.getHeight()/2, false);
                            mImg.setImageBitmap(bm);

                            // The duration uses the same two encodings as the chat list:
                            // hex-encoded decimal first, then plain decimal, else 0.
                            String mm = CommonUtil.stringFromHex(item.getString("msg_photo"));
                            long tm = 0;
                            boolean bValid = false;

                            try {
                                tm = Long.parseLong(mm);
                                bValid = true;
                            }
                            catch (Exception e) {}

                            if (!bValid) {
                                try {
                                    tm = Long.parseLong(item.getString("msg_photo"));
                                }
                                catch (Exception e) {}
                            }
                            int sec = (int)(tm%60);
                            // Minutes wrap at 60, so 3725 seconds shows "02:05" and the hours are
                            // dropped.
                            int min = (int)(tm/60%60);
                            mPlay.setText(String.format("%02d:%02d", min, sec));

                            break;

                        case 4:
                            mText.setVisibility(View.GONE);
                            mPlay.setVisibility(View.VISIBLE);
                            mImg.setVisibility(View.VISIBLE);
                            // A video shows its thumbnail with the play or download icon overlaid,
                            // chosen by whether the local video file for msg_id exists.
                            mIcon.setVisibility(View.VISIBLE);

                            if (CommonUtil.newVideoFile(item.getLong("msg_id")).exists())
                                mIcon.setImageResource(R.drawable.inline_audio_play_normal);
                            else
                                mIcon.setImageResource(R.drawable.inline_audio_download_normal);

                            String buf = item.getString("msg_photo");
                            // The first 8 characters of msg_photo are decimal seconds and the rest
                            // is the hex thumbnail. tm, sec, min, b and bm are the variables
                            // already declared in earlier cases of this switch.
                            tm = Long.parseLong(buf.substring(0, 8));
                            sec = (int)(tm%60);
                            min = (int)(tm/60%60);
                            mPlay.setText(String.format("%02d:%02d", min, sec));

                            b = CommonUtil.dataFromHex(buf.substring(8));
                            bm = BitmapFactory.decodeByteArray(b, 0, b.length);
                            bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*bfactor), (int)(bm.getHeight()*bfactor), false);
                            mImg.setImageBitmap(bm);
                            break;
                    }
                    // A msg_id of 0 shows the busy spinner on this bubble; any other id hides it.
                    if (item.getLong("msg_id") == 0)
                        currBusy.setVisibility(View.VISIBLE);
                    else
                        currBusy.setVisibility(View.GONE);

                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
                    // The bubble shows only the time of day, since the date appears in the header.
                    mTime.setText(sdf1.format(msgdate));
                }
            } catch (Exception e) {
                // Errors are logged, and the row keeps whatever was set before the failure.
                Log.v("HERE", "exception="+e.toString());
            }
        }
        return convertView;
    }
}
