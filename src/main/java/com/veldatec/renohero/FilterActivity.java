/*
 * Lets the user pick age ranges and mood interests that filter results, and keeps the choice in
 * app-private preferences. onCreate reads the saved selections, with every age range as the
 * default. A background thread then parses the cached "INTERESTS" JSON into interestsList, and the
 * checklist rows are built back on the UI thread. Row clicks toggle an id in a comma-separated
 * string and commit it right away. The apply button writes the whole filter, sets a changed flag
 * and, if anything is selected, opens HomeActivity in filter mode.
 */
package com.veldatec.renohero;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterActivity extends BaseActivity {
/**
 * Preferences file named after the package; it holds the filter keys and also the cached
 * "INTERESTS" response read in onCreate.
 */
private SharedPreferences pref = null;
private int genderID = 0;
/**
 * Comma-separated age range ids from 1 to 5, in the order they were added, e.g. "1,3".
 */
private String age_range = "";
private String professionID = "";
/**
 * Comma-separated mood ids, kept in the same format as age_range.
 */
private String interestsID = "";
private int currentPopup = -1;
/**
 * Filled once by the background thread in onCreate; setupFilterContent and the mood dialog read it
 * afterwards by index.
 */
private List<JSONObject> interestsList = new ArrayList<JSONObject>();

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_filter);
	
	baseSetup();
	setupHeaderToolBar(true, true, true);
	setupTabBar();
	
	pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	
	genderID = 0;
	
	age_range = pref.getString("filter_age", "");
	professionID = pref.getString("filter_profession", "");
	interestsID = pref.getString("filter_interests", "");
	
	// No saved age filter: select all five ranges
	if(age_range.length() == 0) for(int i = 1; i < 6; i++) {
		// A comma goes before every id except the first, so the default becomes "1,2,3,4,5".
		if(age_range.length() > 0) age_range += ",";
		age_range += i;
	}
	
	// JSON parsing runs off the UI thread, and view building is posted back with runOnUiThread
	// because views may only be touched on the UI thread.
	new Thread(new Runnable() {
		@Override
		public void run() {
			String s = pref.getString("INTERESTS", "");
			String allMoods = "";
			// An empty cache, a status other than success or a parse error leaves the list empty,
			// and the screen is still built below.
			if(s.length() > 0) try {
				JSONObject o = new JSONObject(s);
				if(o.getString("status").equalsIgnoreCase("success")) {
					JSONArray a = o.getJSONArray("moods");
					for(int i = 0; i < a.length(); i++) {
						JSONObject oo = a.getJSONObject(i);
						interestsList.add(oo);
						if(allMoods.length() > 0) allMoods += ",";
						allMoods += oo.getString("id");
					}
					// Only when nothing was saved do all moods become selected, which matches the
					// age default.
					if(interestsID.length() == 0) interestsID = allMoods;
				}
			}
			catch(Exception e) {}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupFilterContent();
				}
			});
		}
	}).start();
	
	setButtonClick();
}
// Ranges 2-4 are formatted as 31-40, 41-50 and 51-60
private String age_range_text(int j) {
	String s = "";
	if(j == 1) s += "18-30";
	else if(j == 5) s += "61 or above";
	else s += String.format("%d1-%d0", j + 1, j + 2);
	return s;
}
/**
 * The row's checkbox tag carries the mood id, and each click adds or removes that id.
 */
private View.OnClickListener interestClick = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		ImageView cb = (ImageView) v.findViewById(R.id.item_checkbox);
		String id = (String) cb.getTag();
		// Splitting "" yields [""], so on an empty selection the contains check fails for any real
		// id and the id is appended.
		String[] intList = interestsID.split(",");
		if(Arrays.asList(intList).contains(id)) {
			cb.setImageResource(R.drawable.radio_off);
			interestsID = "";
			for(int i = 0; i < intList.length; i++) {
				if(intList[i].equals(id)) continue;
				if(interestsID.length() > 0) interestsID += ",";
				interestsID += intList[i];
			}
		}
		else {
			cb.setImageResource(R.drawable.radio_on);
			if(interestsID.length() > 0) interestsID += ",";
			interestsID += id;
		}
		// Each toggle is committed at once; an empty selection removes the key, so the next
		// onCreate defaults to every mood again.
		SharedPreferences.Editor ed = pref.edit();
		if(interestsID.length() == 0) ed.remove("filter_interests");
		else ed.putString("filter_interests", interestsID);
		ed.commit();
	}
};
/**
 * Same toggle as interestClick, using the tags "1" to "5" set in setupFilterContent.
 */
