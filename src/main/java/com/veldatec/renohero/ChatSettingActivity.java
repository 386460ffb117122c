/*
 * Builds the chat settings screen as a list of SettingItem rows for SettingBaseActivity to render.
 * getSettingItems returns the rows: group headers, checkboxes stored as booleans under preference
 * keys, a popup list for text size, and a click row for deleting chats. settingItemClick receives
 * the prefKey of a tapped row and acts only on "delete_all_chats", which asks for confirmation and
 * then empties MessageDB.
 */
package com.veldatec.renohero;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ChatSettingActivity extends SettingBaseActivity {
	@Override
	public List<SettingItem> getSettingItems() {
		// Items appear in the order they are added, and the group items divide them into the
		// mobile data, Wi-Fi and general sections.
		List<SettingItem> ary = new ArrayList<SettingItem>();

		// Auto downloads on mobile data
		SettingItem mobileGroup = new SettingItem();
		mobileGroup.type = SettingItem.ITEM_TYPE_GROUP;
		mobileGroup.titleResID = R.string.chat_settings_00;
		ary.add(mobileGroup);

		SettingItem mobilePhoto = new SettingItem();
		mobilePhoto.type = SettingItem.ITEM_TYPE_CHECKBOX;
		mobilePhoto.titleResID = R.string.chat_download_photo;
		// Defaults are strings even for boolean prefs, so "true" here means photo auto-download on
		// mobile data starts enabled.
		mobilePhoto.defaultValue = "true";
		mobilePhoto.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		// The mobile and Wi-Fi rows share title resources but use distinct prefsKey values, so
		// each network keeps its own setting.
		mobilePhoto.prefsKey = "mobile_download_photo";
		ary.add(mobilePhoto);

		SettingItem mobileAudio = new SettingItem();
		mobileAudio.type = SettingItem.ITEM_TYPE_CHECKBOX;
		mobileAudio.titleResID = R.string.chat_download_audio;
		mobileAudio.defaultValue = "false";
		mobileAudio.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		mobileAudio.prefsKey = "mobile_download_audio";
		ary.add(mobileAudio);

		SettingItem mobileVideo = new SettingItem();
		mobileVideo.type = SettingItem.ITEM_TYPE_CHECKBOX;
		mobileVideo.titleResID = R.string.chat_download_video;
		mobileVideo.defaultValue = "false";
		mobileVideo.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		mobileVideo.prefsKey = "mobile_download_video";
		ary.add(mobileVideo);

		// Auto downloads on Wi-Fi
		SettingItem wifiGroup = new SettingItem();
		wifiGroup.type = SettingItem.ITEM_TYPE_GROUP;
		wifiGroup.titleResID = R.string.chat_settings_01;
		ary.add(wifiGroup);

		SettingItem wifiPhoto = new SettingItem();
		wifiPhoto.type = SettingItem.ITEM_TYPE_CHECKBOX;
		wifiPhoto.titleResID = R.string.chat_download_photo;
		wifiPhoto.defaultValue = "true";
		wifiPhoto.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		wifiPhoto.prefsKey = "wifi_download_photo";
		ary.add(wifiPhoto);

		SettingItem wifiAudio = new SettingItem();
		wifiAudio.type = SettingItem.ITEM_TYPE_CHECKBOX;
		wifiAudio.titleResID = R.string.chat_download_audio;
		wifiAudio.defaultValue = "true";
		wifiAudio.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		wifiAudio.prefsKey = "wifi_download_audio";
		ary.add(wifiAudio);

		SettingItem wifiVideo = new SettingItem();
		wifiVideo.type = SettingItem.ITEM_TYPE_CHECKBOX;
		wifiVideo.titleResID = R.string.chat_download_video;
		wifiVideo.defaultValue = "true";
		wifiVideo.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		wifiVideo.prefsKey = "wifi_download_video";
		ary.add(wifiVideo);

		SettingItem blankGroup = new SettingItem();
		// This group gets no titleResID, so it works as a separator ahead of the general chat
		// options.
		blankGroup.type = SettingItem.ITEM_TYPE_GROUP;
		ary.add(blankGroup);

		SettingItem enterToSend = new SettingItem();
		enterToSend.type = SettingItem.ITEM_TYPE_CHECKBOX;
		enterToSend.titleResID = R.string.chat_settings_02;
		// summaryResID is zeroed while summaryOnOffResID holds the off text at index 0 and the on
		// text at index 1.
		enterToSend.summaryResID = 0;
		enterToSend.defaultValue = "false";
		enterToSend.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		enterToSend.prefsKey = "chat_enter_go";
		enterToSend.summaryOnOffResID[0] = R.string.chat_settings_detail_02_off;
		enterToSend.summaryOnOffResID[1] = R.string.chat_settings_detail_02_on;
		ary.add(enterToSend);

		// Message text size
		SettingItem fontSize = new SettingItem();
		fontSize.type = SettingItem.ITEM_TYPE_POPUPLIST;
		fontSize.titleResID = R.string.chat_settings_03;
		fontSize.summaryResID = R.string.chat_settings_detail_03;
		// Each entry's value is its index as a string, so "2" selects the third entry, "Normal".
		fontSize.defaultValue = "2";

		String sizes[] = { "Tiny", "Small", "Normal", "Big", "Large" };
		// The bound of 5 matches the length of sizes, and the values "0" to "4" are saved as ints
		// under chat_font_size.
		for (int i = 0; i < 5; i++) {
			fontSize.insertListItem(sizes[i], Integer.toString(i));
		}
		fontSize.prefsType = SettingItem.PREF_TYPE_INT;
		fontSize.prefsKey = "chat_font_size";
		ary.add(fontSize);

		SettingItem deleteChats = new SettingItem();
		deleteChats.type = SettingItem.ITEM_TYPE_CLICK;
		deleteChats.titleResID = R.string.chat_settings_04;
		deleteChats.summaryResID = R.string.chat_settings_detail_04;
		// For this click row the prefsKey is what settingItemClick matches on; no prefsType is
		// set.
		deleteChats.prefsKey = "delete_all_chats";
		ary.add(deleteChats);

		hideListDivider();

		return ary;
	}

	@Override
	public void settingItemClick(int pos, String prefKey) {
		// Any other key falls through with no action.
		if (prefKey.equals("delete_all_chats")) {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setMessage("Confirm to delete ALL chats?");
			// Because the dialog is not cancelable, it closes only through Yes or No. No has a
			// null listener, so it just closes the dialog.
			alt_bld.setCancelable(false).setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Showing the busy cover, clearing the database and hiding the cover
							// all happen in one UI-thread runnable, so the clear runs on the main
							// thread.
							ChatSettingActivity.this.runOnUiThread (new Runnable(){
								public void run() {
									showBusyCover ();
									deleteAllChats ();
									hideBusyCover ();
								}
							});
						}
					}).setNegativeButton("No", null);

			AlertDialog alert = alt_bld.create();
			alert.show();
			
			// The custom panel background is applied only on API 20 and above, and after show()
			// has created the dialog window.
			if (Build.VERSION.SDK_INT >= 20) {
				alert.getWindow().setBackgroundDrawableResource(R.drawable.dlg_panel);
			}
		}
	}
	
	private void deleteAllChats () {
		// A new MessageDB is opened on this activity for each delete, and clearDatabase empties
		// it.
		MessageDB msgDB = new MessageDB (thisActivity);
		msgDB.clearDatabase();
	}

	@Override
	public String getThisTitle() {
		return getString(R.string.settings_text_03);
	}
}
