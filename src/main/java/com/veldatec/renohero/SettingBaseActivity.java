/*
 * Base screen for a settings list. A subclass supplies the items, the title and click handling by
 * overriding getSettingItems, getThisTitle and settingItemClick, and this class shows the items in
 * a ListView and reads and writes their values in the app's private SharedPreferences. A tap acts
 * by item type: a checkbox flips a boolean, a popup list opens a single-choice dialog, and a
 * ringtone row starts the system picker. currentPopup names the row whose dialog or picker is
 * open, and its index is saved with the instance state.
 */
package com.veldatec.renohero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingBaseActivity extends BaseActivity {
	private SharedPreferences pref = null;
	/**
	 * Filled once in onCreate from getSettingItems; row positions index straight into it.
	 */
	private List<SettingItem> data = new ArrayList<SettingItem>();
	private SettingItemAdapter adp = null;
	/**
	 * Set when a popup or ringtone row is tapped, then read by the dialog listener and by the
	 * picker result.
	 */
	private SettingItem currentPopup = null;
	
	/**
	 * Checked in onCreate to remove the list divider.
	 */
	private boolean bHideDivider = false;

	/**
	 * Returns null here, which onCreate treats as an empty list; subclasses override it to supply
	 * the rows.
	 */
	public List<SettingItem> getSettingItems () {
		return null;
	}

	@Override
	public void baseOnActivityResult(int requestCode, int resultCode, Intent data) {
	    // pickRingtone passes this same request code, so picker results land here; all other codes
	    // go to the superclass.
	    if (requestCode == 1381584455) {
	        // Cancelling leaves the stored value unchanged.
	        if (resultCode == RESULT_OK) {  // Ok
        		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        	SharedPreferences.Editor ed = pref.edit();
	        	// When no URI comes back, an empty string is stored rather than the key being
	        	// removed.
	        	if (uri == null) {
	        		// currentPopup was set when the ringtone row was tapped (and kept across a
	        		// recreation of the screen), so it still names that row here.
	        		ed.putString(currentPopup.prefsKey, "");
	        	} else {
	        		ed.putString(currentPopup.prefsKey, uri.toString());
	        	}
	        	ed.commit();
	        	// Invalidating redraws the rows so the new value shows.
	        	adp.notifyDataSetInvalidated();
    		}
	    } else {
			super.baseOnActivityResult(requestCode, resultCode, data);
	    } 
	}
			
			
	/**
	 * Hook for ITEM_TYPE_CLICK rows; it does nothing unless a subclass overrides it.
	 */
	public void settingItemClick (int pos, String prefKey) {}
	
	/**
	 * ringtoneKey carries the stored URI string, not a preference key, and marks the current tone
	 * in the picker.
	 */
	public void pickRingtone (View view, String ringtoneKey) {
		Intent pickTone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		pickTone.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Notification Sound:");
		pickTone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
		pickTone.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		pickTone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		pickTone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneKey));			
		pickTone.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Uri.parse("content://settings/system/notification_sound"));
		startActivityForResult(pickTone, 1381584455);
	}	
	
	/**
	 * Header title, empty unless a subclass overrides it.
	 */
	public String getThisTitle () {
		return "";
	}
	
	public void hideListDivider () {
		bHideDivider = true;
    	((ListView)findViewById(R.id.setting_list)).setDivider(null);
    	((ListView)findViewById(R.id.setting_list)).setDividerHeight(0);

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		baseSetup();
		
        setupHeaderBackButton(getThisTitle());
		
		pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);			

		List<SettingItem> ary = getSettingItems();
		// The items are copied into data, which the adapter and the click handler both read by
		// position.
		if (ary != null)
			data.addAll(ary);
		// the row whose picker was open when the screen was recreated
		if (savedInstanceState != null && savedInstanceState.getInt("currentPopup", -1) >= 0)
			currentPopup = data.get(savedInstanceState.getInt("currentPopup", -1));

	    adp = new SettingItemAdapter(thisActivity, R.layout.row_settings, data); 
        
        ListView lv = (ListView)findViewById(R.id.setting_list);
        if (bHideDivider) {
        	lv.setDivider(null);
        	lv.setDividerHeight(0);
        }
	    lv.setAdapter(adp);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            	SettingItem item = data.get(pos);
            	String title = "";
            	// Group and edit-text rows do nothing on tap.
            	switch (item.type) {
            		case SettingItem.ITEM_TYPE_GROUP:
            			break;
            		case SettingItem.ITEM_TYPE_CLICK:
            			settingItemClick(pos, item.prefsKey);
            			break;
            		case SettingItem.ITEM_TYPE_CHECKBOX:
            			// The box shows the stored value, read per prefsType; its change listener
            			// writes the new value in the item's type.
            			boolean b = ((CheckBox)view.findViewById(R.id.item_checkbox)).isChecked();
            			SharedPreferences.Editor edtr = pref.edit();
            			edtr.putBoolean(item.prefsKey, !b);
            			edtr.commit();
        	        	((CheckBox)view.findViewById(R.id.item_checkbox)).setChecked(!b);
            			break;
            			
            		case SettingItem.ITEM_TYPE_POPUPLIST:
        	        	// Builds the dialog labels and finds the row whose value equals the stored
        	        	// value read as text. For example, a stored int 15 becomes "15" and checks
        	        	// the choice whose value is "15"; with no match, selected stays -1 and no
        	        	// row is checked.
        	        	String[] ary = new String[item.itemList.size()];
        	        	int selected = -1;
        	        	for (int i = 0; i < item.itemList.size(); i++) {
        	        		ary[i] = item.itemList.get(i).title;
        	        		if (item.itemList.get(i).value.equals(getValueAsString(item)))
        	        			selected = i;
        	        	}
        	        	currentPopup = item;
        	        	// The title is used as a format string with one space as its argument, so
        	        	// a title holding %s gets a space there.
        	        	if (item.titleResID == 0)
        	        		title = String.format(item.titleText, " ");
        	        	else
        	        		title = String.format(getString(item.titleResID), " ");
        	        	AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.AlertDialogCustom)).setTitle(title)
        	        	.setSingleChoiceItems(ary, selected, new DialogInterface.OnClickListener() {
        	                @Override
        	                public void onClick(DialogInterface dialog, int item) {
        	                	SharedPreferences.Editor ed = pref.edit();        	                	
        	                	// Here item is the chosen row index, shadowing the outer item; the
        	                	// value is written in the row's prefsType.
        	                	switch (currentPopup.prefsType) {
        	                		case SettingItem.PREF_TYPE_STRING:
        	                			ed.putString(currentPopup.prefsKey, currentPopup.itemList.get(item).value);
        	                			break;
        	                		// A value that doesn't parse as a number writes nothing for
        	                		// the key, but the commit and dismiss below still run.
        	                		case SettingItem.PREF_TYPE_INT:
        	                			try {
        	                				ed.putInt(currentPopup.prefsKey, Integer.parseInt(currentPopup.itemList.get(item).value));
        	                			} catch (Exception e) {}
        	                			break;
        	                		case SettingItem.PREF_TYPE_LONG:
        	                			try {
        	                				ed.putLong(currentPopup.prefsKey, Long.parseLong(currentPopup.itemList.get(item).value));
        	                			} catch (Exception e) {}
        	                			break;        	                			
        	                		case SettingItem.PREF_TYPE_BOOLEAN:
        	                			ed.putBoolean(currentPopup.prefsKey, currentPopup.itemList.get(item).value.equals("true"));
        	                			break;
        	                	}
        	                	ed.commit();
        	                    dialog.dismiss();
        	                    runOnUiThread(new Runnable() {
										@Override
										public void run() {
									    	adp.notifyDataSetInvalidated();											
										}});
        	                }
        	            }).show();
        	        	// On API 20 and above the dialog gets a custom background and title
        	        	// colour; older versions keep the themed look.
        	        	if (Build.VERSION.SDK_INT  >= 20) {
        	        		dlg.getWindow().setBackgroundDrawableResource(R.drawable.dlg_panel);
        	        		TextView tv = (TextView) dlg.findViewById(android.R.id.title);
        	        		if (tv != null) {
        	        			tv.setTextColor(0xFF003154);
        	        		}
        	        	}
            			break;
            		case SettingItem.ITEM_TYPE_EDTEXT:
            			break;
            			
            		case SettingItem.ITEM_TYPE_RINGTONE:
            			// Opens the picker on the stored URI, or on the item's default when none
            			// is stored.
            			pickRingtone(view, pref.getString(item.prefsKey, item.defaultValue));
            			currentPopup = item;
            			break;
            	}
            }
        });		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// indexOf gives -1 when no row was opened, and onCreate skips -1 on restore.
		outState.putInt("currentPopup", data.indexOf(currentPopup));
	}

	/**
	 * Reads the stored value in the item's prefsType and turns it into text to match against popup
	 * values. A default that doesn't parse falls back to 0: an INT item with defaultValue "abc"
	 * and nothing stored returns "0". An unknown prefsType returns an empty string.
	 */
	private String getValueAsString (SettingItem item) {
		String rs = "";
    	int def = 0;
    	Long defLong = 0L;
		switch (item.prefsType) {
    		case SettingItem.PREF_TYPE_STRING:
    			rs = pref.getString(item.prefsKey, item.defaultValue);
    			break;
    		case SettingItem.PREF_TYPE_INT:
    			try {
    				def = Integer.parseInt(item.defaultValue);
    			} catch (Exception e) {}
    			rs = Integer.toString(pref.getInt(item.prefsKey, def));
    			break;
    		case SettingItem.PREF_TYPE_LONG:
    			try {
    				defLong = Long.parseLong(item.defaultValue);
    			} catch (Exception e) {}
    			rs = Long.toString(pref.getLong(item.prefsKey, defLong));
    			break;    			
    		case SettingItem.PREF_TYPE_BOOLEAN:
    			rs = pref.getBoolean(item.prefsKey, item.defaultValue.equals("true")) ? "true" : "false";
    			break;
    	}
		return rs;
	}	
}
