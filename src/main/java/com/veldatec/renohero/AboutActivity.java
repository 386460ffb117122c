/*
 * Displays the installed app's version name in the about screen's text view, after the shared base
 * setup and a header toolbar built with all three flags false.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

	private SharedPreferences pref = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set view
		setContentView(R.layout.activity_about);
		baseSetup();

		// header toolbar
		setupHeaderToolBar(false, false, false);
		pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE); // Get preference
		
		// This fallback text stays on screen if the package lookup throws, because the empty catch
		// leaves the value unchanged.
		String versionText = "version: 1.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionText = "version: " + pInfo.versionName;
		} catch (Exception e) {
		}
		
		((TextView) findViewById(R.id.app_version_text)).setText(versionText);

	}

}
