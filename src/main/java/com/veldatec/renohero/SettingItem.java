/*
 * Describes one row of a settings list: its item type, its title and summary as text or resource,
 * the preference key and value type it stores, a default in text form, and, for popup rows, the
 * choices.
 */
package com.veldatec.renohero;

import java.util.ArrayList;
import java.util.List;

public class SettingItem {
	public static final int PREF_TYPE_STRING = 0, PREF_TYPE_INT = 1, PREF_TYPE_LONG = 2, PREF_TYPE_BOOLEAN = 3;
	public static final int ITEM_TYPE_GROUP = 0, ITEM_TYPE_CLICK = 1, ITEM_TYPE_CHECKBOX = 2, ITEM_TYPE_POPUPLIST = 3, ITEM_TYPE_EDTEXT = 4, ITEM_TYPE_RINGTONE = 5;

	public int type = 0;
	
	public String callbackID = "";
	public int iconResID = 0;
	
	public String titleText = "";
	public int titleResID = 0;
	
	public String summaryText = "";
	public int summaryResID = 0;
	
	public String prefsKey = "";
	public int prefsType = 0;
	
	public String defaultValue = "";
			
	public class settingListItem {
		public String title;
		public String value;
	}
	
	public List<settingListItem> itemList = new ArrayList<settingListItem>();
	public int[] summaryOnOffResID = new int[2];
	
	/**
	 * Choices keep insertion order, which is their order and index in the popup dialog.
	 */
	public void insertListItem (String title, String value) {
		settingListItem newItem = new settingListItem ();
		newItem.title = title;
		newItem.value = value;
		itemList.add(newItem);
	}
}
