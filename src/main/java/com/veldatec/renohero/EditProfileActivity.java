/*
 * Profile editing screen: it builds on the shared profile screen setup, then handles the save
 * result by closing the screen on success or showing an error on failure.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class EditProfileActivity extends ProfileBaseActivity {
    private SharedPreferences pref = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		
		baseSetup();
		setupHeaderBackButton("Edit Profile");
		
		profileBaseSetup(false);
		
		pref = getSharedPreferences(this.getPackageName(),Context.MODE_PRIVATE);
	}	
	
	
	
	@Override
	public void SaveProfileResult(boolean bSuccess) {
		// Both branches post to the UI thread, so the view calls are safe whatever thread reports
		// the result; each one hides the busy cover first so the screen can be used again.
		if (bSuccess) {	
			runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				hideBusyCover();
    				finish();
    			}
    		});
		}
		else {
			runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				hideBusyCover();
    				showSystemMessage("Fail to update your profile, please check your network connection and try again.");
    			}
    		});
		}
	}
}
