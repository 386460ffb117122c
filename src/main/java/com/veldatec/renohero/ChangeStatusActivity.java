/*
 * Shows the user's current status and a list to pick a new one from, with emoji codes rendered as
 * images. The list holds the user's saved statuses from preferences, then an empty-status entry,
 * then ten sample strings. Tapping an entry that differs from the current status saves it locally
 * and starts a background UpdateUserStatus. The edit button opens StatusEditActivity, and on
 * return the current status is redrawn and the list reloaded if the saved count changed.
 * statusList is shared by loadStatusText, the adapter and the click listener.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChangeStatusActivity extends BaseActivity {
    /**
     * Passed as the image getter to Html.fromHtml wherever status text is shown, so emoji
     * references become images.
     */
    private emojiGetter eg;
    private SharedPreferences pref = null;
    /**
     * The adapter keeps this same list object, so loadStatusText refills it in place rather than
     * replacing it.
     */
    private List<String> statusList = new ArrayList<String>();
    private ArrayAdapter<String> adp = null;
    /**
     * Mirrors the MaxStoredStatus preference and sets how many StoredStatus_ slots are scanned.
     */
    private int maxStored = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        baseSetup();

        // setup tool bar (no nothing)
        setupHeaderToolBar(false,false,false);

        // emoji image getter
        eg = new emojiGetter(thisActivity);

        // preferences
        pref =getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);

        // display current status
        ((TextView)findViewById(R.id.user_status)).setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(pref.getString("UserStatus","")),eg,null));

        // load status text
        maxStored=pref.getInt("MaxStoredStatus",0);
        loadStatusText();

        // status list adapter
        adp=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,statusList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // set font color to black
                ((TextView)view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                ((TextView)view.findViewById(android.R.id.text1)).setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(getItem(position)), eg, null));
                return view;
            }
        };

        ListView lv = (ListView) findViewById(R.id.status_list);
        lv.setAdapter(adp);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                String s =statusList.get(pos);
                String cs=pref.getString("UserStatus","");

                // Only a status that differs from the saved one is stored and sent; tapping the
                // current status does nothing.
                if (!s.contentEquals(cs)) {
                    ((TextView)findViewById(R.id.user_status)).setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(s),eg,null));
                    SharedPreferences.Editor ed =pref.edit();
                    ed.putString("UserStatus",s);
                    ed.commit();
                    // update to server
                    new Thread(new UpdateUserStatus(thisActivity,pref.getString("UserID",""),pref.getString("loginSession",""),s)).start();
                }
            }
        });

        // button management
        findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(thisActivity, StatusEditActivity.class);
                // Request code 10 is the one baseOnActivityResult checks.
                startActivityForResult(i, 10);
            }
        });
    }

    /**
     * Rebuilds statusList from scratch. Example: maxStored 3 with slot 1 empty gives two saved
     * entries plus the empty entry and ten samples, thirteen rows in all.
     */
    private void loadStatusText() {
        statusList.clear();
        for (int i=0; i<maxStored; i++) {
            String s=pref.getString("StoredStatus_"+i,"");
            // Empty slots are skipped, so the rows stay contiguous.
            if (s.length()>0)
                statusList.add(s);
        }
        statusList.add(getString(R.string.empty_status));
        for (int i = 0; i <= 9; i++) {
            // Adding i to sample_status_00 assumes the ten sample strings have consecutive
            // resource ids.
            String s = getString(R.string.sample_status_00 + i);
            statusList.add(s);
        }
    }

    @Override
    public void baseOnActivityResult(int requestCode, int resultCode, Intent i) {
        // Other request codes are ignored.
        if (requestCode==10) {
            // back from editing status
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // refresh status
                    ((TextView)findViewById(R.id.user_status)).setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(pref.getString("UserStatus","")),eg,null));

                    // refresh saved list
                    if (maxStored!=pref.getInt("MaxStoredStatus",0)) {
                        maxStored=pref.getInt("MaxStoredStatus",0);
                        loadStatusText();
                        // The adapter is told the data changed so the rebuilt list is redrawn.
                        adp.notifyDataSetInvalidated();
                    }
                }
            });
        }
    }
}
