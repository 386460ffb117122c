package com.veldatec.renohero;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ChatSettingActivity extends SettingBaseActivity {
	@Override
	public List<SettingItem> getSettingItems() {
		List<SettingItem> ary = new ArrayList<SettingItem>();

		// Auto downloads on mobile data
		SettingItem s00 = new SettingItem();
		s00.type = SettingItem.ITEM_TYPE_GROUP;
		s00.titleResID = R.string.chat_settings_00;
		ary.add(s00);

		SettingItem s02 = new SettingItem();
		s02.type = SettingItem.ITEM_TYPE_CHECKBOX;
		s02.titleResID = R.string.chat_download_photo;
		s02.defaultValue = "true";
		s02.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		s02.prefsKey = "mobile_download_photo";
		ary.add(s02);

		SettingItem s03 = new SettingItem();
		s03.type = SettingItem.ITEM_TYPE_CHECKBOX;
		s03.titleResID = R.string.chat_download_audio;
		s03.defaultValue = "false";
		s03.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		s03.prefsKey = "mobile_download_audio";
		ary.add(s03);

		SettingItem s04 = new SettingItem();
		s04.type = SettingItem.ITEM_TYPE_CHECKBOX;
		s04.titleResID = R.string.chat_download_video;
		s04.defaultValue = "false";
		s04.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		s04.prefsKey = "mobile_download_video";
		ary.add(s04);

		// Auto downloads on Wi-Fi
		SettingItem s01 = new SettingItem();
		s01.type = SettingItem.ITEM_TYPE_GROUP;
		s01.titleResID = R.string.chat_settings_01;
		ary.add(s01);

		SettingItem s12 = new SettingItem();
		s12.type = SettingItem.ITEM_TYPE_CHECKBOX;
		s12.titleResID = R.string.chat_download_photo;
		s12.defaultValue = "true";
		s12.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		s12.prefsKey = "wifi_download_photo";
		ary.add(s12);

		SettingItem s13 = new SettingItem();
		s13.type = SettingItem.ITEM_TYPE_CHECKBOX;
		s13.titleResID = R.string.chat_download_audio;
		s13.defaultValue = "true";
		s13.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		s13.prefsKey = "wifi_download_audio";
		ary.add(s13);

		SettingItem s14 = new SettingItem();
		s14.type = SettingItem.ITEM_TYPE_CHECKBOX;
		s14.titleResID = R.string.chat_download_video;
		s14.defaultValue = "true";
		s14.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		s14.prefsKey = "wifi_download_video";
		ary.add(s14);

		SettingItem s11 = new SettingItem();
		s11.type = SettingItem.ITEM_TYPE_GROUP;
		ary.add(s11);

		SettingItem s21 = new SettingItem();
		s21.type = SettingItem.ITEM_TYPE_CHECKBOX;
		s21.titleResID = R.string.chat_settings_02;
		s21.summaryResID = 0;
		s21.defaultValue = "false";
		s21.prefsType = SettingItem.PREF_TYPE_BOOLEAN;
		s21.prefsKey = "chat_enter_go";
		s21.summaryOnOffResID[0] = R.string.chat_settings_detail_02_off;
		s21.summaryOnOffResID[1] = R.string.chat_settings_detail_02_on;
		ary.add(s21);

		// Message text size
		SettingItem sb = new SettingItem();
		sb.type = SettingItem.ITEM_TYPE_POPUPLIST;
		sb.titleResID = R.string.chat_settings_03;
		sb.summaryResID = R.string.chat_settings_detail_03;
		sb.defaultValue = "2";

		String sizes[] = { "Tiny", "Small", "Normal", "Big", "Large" };
		for (int i = 0; i < 5; i++) {
			sb.insertListItem(sizes[i], Integer.toString(i));
		}
		sb.prefsType = SettingItem.PREF_TYPE_INT;
		sb.prefsKey = "chat_font_size";
		ary.add(sb);

		SettingItem s31 = new SettingItem();
		s31.type = SettingItem.ITEM_TYPE_CLICK;
		s31.titleResID = R.string.chat_settings_04;
		s31.summaryResID = R.string.chat_settings_detail_04;
		s31.prefsKey = "delete_all_chats";
		ary.add(s31);

		hideListDivider();

		return ary;
	}

	@Override
	public void settingItemClick(int pos, String prefKey) {
		if (prefKey.equals("delete_all_chats")) {
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld.setMessage("Confirm to delete ALL chats?");
			alt_bld.setCancelable(false).setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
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
			
			if (Build.VERSION.SDK_INT >= 20) {
				alert.getWindow().setBackgroundDrawableResource(R.drawable.dlg_panel);
			}
		}
	}
	
	private void deleteAllChats () {
		MessageDB msgDB = new MessageDB (thisActivity);
		msgDB.clearDatabase();
	}

	@Override
	public String getThisTitle() {
		return getString(R.string.settings_text_03);
	}
}
