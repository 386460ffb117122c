/*
 * Drives MainActivity as the app's entry point under Robolectric and checks where it hands over.
 * With the network, it caches the job-type and district lists and opens InspireActivity as top
 * level. Without the network, it still opens InspireActivity. A saved session is kept or dropped
 * depending on whether it is still valid, and extras from a notification, task or alarm choose a
 * screen by the stored user type. Each test launches, then polls until the activity finishes or
 * has started another before asserting.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends Host {

	/**
	 * Points the intent at MainActivity inside the app's package, so any action or extras the
	 * caller set travel with it, then runs the activity through creation, start and resume.
	 */
	private MainActivity launch(Intent i) {
		i.setClassName(app(), MainActivity.class.getName());
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	private Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	@Test
	public void launchCachesListsAndOpensArticles() throws Exception {
		final MainActivity main = launch(launcher());
		waitFor("the launch to hand over", new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		// Each cached file holds a JSON object whose array sits under a key equal to the file
		// name; a non-empty array shows the launch fetched and stored that list.
		JSONObject types = new JSONObject(cacheTools.readFile(app(), "jobtype"));
		assertTrue(types.getJSONArray("jobtype").length() > 0);
		JSONObject districts = new JSONObject(cacheTools.readFile(app(), "district"));
		assertTrue(districts.getJSONArray("district").length() > 0);
		Activity front = next(main);
		assertEquals(InspireActivity.class, front.getClass());
		assertTrue(front.getIntent().getBooleanExtra("it_is_top_level", false));
	}

	@Test
	public void launchWithoutNetworkOpensArticlesAndCloses() throws Exception {
		offline();
		final MainActivity main = launch(launcher());
		waitFor("the launch to hand over and close", new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		assertEquals(InspireActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedSessionIsCheckedAndAnExpiredOneDropped() throws Exception {
		JSONObject u = register("ann", 1);
		prefs().edit().putString("UserID", u.getString("id")).putString("loginSession", u.getString("session")).commit();
		final MainActivity kept = launch(launcher());
		waitFor("the launch", new Callable<Boolean>() {
			public Boolean call() {
				return kept.isFinishing();
			}
		});
		assertEquals(u.getString("id"), prefs().getString("UserID", ""));

		// The user ID stays but the session string is one the launch must reject, so the stored
		// UserID is expected to be cleared.
		prefs().edit().putString("loginSession", "expired").commit();
		final MainActivity dropped = launch(launcher());
		waitFor("the launch", new Callable<Boolean>() {
			public Boolean call() {
				return dropped.isFinishing();
			}
		});
		assertEquals("", prefs().getString("UserID", ""));
	}

	@Test
	public void notificationOpensTheScreenForTheUserType() throws Exception {
		// Each case is the launch extra, the UserType, then the expected screen; UserType 0 from a
		// notification lands on InspireActivity.
		String[][] cases = { { "fromNotify", "2", "ContractProjListActivity" }, { "fromTask", "1", "WorkerJobListActivity" },
				{ "fromNotify", "0", "InspireActivity" }, { "fromAlarm", "1", "CalendarActivity" } };
		for (String[] c : cases) {
			prefs().edit().putInt("UserType", Integer.parseInt(c[1])).commit();
			final MainActivity main = launch(new Intent().putExtra(c[0], true));
			waitFor("the start from " + c[0], new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(main).peekNextStartedActivity() != null;
				}
			});
			// A component in the app's own package has a short class name starting with a dot,
			// which is stripped before comparing with the plain name.
			assertEquals(c[2], shadowOf(main).getNextStartedActivity().getComponent().getShortClassName().replace(".", ""));
		}
	}
}
