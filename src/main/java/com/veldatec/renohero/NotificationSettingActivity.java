/*
 * Defines three notification settings for the base settings activity to display: a ringtone stored
 * as a string, and a vibration pattern and LED color picked from popup lists and stored as ints.
 * Each list option's stored value is its index as text, and "0", labelled Defaults, is the default
 * for both lists.
 */
package com.veldatec.renohero;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingActivity extends SettingBaseActivity {
	@Override
	public List<SettingItem> getSettingItems() {
		List<SettingItem> ary = new ArrayList<SettingItem>();
		SettingItem item;

		item = new SettingItem();
		item.type = SettingItem.ITEM_TYPE_RINGTONE;
		item.titleResID = R.string.notify_settings_00;
		item.summaryResID = R.string.notify_settings_detail_00;
		item.prefsType = SettingItem.PREF_TYPE_STRING;
		item.prefsKey = "notify_sound";
		// The default is the system's notification sound setting URI.
		item.defaultValue = "content://settings/system/notification_sound";
		ary.add(item);

		item = new SettingItem();
		item.type = SettingItem.ITEM_TYPE_POPUPLIST;
		item.titleResID = R.string.notify_settings_01;
		item.summaryResID = R.string.notify_settings_detail_01;
		item.defaultValue = "0";
		String v[] = new String[] {
				"Defaults",
				"Off",
				"Short",
				"Long"
		};
		// The stored value is the option's index, so "Off" saves "1" and "Long" saves "3".
		for(int i=0 ; i<v.length ; i++) {
			item.insertListItem(v[i], Integer.toString(i));
		}
		item.prefsType = SettingItem.PREF_TYPE_INT;
		item.prefsKey = "notify_vibrate";
		ary.add(item);

		item = new SettingItem();
		item.type = SettingItem.ITEM_TYPE_POPUPLIST;
		item.titleResID = R.string.notify_settings_02;
		item.summaryResID = R.string.notify_settings_detail_02;
		item.defaultValue = "0";
		String clr[] = new String[] {
				"Defaults",
				"Blue",
				"Cyan",
				"Green",
				"Red",
				"Orange",
				"Purple",
				"White",
				"Yellow"
		};
		// Same index scheme: "Red" saves "4" and "Yellow" saves "8".
		for(int i=0 ; i<clr.length ; i++) {
			item.insertListItem(clr[i], Integer.toString(i));
		}
		item.prefsType = SettingItem.PREF_TYPE_INT;
		item.prefsKey = "notify_led_color";
		ary.add(item);

		return ary;
	}

	@Override
	public String getThisTitle() {
		return getString(R.string.settings_text_04);
	}


}
