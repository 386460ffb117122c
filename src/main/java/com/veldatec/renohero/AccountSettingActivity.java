/*
 * Supplies four clickable rows to the settings base screen and sends each tapped row to its own
 * account screen. getSettingItems builds the rows in order, and settingItemClick switches on the
 * same position. Rows 0 to 3 open password change, email change, account deletion and privacy
 * settings, and onCreate then sets the page title.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AccountSettingActivity extends SettingBaseActivity {

	private SharedPreferences pref = null;

	@Override
	public List<SettingItem> getSettingItems() {
		List<SettingItem> itemList = new ArrayList<SettingItem>();
		
		// The row index i doubles as the click position, so any reordering here must be matched in
		// settingItemClick.
		for (int i=0; i<4; i++) {
			SettingItem item = new SettingItem();
			item.iconResID = 0;
			
			switch (i) {
				case 0: 
				case 1: 
					item.iconResID = R.drawable.icon_chgpwd; break;
				case 2:
					item.iconResID = R.drawable.icon_delete_profile; break;
				case 3:
					item.iconResID = R.drawable.icon_privacy; break;
			}

			// title strings are consecutive resources
			item.titleResID = 2131230802 + i;
			item.type = SettingItem.ITEM_TYPE_CLICK;
			
			itemList.add(item);
		}

		return itemList;
	}

	/**
	 * Item click listener
	 */
	@Override
	public void settingItemClick(int position, String preferenceKey) {

		switch (position) { 
			case 0: {
				// Change account password
				Intent i = new Intent(thisActivity, ChangePasswordActivity.class);
				startActivity(i);
				
				break;
			}
			case 1: {
				// Change account email
				Intent i = new Intent(thisActivity, ChangeEmailActivity.class);
				startActivity(i);
				
				break;
			}
			case 2: {
				// Delete account
				Intent i = new Intent(thisActivity, DeleteAccountActivity.class);
				startActivity(i);
	
				break;
			}
			case 3: {
				// Privacy setting
				Intent i = new Intent(thisActivity, PrivacySettingActivity.class);
				startActivity(i);
	
				break;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((TextView) findViewById(R.id.titleTextview)).setText(R.string.settings_text_02);
	}
}