private View.OnClickListener agerangeClick = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		ImageView cb = (ImageView) v.findViewById(R.id.item_checkbox);
		String id = (String) cb.getTag();
		String[] ary = age_range.split(",");
		if(Arrays.asList(ary).contains(id)) {
			cb.setImageResource(R.drawable.radio_off);
			age_range = "";
			for(int i = 0; i < ary.length; i++) {
				if(ary[i].equals(id)) continue;
				if(age_range.length() > 0) age_range += ",";
				age_range += ary[i];
			}
		}
		else {
			cb.setImageResource(R.drawable.radio_on);
			if(age_range.length() > 0) age_range += ",";
			age_range += id;
		}
		SharedPreferences.Editor ed = pref.edit();
		// Removing the key when empty means the next launch selects all five ranges again.
		if(age_range.length() == 0) ed.remove("filter_age");
		else ed.putString("filter_age", age_range);
		ed.commit();
	}
};
private View.OnClickListener buttonClick = new View.OnClickListener() {
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.apply_filter:
			// saveFilter runs before the check, so an empty selection is still stored with
			// filter_changed set.
			saveFilter();
			if(age_range.length() > 0 || interestsID.length() > 0) {
				Intent intent = new Intent(thisActivity, HomeActivity.class);
				intent.putExtra("filter", true);
				startActivityWithBusyView(intent);
			}
			else
				showSystemMessage("Please select filter");
			break;
		// The dialog's which index is zero-based, so age id = which + 1.
		case R.id.age_range_select:
			try {
				String[] ary = new String[5];
				boolean[] checked = new boolean[5];
				for(int i = 1; i <= 5; i++) {
					String s = age_range_text(i);
					ary[i - 1] = s;
					checked[i - 1] = age_range.contains(String.format("%d", i));
				}
				AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.AlertDialogCustom)).setTitle("Age Range")
				.setMultiChoiceItems(ary, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface d, int which, boolean isChecked) {
						if(isChecked) {
							try {
								if(age_range.length() > 0) age_range += ",";
								age_range += String.format("%d", which + 1);
							}
							catch(Exception e) {}
						}
						else {
							try {
								String[] a = age_range.split(",");
								String s = "";
								String x = String.format("%d", which + 1);
								for(int i = 0; i < a.length; i++) {
									if(a[i].equalsIgnoreCase(x)) continue;
									if(s.length() > 0) s += ",";
									s += a[i];
								}
								age_range = s;
							}
							catch(Exception e) {}
						}
						// Rebuilds the label from the ids, e.g. "1,3" becomes "18-30,41-50"; parts
						// that are not numbers are skipped.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView tv = (TextView) thisActivity.findViewById(R.id.age_range_label);
								if(age_range.length() > 0) {
									String[] a = age_range.split(",");
									String s = "";
									int j;
									for(int i = 0; i < a.length; i++) try {
										j = Integer.parseInt(a[i]);
										if(s.length() > 0) s += ",";
										s += age_range_text(j);
									}
									catch(Exception e) {}
									tv.setText(s);
								}
								else tv.setText("Please select");
							}
						});
					}
				})
				.setNegativeButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
				dlg.getWindow().setBackgroundDrawableResource(R.drawable.dlg_panel);
				if(Build.VERSION.SDK_INT >= 20) {
					Button ngButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
					ngButton.setBackgroundResource(R.drawable.blue_btn);
					ngButton.setBackgroundTintMode(PorterDuff.Mode.SCREEN);
					ngButton.setTextColor(Color.WHITE);
				}
			}
			catch(Exception e) {}
			break;
		case R.id.interests_select:
			if(interestsList != null) try {
				String[] ary = new String[interestsList.size()];
				// Ids become a "|"-terminated list, e.g. "3,12" becomes "3|12|", and an item is
				// checked when that list contains its id followed by "|".
				String x = interestsID.replaceAll(",", "|");
				boolean[] checked = new boolean[interestsList.size()];
				x += "|";
				for(int i = 0; i < interestsList.size(); i++) {
					String s = "";
					String id = "";
					try {
						s = interestsList.get(i).getString("name");
						id = interestsList.get(i).getString("id");
					}
					catch(Exception e) {}
					ary[i] = s;
					if(id.length() > 0 && x.contains(id + "|")) checked[i] = true;
				}
				AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.AlertDialogCustom)).setTitle("Moods")
				.setMultiChoiceItems(ary, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface d, int which, boolean isChecked) {
						if(isChecked) {
							try {
								if(interestsID.length() > 0) interestsID += ",";
								// Items are in interestsList order, so which selects the matching
								// mood object.
								interestsID += interestsList.get(which).getString("id");
							}
							catch(Exception e) {}
						}
						else {
							try {
								String[] a = interestsID.split(",");
								String s = "";
								String x = "";
								try {
									x = interestsList.get(which).getString("id");
								}
								catch(Exception e) {}
								for(int i = 0; i < a.length; i++) {
									if(a[i].equalsIgnoreCase(x)) continue;
									if(s.length() > 0) s += ",";
									s += a[i];
								}
								interestsID = s;
							}
							catch(Exception e) {}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView view = (TextView) thisActivity.findViewById(R.id.interests_label);
							}
						});
					}
				})
				.setNegativeButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
				dlg.getWindow().setBackgroundDrawableResource(R.drawable.dlg_panel);
				if(Build.VERSION.SDK_INT >= 20) {
					Button ngButton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
					ngButton.setBackgroundResource(R.drawable.blue_btn);
					ngButton.setBackgroundTintMode(PorterDuff.Mode.SCREEN);
					ngButton.setTextColor(Color.WHITE);
				}
			}
			catch(Exception e) {}
			break;
		}
	}
};
/**
 * Builds both checklists from the current fields; removeAllViews keeps a repeated call from
 * duplicating rows.
 */
