/*
 * Supplies five clickable rows to the settings base screen and opens a different screen for each
 * tapped row, chosen by its position.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class otherInfoActivity extends SettingBaseActivity
{
	private SharedPreferences pref = null;

	@Override
	public List<SettingItem> getSettingItems()
	{
		List<SettingItem> ary = new ArrayList<SettingItem>();
		
		for(int i = 0; i < 5 ; i++) {
			SettingItem item = new SettingItem();
			// item titles are consecutive string resources starting at this id
			item.titleResID = 2131230858 + i;
			item.type = SettingItem.ITEM_TYPE_CLICK;
			
			// Only the last row, which opens the contact screen, gets a subtitle.
			if(i == 4) {
				item.summaryResID = R.string.otherinfo_subtext_04;
			}
			
			ary.add(item);
		}
		return ary;
	}

	@Override
	public void settingItemClick(int pos, String key)
	{
		Intent i;
		// pos follows the order of the list built above, so reordering items there changes which
		// screen opens.
		switch(pos) {
			case 0:
				// about
				i = new Intent(thisActivity, AboutActivity.class);
				startActivity(i);
				break;

			case 1:
				// faq
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/faq/"));
				startActivity(i);
				break;
				
			case 2:
			case 3:
				// terms / privacy
				i = new Intent(thisActivity, ShowInfoActivity.class);
				// One activity shows both texts; position 2 passes "terms" and position 3 passes
				// "privacy".
				i.putExtra("text_name", pos == 2 ? "terms" : "privacy");
				startActivity(i);
				break;
				
			case 4:
				// contact us
				i = new Intent(thisActivity, contactUsActivity.class);
				startActivity(i);
				break;
		}
	}

	@Override
	public String getThisTitle()
	{
		return getString(R.string.settings_text_00);
	}

}
