/*
 * Builds the top-level settings menu of five clickable rows with icons and opens the screen
 * matching the row that was tapped. The index used in getSettingItems ties each title and icon to
 * the position handled in settingItemClick, so the two must stay in the same order.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SettingsListActivity extends SettingBaseActivity {
    private SharedPreferences pref = null;

    @Override
    public List<SettingItem> getSettingItems() {
        List<SettingItem> ary = new ArrayList<>();
        // Row i gets the i-th title, the i-th icon below, and the i-th target in settingItemClick.
        for (int i = 0; i < 5; i++) {
            SettingItem item = new SettingItem();
            // five consecutive title string resources
            item.titleResID = 2131230871 + i;
            // The initial value only applies to an index outside 0–4; each case 0–4 replaces it.
            int r = R.drawable.ic_settings_help;
            switch (i) {
                case 0:
                    r = R.drawable.ic_settings_help;
                    break;
                case 1:
                    r = R.drawable.ic_settings_profile;
                    break;
                case 2:
                    r = R.drawable.ic_settings_account;
                    break;
                case 3:
                    r = R.drawable.ic_settings_chat;
                    break;
                case 4:
                    r = R.drawable.ic_settings_notifications;
                    break;
                default:
                    break;
            }
            item.iconResID = r;
            // Click rows carry no prefsKey; they only start another screen.
            item.type = SettingItem.ITEM_TYPE_CLICK;
            ary.add(item);
        }

        return ary;
    }

    @Override
    public void settingItemClick(int pos, String prefKey) {
        // pos is the row index; prefKey is not used, and any position outside 0–4 does nothing.
        switch (pos) {
            case 0:
                startActivity(new Intent(thisActivity, otherInfoActivity.class));
                break;
            case 1:
                startActivity(new Intent(thisActivity, EditProfileActivity.class));
                break;
            case 2:
                startActivity(new Intent(thisActivity, AccountSettingActivity.class));
                break;
            case 3:
                startActivity(new Intent(thisActivity, ChatSettingActivity.class));
                break;
            case 4:
                startActivity(new Intent(thisActivity, NotificationSettingActivity.class));
                break;
        }
    }

    @Override
    public String getThisTitle() {
        return "Settings";
    }
}