private void setupFilterContent() {
	 LayoutInflater mInflater = LayoutInflater.from(thisActivity);
	 ViewGroup vg = (ViewGroup)findViewById(R.id.mood_list);
	 vg.removeAllViews();
	 String[] intList = interestsID.split(",");
	 
	 // START Interests ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 for(int i = 0; i < interestsList.size(); i++) try {
		 // The try wraps each row, so a mood missing "id" or "name" is dropped while the others
		 // are still added.
		 JSONObject o = interestsList.get(i);
		 ViewGroup currentRow = (ViewGroup) mInflater.inflate(R.layout.row_checklist_item, null);
		 ImageView cb = (ImageView) currentRow.findViewById(R.id.item_checkbox);
		 cb.setTag(o.getString("id"));
		 if(Arrays.asList(intList).contains(o.getString("id"))) cb.setImageResource(R.drawable.radio_on);
		 else cb.setImageResource(R.drawable.radio_off);
		 currentRow.setOnClickListener(interestClick);
		 ((TextView)currentRow.findViewById(R.id.item_text)).setText(o.getString("name"));
		 ((ImageView)currentRow.findViewById(R.id.item_icon)).setVisibility(View.VISIBLE);
		 		 ((ImageView)currentRow.findViewById(R.id.item_icon)).setImageBitmap(CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, "mood_" + o.getString("id")), 48, 48));
		 		 
		 vg.addView(currentRow);
	 }
	 catch(Exception e) {}
	 // END _______________________________
	 
	 // START Age ranges ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	 vg = (ViewGroup)findViewById(R.id.age_range_list);
	 vg.removeAllViews();
	 String[] ary = age_range.split(",");
	 // The five fixed ranges get tags "1" to "5", the same ids stored in age_range.
	 for(int i = 1; i <= 5; i++) try {
		 String id = Integer.toString(i);
		 ViewGroup currentRow = (ViewGroup) mInflater.inflate(R.layout.row_checklist_item, null);
		 ImageView cb = (ImageView) currentRow.findViewById(R.id.item_checkbox);
		 cb.setTag(id);
		 if(Arrays.asList(ary).contains(id)) cb.setImageResource(R.drawable.radio_on);
		 else cb.setImageResource(R.drawable.radio_off);
		 currentRow.setOnClickListener(agerangeClick);
		 
		 ((TextView)currentRow.findViewById(R.id.item_text)).setText(age_range_text(i));
		 
		 vg.addView(currentRow);
	 }
	 catch(Exception e) {}
	 // END _______________________________
}
/**
 * Row listeners are attached in setupFilterContent; here only the apply button is wired.
 */
private void setButtonClick() {
	findViewById(R.id.apply_filter).setOnClickListener(buttonClick);
}
/**
 * Clears the gender and profession keys, stores or removes the age and interest lists, and sets
 * filter_changed; commit writes synchronously.
 */
private void saveFilter() {
	SharedPreferences.Editor ed = pref.edit();
	ed.remove("filter_gender");
	if(age_range.length() == 0) ed.remove("filter_age");
	else ed.putString("filter_age", age_range);
	ed.remove("filter_profession");
	if(interestsID.length() == 0) ed.remove("filter_interests");
	else ed.putString("filter_interests", interestsID);
	ed.putBoolean("filter_changed", true);
	ed.commit();
}
}
