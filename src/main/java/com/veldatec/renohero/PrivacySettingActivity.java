/*
 * Shows six profile fields, each either public or private. Each is stored as a boolean in the
 * app's shared preferences and sent to the server. Tapping a field's button opens a popup with
 * item 1 "private" and item 2 "public", and currentPopup records which button opened it so
 * popupSelect knows which field to change. The choice is saved locally and shown at once, then
 * UpdateUserPrivacy posts it. If the post fails or the reply status is not success, the old
 * boolean is restored and setupValue redraws every label. Missing preference keys read as true,
 * which displays as public.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrivacySettingActivity extends BaseActivity {

	private SharedPreferences pref = null;
	/**
	 * Id of the button whose popup is open. buttonClick sets it just before showing the popup and
	 * popupSelect reads it.
	 */
	private int currentPopup = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		baseSetup();
		setupHeaderBackButton("Privacy setting"); 
		// This file also holds UserID and loginSession, which UpdateUserPrivacy sends with each
		// update.
		pref = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
		// Labels are filled from the stored values before the buttons are wired.
		setupValue();
		setupButtons();
	}
	
	private void setupButtons()
	{
		int ids[] = {R.id.gender_select,
				R.id.age_range_select,
				R.id.birthday_select,
				R.id.interests_select,
				R.id.company_name_select,
				R.id.job_title_select
		};
		// All six select buttons share buttonClick.
		assignOnClick(findViewById(android.R.id.content), ids,buttonClick);
	}
	
	
	private PopupMenu.OnMenuItemClickListener popupSelect = new PopupMenu.OnMenuItemClickListener()
	{

		@Override
		public boolean onMenuItemClick(MenuItem item) {
	    	String key = "",value="";
	    	String prefKey="";
	    	boolean prefValue = false;
	    	int textViewID =0 ;
	    	// Each case maps the button to a server key, a preference key and a label. Item id 1
	    	// ("private") gives "false" and false; any other id gives "true" and true.
	    	switch ( currentPopup )
	    	{
	    	case R.id.gender_select:
	    		key = "gender";
	    		value = item.getItemId() == 1 ? "false":"true";
	    		prefKey = "showGender";
	    		prefValue = item.getItemId() == 1 ? false:true;
	    		textViewID = R.id.gender_label;
	    		break;
	    	case R.id.age_range_select:
	    		key = "age_range";
	    		value = item.getItemId() == 1 ? "false":"true";
	    		prefKey = "showAgeRange";
	    		prefValue = item.getItemId() == 1 ? false:true;
	    		textViewID = R.id.age_range_label;
	    		break;
	    	case R.id.birthday_select:
	    		key = "birthday";
	    		value = item.getItemId() == 1 ? "false":"true";
	    		prefKey = "showBirthday";
	    		prefValue = item.getItemId() == 1 ? false:true;
	    		textViewID = R.id.birthday_label;
	    		break;
	    	case R.id.interests_select:
	    		key = "interests";
	    		value = item.getItemId() == 1 ? "false":"true";
	    		prefKey = "showInterests";
	    		prefValue = item.getItemId() == 1 ? false:true;
	    		textViewID = R.id.interests_label;
	    		break;
	    	case R.id.company_name_select:
	    		key = "company";
	    		value = item.getItemId() == 1 ? "false":"true";
	    		prefKey = "showCompany";
	    		prefValue = item.getItemId() == 1 ? false:true;
	    		textViewID = R.id.company_name_label;
	    		break;
	    	case R.id.job_title_select:
	    		key = "job_title";
	    		value = item.getItemId() == 1 ? "false":"true";
	    		prefKey = "showJobTitle";
	    		prefValue = item.getItemId() == 1 ? false:true;
	    		textViewID = R.id.job_title_label;
	    		break;
	    	}
			// kept to be put back if the server does not take the change
			boolean oldValue = pref.getBoolean(prefKey, true);
			// commit writes synchronously, so the new value is stored before the update thread
			// starts.
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean(prefKey,prefValue);
			ed.commit();
			TextView tv = (TextView)findViewById(textViewID);
			// The label shows the chosen item's title, which is the same "public" or "private"
			// text that setupValue writes.
			tv.setText(item.getTitle().toString());
			// For example, choosing "private" on gender sends gender:false and passes the earlier
			// value so it can be restored.
			new Thread(new UpdateUserPrivacy(key,value,prefKey,oldValue)).start();
			return false;
		}
	};

    /**
     * Sends one field change. The values are captured at construction, so later taps do not alter
     * what this thread sends or restores.
     */
    private class UpdateUserPrivacy implements  Runnable
    {
        private String fldKey = "";
        private String fldValue = "";
        private String prefKey = "";
        private boolean oldValue = true;

        public UpdateUserPrivacy(String k, String v, String pk, boolean old)
        {
            fldKey = k;
            fldValue = v;
            prefKey = pk;
            oldValue = old;
        }

        @Override
        public void run() {
            String URL = "https://app.example//user/update_privacy/";
            List<String> p = new ArrayList<String>();
            p.add("id="+pref.getString("UserID","") );
            p.add("session="+pref.getString("loginSession",""));
            // The change travels as "key:value", for example privacy=interests:true.
            p.add("privacy="+fldKey+":"+fldValue);
            try {
                String result = doPost(URL,p);
                Log.v("HERE", "updatePrivacy=" + fldKey + ":" + fldValue + ", " + result);
                // Only a JSON reply whose status equals "success" (ignoring case) ends here. An
                // empty or malformed reply throws and falls through to the rollback below.
                if (new JSONObject(result).getString("status").equalsIgnoreCase("success"))
                    return;
            } catch (Exception e) {
            }
            // the server keeps the old setting, so the screen shows it again
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only this field is reverted. setupValue then rereads all six values, so this
                    // label shows the old value again.
                    pref.edit().putBoolean(prefKey, oldValue).commit();
                    setupValue();
                    showNetworkError("Privacy setting");
                }
            });
        }

    }
    private View.OnClickListener buttonClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
	    	// Only the six select buttons open a popup; other ids are ignored.
	    	switch ( v.getId() )
	    	{
	    	case R.id.gender_select:
	    	case R.id.age_range_select:
	    	case R.id.birthday_select:
	    	case R.id.interests_select:
	    	case R.id.company_name_select:
	    	case R.id.job_title_select:
	    		// Popup built with the application context and anchored to the tapped button.
	    		PopupMenu p=new PopupMenu(getApplicationContext(),v);
	    		p.getMenu().add(0, 1, 1,"private");
	    		p.getMenu().add(0, 2, 2, "public" );
	    		p.setOnMenuItemClickListener(popupSelect);
	    		// Recorded before show, so a selection always refers to the button that opened
	    		// this popup.
	    		currentPopup = v.getId();
	    		p.show();
	    		break;
	    	}
			
		}
    	
    };
    
	/**
	 * Reads each of the six preferences, defaulting to true, and writes "public" or "private" to
	 * its label. Runs at start and after every rollback.
	 */
	private void setupValue()
	{
		boolean b = pref.getBoolean("showGender", true);
		TextView tv = (TextView)findViewById(R.id.gender_label);
		tv.setText(b? "public":"private");
		b = pref.getBoolean("showAgeRange", true);
		tv = (TextView)findViewById(R.id.age_range_label);
		tv.setText(b? "public":"private");
		b = pref.getBoolean("showBirthday", true);
		tv = (TextView)findViewById(R.id.birthday_label);
		tv.setText(b? "public":"private");
		b = pref.getBoolean("showInterests", true);
		tv = (TextView)findViewById(R.id.interests_label);
		tv.setText(b? "public":"private");
		b = pref.getBoolean("showCompany", true);
		tv = (TextView)findViewById(R.id.company_name_label);
		tv.setText(b? "public":"private");
		b = pref.getBoolean("showJobTitle", true);
		tv = (TextView)findViewById(R.id.job_title_label);
		tv.setText(b? "public":"private");
	}
}
