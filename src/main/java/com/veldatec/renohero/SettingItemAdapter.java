/*
 * Renders each SettingItem as one list row, showing or hiding the row's icon, checkbox, edit field
 * and separator by item type and reading the item's current value from the preferences file named
 * after the package. Rows are recycled through a ViewHolder kept in the view's tag. The checkbox
 * listener is attached once per inflated row and finds the row's current item through the
 * checkbox's own tag, which each bind resets. Toggling writes the checked state in the item's
 * preference type and commits it, then swaps the on/off summary text. The value read for the item
 * is also turned into a string that replaces %s in the title and summary formats.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SettingItemAdapter extends ArrayAdapter<SettingItem> {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The same list handed to ArrayAdapter; getView indexes it directly, so every position the
     * list view asks for must exist in it.
     */
    private List<SettingItem> data;
    /**
     * Read on every bind and written by the checkbox listener; StatusEditActivity opens the same
     * package-named file.
     */
    private SharedPreferences pref;
    /**
     * The layout must hold all six ids looked up below, because every bind sets the visibility of
     * each one.
     */
    private int layoutResID;

    public SettingItemAdapter(Context c, int resource, List<SettingItem> objects) {
        super(c, resource, objects);
        mContext = c;
        data = objects;
        mInflater = LayoutInflater.from(mContext);
        pref = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        layoutResID = resource;
    }

    /**
     * Holds the six lookups so a recycled row skips findViewById.
     */
    private class ViewHolder {
        public CheckBox checkboxView;
        public ImageView iconView;
        public TextView titleView;
        public TextView summaryView;
        public EditText edittextView;
        public TextView separatorView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        SettingItem item = data.get(position);
        if (convertView == null) {
            // With a null root the row's own layout_* attributes are not applied against the list.
            convertView = mInflater.inflate(layoutResID, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.title_text);
            holder.summaryView = (TextView) convertView.findViewById(R.id.summary_text);
            holder.checkboxView = (CheckBox) convertView.findViewById(R.id.item_checkbox);
            holder.edittextView = (EditText) convertView.findViewById(R.id.setting_edittext);
            holder.separatorView = (TextView) convertView.findViewById(R.id.seperate_line);
            // Set once per inflated row, not per bind, so it must not capture this bind's item; it
            // reads the item from the button's tag instead.
            holder.checkboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingItem item = (SettingItem) buttonView.getTag();
                    SharedPreferences.Editor ed = pref.edit();
                    // -1 writes nothing; an unknown type also writes nothing, but the empty edit
                    // is still committed. For example, an INT item that is checked stores 1.
                    switch (item.prefsType) {
                        case -1:
                            break;
                        case SettingItem.PREF_TYPE_STRING:
                            ed.putString(item.prefsKey, isChecked ? "true" : "false");
                            break;
                        case SettingItem.PREF_TYPE_INT:
                            ed.putInt(item.prefsKey, isChecked ? 1 : 0);
                            break;
                        case SettingItem.PREF_TYPE_LONG:
                            ed.putLong(item.prefsKey, isChecked ? 1 : 0);
                            break;
                        case SettingItem.PREF_TYPE_BOOLEAN:
                            ed.putBoolean(item.prefsKey, isChecked);
                            break;

                    }
                    ed.commit();
                    // Index 1 is the "on" text and 0 the "off" text, as in getView; a fixed
                    // summaryResID takes priority and is left alone. The summary view is found
                    // under the checkbox's direct parent, so the layout must keep the two in the
                    // same ViewGroup.
                    if (item.summaryOnOffResID[0] != 0 && item.summaryOnOffResID[1] != 0 && item.summaryResID == 0) {
                        String s;
                        if (isChecked) {
                            s = mContext.getString(item.summaryOnOffResID[1]);
                        } else {
                            s = mContext.getString(item.summaryOnOffResID[0]);
                        }
                        Log.v("HERE", "v=" + (isChecked ? "true" : "false") + " " + s);
                        ((TextView) ((ViewGroup) buttonView.getParent()).findViewById(R.id.summary_text)).setText(s);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item.type == SettingItem.ITEM_TYPE_CHECKBOX) {
            holder.checkboxView.setVisibility(View.VISIBLE);
            // setChecked below fires the listener whenever the state changes, and that listener
            // writes back to whatever item the tag holds; setting the tag first makes the write go
            // to this item's key rather than the row's previous item.
            holder.checkboxView.setTag(item);
            // With no key nothing is read and the box shows unchecked.
            if(item.prefsKey.length()>0) {
                boolean bvalue = false;
                // The checked state is derived from whatever type is stored. A string counts as
                // checked when "true" (as the listener writes it), a number when non-zero.
                switch (item.prefsType) {
                    case SettingItem.PREF_TYPE_STRING:
                        //"true" string
                        bvalue = pref.getString(item.prefsKey, item.defaultValue).equals("true");
                        break;
                    case SettingItem.PREF_TYPE_INT:
                        //int!=0
                        int v=0;
                        // A stored value is read whatever defaultValue is. With none stored, a
                        // defaultValue that is not a number lands in the catch and leaves v at
                        // 0, so the box is unchecked. So does a value stored under another type
                        // (ClassCastException).
                        try {
                            v = pref.contains(item.prefsKey) ? pref.getInt(item.prefsKey, 0) : Integer.parseInt(item.defaultValue);
                        } catch (Exception e){

                        }
                        bvalue = v != 0;
                        break;
                    case SettingItem.PREF_TYPE_LONG:
                        //long!=0
                        long gv=0;
                        try {
                            gv = pref.contains(item.prefsKey) ? pref.getLong(item.prefsKey, 0) : Long.parseLong(item.defaultValue);
                        } catch (Exception e){

                        }
                        bvalue = gv != 0;
                        break;
                    case SettingItem.PREF_TYPE_BOOLEAN:
                        //boolean
                        bvalue = pref.getBoolean(item.prefsKey, item.defaultValue.equals("true"));
                        break;
                    // -1 and any unknown type leave the box unchecked.
                    default:
                        break;
                }
                holder.checkboxView.setChecked(bvalue);
            } else {
                holder.checkboxView.setChecked(false);
            }
        } else {
            holder.checkboxView.setVisibility(View.GONE);
        }

        // 0 means no icon; the icon view is made visible again for a recycled row.
        if (item.iconResID == 0) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(item.iconResID);
        }
        String title;
        // A titleResID of 0 falls back to the literal titleText.
        if (item.titleResID == 0) {
            title = item.titleText;
        } else {
            title = mContext.getString(item.titleResID);
        }

        // v is the current value as text, for %s in the title and summary. For example, an INT
        // with 3 stored gives "3", and a BOOLEAN gives "true" or "false"; with -1 it stays "".
        String v = "";
        switch (item.prefsType) {
            case -1:
                break;
            case SettingItem.PREF_TYPE_STRING:
                v = pref.getString(item.prefsKey, item.defaultValue);
                break;
            case SettingItem.PREF_TYPE_INT:
                int defValue=0;
                try{
                    // A default that is not a number leaves the fallback at 0.
                    defValue = Integer.parseInt(item.defaultValue);
                }catch(Exception e){

                }
                v = Integer.toString(pref.getInt(item.prefsKey, defValue));
                break;
            case SettingItem.PREF_TYPE_LONG:
                Long defValue2=0L;
                try{
                    defValue2 = Long.parseLong(item.defaultValue);
                }catch(Exception e){

                }
                v = Long.toString(pref.getLong(item.prefsKey, defValue2));
                break;
            case SettingItem.PREF_TYPE_BOOLEAN:
                if (pref.getBoolean(item.prefsKey, item.defaultValue.equals("true"))) {
                    v = "true";
                } else {
                    v = "false";
                }
                break;
        }
        // For a popup list, the stored value is replaced by the title of the entry whose value
        // matches it. For example, stored "2" and an entry with value "2" and title "Large" give
        // "Large"; with no match, the raw value stays.
        if (item.type==SettingItem.ITEM_TYPE_POPUPLIST) {
            for (int z = 0; z < item.itemList.size(); z++) {
                if (item.itemList.get(z).value.equals(v)) {
                    v = item.itemList.get(z).title;
                    break;
                }
            }
        }

        // A title without a format specifier comes back unchanged, because extra arguments are
        // ignored.
        title = String.format(title, v);
        holder.titleView.setText(title);
        // An empty title hides the title view; a recycled row shows it again for a title.
        if (title.length() == 0) {
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
        }

        //summary bar
        if (item.summaryResID == 0) {
            //no summary resource
            if (item.summaryOnOffResID[0] != 0 && item.summaryOnOffResID[1] != 0 && item.type == SettingItem.ITEM_TYPE_CHECKBOX) {
                //summary set On and Off text
                int idx = 0;
                // Follows the box, whose checked state was read above per prefsType.
                if (holder.checkboxView.isChecked()) {
                    // Follows the box state, so it matches what the listener would show after a
                    // toggle.
                    idx = 1;
                }
                holder.summaryView.setVisibility(View.VISIBLE);
                title = mContext.getString(item.summaryOnOffResID[idx]);
                title = String.format(title, v);
                holder.summaryView.setText(title);
            } else {
                //free-form summary format string
                if (item.summaryText.length() > 0) {
                    // An empty summaryText hides the view; formatting "" still yields "".
                    holder.summaryView.setVisibility(View.VISIBLE);
                } else {
                    holder.summaryView.setVisibility(View.GONE);
                }
                title = item.summaryText;
                title = String.format(title, v);
                holder.summaryView.setText(title);
            }
        } else {
            // A fixed summary resource is always shown, formatted with the same v.
            holder.summaryView.setVisibility(View.VISIBLE);
            title = mContext.getString(item.summaryResID);
            title = String.format(title, v);
            holder.summaryView.setText(title);
        }

        // Shows the string stored under the key, or an empty field when none is stored.
        if (item.type == SettingItem.ITEM_TYPE_EDTEXT) {
            holder.edittextView.setVisibility(View.VISIBLE);
            holder.edittextView.setText(pref.getString(item.prefsKey, ""));
        } else {
            holder.edittextView.setVisibility(View.GONE);
        }

        // Group rows show the separator line; every other type hides it, including a recycled row.
        if (item.type == SettingItem.ITEM_TYPE_GROUP) {
            holder.separatorView.setVisibility(View.VISIBLE);
        } else {
            holder.separatorView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
