/*
 * Drives the nearby-people, filter, map and contact screens against real server accounts. Private
 * helpers fake the device position, fire MessageSync's heartbeat, find and tap list rows, and read
 * the detail card. Most tests register users through the server with fixed coordinates, log one
 * in, and place the device 0.001 degree south of the others. Each then opens a screen and polls
 * with waitFor until the list, the server or a toast reflects the action. Switching user deletes
 * the local contact database first, so contact checks see only what the new user's sync brings
 * back.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** People: nearby users, the filter, connection requests, the map and contacts, for two users on the server. */
public class PeopleTest extends Host {

	/** The device's position, as the network provider reports it. */
	private void locate(double lat, double lng) {
		// Both location permissions are granted and the network provider is enabled with a fresh
		// fix, so code reading the last known network location finds this point.
		shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/**
	 * Turns off both the GPS and network providers so the screens find no location source
	 * available.
	 */
	private void locationOff() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/** A registered user whose device has told the server its position. */
	private JSONObject user(String name, double lat, double lng) throws Exception {
		JSONObject u = register(name, 1);
		// Each new user reports its coordinates with an empty city, so the server's nearby search
		// can place it.
		as(u, "/user/update_location/", "latitude=" + lat, "longitude=" + lng, "city=", "device=android");
		return u;
	}

	/** The alarm's broadcast to MessageSync. */
	private void heartbeat() {
		// The stored synctime is removed before the broadcast, so every call starts with no
		// previous sync time recorded.
		prefs().edit().remove("synctime").commit();
		app().sendBroadcast(new Intent(app(), MessageSync.class).setAction("heartbeat"));
	}

	/** Another user on this device: a fresh contact store, then the log-in screen. */
	private void switchTo(String name) throws Exception {
		// One contact.sqlite file serves whoever is logged in, so it is deleted before the next
		// log-in to keep the previous user's contacts out of the checks.
		app().deleteDatabase("contact.sqlite");
		logIn(name);
	}

	private boolean hasContact(String id) {
		// Opens a ContactDB for a single lookup and closes it before returning, so no connection
		// stays open between polls.
		ContactDB db = new ContactDB(app());
		boolean b = db.haveThisUser(id);
		db.close();
		return b;
	}

	private int contacts(JSONObject u) throws Exception {
		// Asks the server as this user and returns the total count of that user's contacts.
		return as(u, "/user/contacts/").getInt("total");
	}

	private void toast(final String text) throws Exception {
		waitFor("the message " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Matches only the most recent toast, so an earlier toast with this text no longer
				// counts once another has appeared.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The list row that shows this name, once it is there. */
	private View row(final Activity a, int listId, final String name) throws Exception {
		// Polls until a laid-out child of the list has this full name; a row scrolled out of view
		// never matches. The one-element array carries the match out of the anonymous Callable,
		// and when several rows match, the last one scanned wins.
		final ListView lv = (ListView) a.findViewById(listId);
		final View[] found = new View[1];
		waitFor(name + " in the list", new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < lv.getChildCount(); i++)
					if (((TextView) lv.getChildAt(i).findViewById(R.id.user_fullname)).getText().toString().equals(name))
						found[0] = lv.getChildAt(i);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** A tap on a list row: on the view `target` inside it, or near its left edge when 0. */
	private void tap(ListView lv, View row, int target) {
		// x and y are relative to the list. With no target, the point is one pixel inside the
		// row's left and top edges. With a target, the list's screen position is subtracted from
		// the target's and 2 is added, so a button at screen (300, 540) in a list at (0, 200) is
		// touched at (302, 342).
		int x = 1, y = row.getTop() + 1;
		if (target != 0) {
			int[] t = new int[2], l = new int[2];
			row.findViewById(target).getLocationOnScreen(t);
			lv.getLocationOnScreen(l);
			x = t[0] - l[0] + 2;
			y = t[1] - l[1] + 2;
		}
		// A down then a cancel delivers the touch at that point without completing a click
		// gesture; the item click that follows goes through the list's own listener with the row's
		// adapter position and id.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
	}

	/**
	 * Every screen here shows the same detail card under one view ID, so the helpers below work on
	 * the list, map and contact screens alike.
	 */
	private View card(Activity a) {
		return a.findViewById(R.id.contact_detail);
	}

	private String label(Activity a, int id) {
		return ((TextView) card(a).findViewById(id)).getText().toString();
	}

	private void press(Activity a, int id) {
		card(a).findViewById(id).performClick();
	}

	@Test
	public void nearbyUserShowsWithDistanceAndTheDevicePositionReachesTheServer() throws Exception {
		JSONObject a = user("amy", 0, 0);
		as(user("bob", 22.301, 114.17), "/user/put/", "gender=0", "age_range=2");
		user("eve", 22.302, 114.17);
		logIn("amy");
		locate(22.3, 114.17);
		heartbeat();
		waitFor("the own position", new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getString("userLatitude", "").length() > 0;
			}
		});
		waitFor("the position on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The check reads the server's own record, so it passes only after the device's
				// fix has been uploaded, not merely stored in preferences.
				return as(a, "/user/get/", "logid=" + a.getString("id")).getJSONArray("users").getJSONObject(0).getDouble("latitude") == 22.3;
			}
		});
		final HomeActivity home = open(HomeActivity.class);
		View bob = row(home, R.id.user_list, "bob Chan");
		// bob is 0.001 degree of latitude north of the device, roughly 111 metres, which the row
		// shows as 110.7M.
		assertEquals("110.7M", ((TextView) bob.findViewById(R.id.user_distance)).getText().toString());
		// With no request sent yet, bob's row offers the add button.
		assertEquals(View.VISIBLE, bob.findViewById(R.id.add_button).getVisibility());
		ListView list = (ListView) home.findViewById(R.id.user_list);
		tap(list, bob, 0);
		assertEquals("Male", label(home, R.id.gender_label));
		press(home, R.id.close_button);
		tap(list, row(home, R.id.user_list, "eve Chan"), 0);
		// eve never set a gender or an age range, so her card hides both rows.
		assertNoGenderOrAge(home);
	}

	/** The card shows neither row for a user who gave no gender or age range. */
	private void assertNoGenderOrAge(Activity a) {
		assertEquals(View.GONE, card(a).findViewById(R.id.gender_row).getVisibility());
		assertEquals(View.GONE, card(a).findViewById(R.id.age_range_row).getVisibility());
	}

	@Test
	public void requestReachesTheOtherUserWhoAcceptsAndBothBecomeContacts() throws Exception {
		final JSONObject a = user("amy", 0, 0), b = user("bob", 22.301, 114.17);
		logIn("amy");
		locate(22.3, 114.17);
		HomeActivity home = open(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.user_list);
		tap(list, row(home, R.id.user_list, "bob Chan"), 0);
		assertEquals(View.VISIBLE, card(home).getVisibility());
		assertEquals("bob Chan", label(home, R.id.display_name_label));
		// Connect reveals the send button on the card; sending then toasts that the request went
		// out.
		press(home, R.id.connect_button);
		assertEquals(View.VISIBLE, card(home).findViewById(R.id.send_button).getVisibility());
		press(home, R.id.send_button);
		toast("Request has been Sent");
		// Tapping add on the same row opens the ask form on the card, and a second send is refused
		// as pending because a request is already outstanding.
		tap(list, row(home, R.id.user_list, "bob Chan"), R.id.add_button);
		assertEquals("Ask for connection with", label(home, R.id.titleTextview));
		press(home, R.id.send_button);
		toast("Pending request");

		// bob logs in on the same device with an empty contact store and sees amy's request as an
		// approval panel in her row.
		switchTo("bob");
		final HomeActivity bobHome = open(HomeActivity.class);
		View amy = row(bobHome, R.id.user_list, "amy Chan");
		assertEquals(View.VISIBLE, amy.findViewById(R.id.approval_panel).getVisibility());
		tap((ListView) bobHome.findViewById(R.id.user_list), amy, R.id.accept_button);
		// Accepting must link both users on the server with exactly one contact each, and store
		// amy in bob's local store.
		waitFor("both linked on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return contacts(a) == 1 && contacts(b) == 1;
			}
		});
		assertTrue(hasContact(a.getString("id")));

		// Back as amy, the contact store is empty again, so a heartbeat sync has to bring bob in
		// before his card offers chat.
		switchTo("amy");
		heartbeat();
		waitFor("bob in amy's contacts", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return hasContact(b.getString("id"));
			}
		});
		home = open(HomeActivity.class);
		tap((ListView) home.findViewById(R.id.user_list), row(home, R.id.user_list, "bob Chan"), 0);
		press(home, R.id.chat_button);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen is keyed by the other user's server ID, passed in the ID extra.
		assertEquals(b.getString("id"), chat.getStringExtra("ID"));
	}

	@Test
	public void rejectedRequestLeavesTheListAndBlocksTheSender() throws Exception {
		JSONObject a = user("amy", 22.301, 114.17), b = user("bob", 0, 0);
		// The request goes straight through the server, so bob's list opens with amy's row already
		// waiting.
		as(a, "/request/send/", "to=" + b.getString("id"), "req_msg=");
		logIn("bob");
		locate(22.3, 114.17);
		final HomeActivity home = open(HomeActivity.class);
		tap((ListView) home.findViewById(R.id.user_list), row(home, R.id.user_list, "amy Chan"), R.id.reject_button);
		waitFor("the row gone", new Callable<Boolean>() {
			public Boolean call() {
				return !shows(home, "amy Chan");
			}
		});
		waitFor("the request closed on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// An empty in-range list for bob at the device's position means the request no
				// longer shows on the server either.
				return as(b, "/user/inrange/", "lat=22.3", "long=114.17").getJSONArray("userList").length() == 0;
			}
		});
		// A second request from amy is refused, and no contact was created on bob's side.
		assertEquals("fail", as(a, "/request/send/", "to=" + b.getString("id"), "req_msg=").getString("status"));
		assertEquals(0, contacts(b));
	}

	/** Taps the filter rows, age ranges or moods, with these texts (each tap turns a row on or off). */
	private void toggle(final FilterActivity f, String... texts) throws Exception {
		// Waits until the five age rows are built. Then, for each text, it taps every row whose
		// label matches in both the age list and the mood list.
		final ViewGroup ages = (ViewGroup) f.findViewById(R.id.age_range_list);
		waitFor("the filter rows", new Callable<Boolean>() {
			public Boolean call() {
				return ages.getChildCount() == 5;
			}
		});
		for (String t : texts)
			for (ViewGroup rows : new ViewGroup[] { ages, (ViewGroup) f.findViewById(R.id.mood_list) })
				for (int i = 0; i < rows.getChildCount(); i++)
					if (((TextView) rows.getChildAt(i).findViewById(R.id.item_text)).getText().toString().equals(t))
						rows.getChildAt(i).performClick();
	}

	@Test
	public void filterNarrowsTheNearbyListOrSaysNothingMatches() throws Exception {
		user("amy", 0, 0);
		// bob has age range 2 and interest 1, and cat has age range 3 and interest 2, so age and
		// mood each tell them apart.
		as(user("bob", 22.301, 114.17), "/user/put/", "age_range=2", "interests=1");
		as(user("cat", 22.302, 114.17), "/user/put/", "age_range=3", "interests=2");
		// Launching MainActivity first caches the mood list under INTERESTS before the filter
		// screen is opened.
		open(MainActivity.class);
		waitFor("the moods loaded at launch", new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getString("INTERESTS", "").length() > 0;
			}
		});
		logIn("amy");
		locate(22.3, 114.17);
		FilterActivity filter = open(FilterActivity.class);
		// These four taps leave only 31-40 chosen among the ages, which is saved as filter_age 2
		// once applied.
		toggle(filter, "18-30", "41-50", "51-60", "61 or above");
		ViewGroup moods = (ViewGroup) filter.findViewById(R.id.mood_list);
		// Four moods are listed, each with its icon bitmap already loaded.
		assertEquals(4, moods.getChildCount());
		assertTrue(((BitmapDrawable) ((ImageView) moods.getChildAt(0).findViewById(R.id.item_icon)).getDrawable()).getBitmap() != null);
		click(filter, R.id.apply_filter);
		assertEquals("2", prefs().getString("filter_age", ""));
		final HomeActivity home = (HomeActivity) next(filter);
		assertTrue(home.getIntent().getBooleanExtra("filter", false));
		View bob = row(home, R.id.user_list, "bob Chan");
		assertEquals(View.VISIBLE, bob.findViewById(R.id.map_located).getVisibility());
		assertFalse(shows(home, "cat Chan"));
		tap((ListView) home.findViewById(R.id.user_list), bob, 0);
		assertTrue(label(home, R.id.interests_label).contains("DIY"));

		// bob's age range stays chosen, his mood doesn't
		toggle(filter, "41-50", "DIY");
		click(filter, R.id.apply_filter);
		final HomeActivity byMood = (HomeActivity) next(filter);
		// cat matches 41-50 and a mood that is still on, while bob's DIY mood is now off.
		row(byMood, R.id.user_list, "cat Chan");
		assertFalse(shows(byMood, "bob Chan"));

		// Turning off both chosen ages and the remaining three moods leaves nothing selected,
		// which is refused with a toast instead of opening the list.
		toggle(filter, "31-40", "41-50", "Interior design", "Gardening", "Cooking");
		click(filter, R.id.apply_filter);
		toast("Please select filter");
		// With only 18-30 back on, no registered user falls in that range, so the list shows the
		// no-match message, which leads back to the filter.
		toggle(filter, "18-30");
		click(filter, R.id.apply_filter);
		final HomeActivity none = (HomeActivity) next(filter);
		waitFor("the no-match message", new Callable<Boolean>() {
			public Boolean call() {
				return shows(none, "No matches found. Wanna refine your search?");
			}
		});
		click(none, R.id.empty_message);
		assertEquals(FilterActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mapShowsOwnPositionAndAMarkerPerUserThatOpensTheCard() throws Exception {
		user("amy", 0, 0);
		as(user("bob", 22.301, 114.17), "/user/put/", "gender=0", "age_range=2");
		user("eve", 22.302, 114.17);
		logIn("amy");
		locate(22.3, 114.17);
		MapActivity map = open(MapActivity.class);
		// The map object used here exposes its markers, circles, camera and click listener as
		// fields, which the assertions read directly.
		final GoogleMap g = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_view)).getMap();
		waitFor("bob's marker", new Callable<Boolean>() {
			public Boolean call() {
				// Index 0 is the device's own position and bob is at index 1, so three markers
				// mean both bob and eve have arrived.
				return g.markers.size() == 3 && "bob Chan".equals(g.markers.get(1).title);
			}
		});
		assertEquals(1, g.circles.size());
		assertEquals(22.3, g.markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(22.3, g.cameraTarget.latitude, 1e-9);
		// One circle and a zoom of 17.5 centred on the device; with no location, the location-off
		// test expects a zoom of 1 and no markers.
		assertEquals(17.5f, g.cameraZoom, 0);
		Marker bob = g.markers.get(1);
		assertEquals(22.301, bob.getPosition().latitude, 1e-9);
		g.markerClickListener.onMarkerClick(bob);
		assertEquals(View.VISIBLE, card(map).getVisibility());
		assertEquals("bob Chan", label(map, R.id.display_name_label));
		assertEquals("31-40", label(map, R.id.age_range_label));
		press(map, R.id.close_button);
		assertEquals(View.GONE, card(map).getVisibility());
		g.markerClickListener.onMarkerClick(g.markers.get(2));
		assertNoGenderOrAge(map);
		press(map, R.id.close_button);
		g.markerClickListener.onMarkerClick(bob);
		// The card opened from a marker sends requests just as the list's card does.
		press(map, R.id.connect_button);
		press(map, R.id.send_button);
		toast("Request has been Sent");
	}

	@Test
	public void requestThatCannotBeSentUncoversTheScreen() throws Exception {
		user("amy", 0, 0);
		user("bob", 22.301, 114.17);
		logIn("amy");
		locate(22.3, 114.17);
		final HomeActivity home = open(HomeActivity.class);
		// Opens the ask form on the list screen, then the map's card as well, so two sends are
		// waiting once the network goes off.
		tap((ListView) home.findViewById(R.id.user_list), row(home, R.id.user_list, "bob Chan"), R.id.add_button);
		final MapActivity map = open(MapActivity.class);
		final GoogleMap g = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_view)).getMap();
		waitFor("bob's marker", new Callable<Boolean>() {
			public Boolean call() {
				return g.markers.size() == 2;
			}
		});
		g.markerClickListener.onMarkerClick(g.markers.get(1));
		press(map, R.id.connect_button);
		offline();
		press(home, R.id.send_button);
		press(map, R.id.send_button);
		// Right after the sends, both screens are covered as busy; each failing request must then
		// lift the cover on its own screen.
		assertTrue(covered(home) && covered(map));
		waitFor("both screens uncovered", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !covered(home) && !covered(map);
			}
		});
	}

	@Test
	public void closedNearbyListAndMapStopTheirRefresh() throws Exception {
		user("amy", 0, 0);
		logIn("amy");
		locate(22.3, 114.17);
		// Each screen runs through its whole life and is destroyed straight away, so any refresh
		// it scheduled must be cancelled.
		Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().pause().stop().destroy();
		Robolectric.buildActivity(MapActivity.class, new Intent(app(), MapActivity.class)).setup().pause().stop().destroy();
		idle(2000); // their last list loads land
		// After 25 seconds of main-looper time, getNextScheduledTaskTime returning zero means no
		// task remains queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals("nothing left to run on the main thread", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void devicePositionReachesTheServerWhereCommasMarkDecimals() throws Exception {
		Locale before = Locale.getDefault();
		// The German default locale writes decimals with a comma, so 22.3 formatted by locale
		// becomes 22,3, yet the server must still record 22.3. The old default is restored in
		// finally so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			final JSONObject a = user("amy", 0, 0);
			logIn("amy");
			locate(22.3, 114.17);
			heartbeat();
			waitFor("the position on the server", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return as(a, "/user/get/", "logid=" + a.getString("id")).getJSONArray("users").getJSONObject(0).getDouble("latitude") == 22.3;
				}
			});
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void locationOffOrNobodyNearShowTheirMessages() throws Exception {
		user("amy", 0, 0);
		logIn("amy");
		locationOff();
		HomeActivity home = open(HomeActivity.class);
		// With location off, both screens show the no-location message; the list's message opens
		// the system location settings.
		assertEquals(View.VISIBLE, home.findViewById(R.id.no_location_message).getVisibility());
		click(home, R.id.no_location_message);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
		MapActivity map = open(MapActivity.class);
		assertEquals(View.VISIBLE, map.findViewById(R.id.no_location_message).getVisibility());
		GoogleMap g = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map_view)).getMap();
		assertEquals(0, g.markers.size());
		assertEquals(1f, g.cameraZoom, 0);

		// Once a position exists but nobody else is registered near it, the list shows its
		// nobody-near message and hides the no-location one.
		locate(22.3, 114.17);
		final HomeActivity alone = open(HomeActivity.class);
		waitFor("the nobody-near message", new Callable<Boolean>() {
			public Boolean call() {
				return shows(alone, "Oops...There's no Juz InTown user nearby.");
			}
		});
		assertEquals(View.GONE, alone.findViewById(R.id.no_location_message).getVisibility());
	}

	@Test
	public void contactListShowsDetailsOpensChatAndRemovesOnBothSides() throws Exception {
		final JSONObject a = user("amy", 22.3, 114.17), b = user("bob", 22.301, 114.17);
		// bob's profile gives his card a profession, a brief, gender Male and age range 31-40 to
		// check.
		as(b, "/user/put/", "profession=Plumber", "profile=Fixes pipes", "gender=0", "age_range=2");
		as(a, "/request/send/", "to=" + b.getString("id"), "req_msg=");
		// The request and acceptance go through the server directly, so amy learns of bob only
		// through the heartbeat sync.
		as(b, "/request/accept/", "to=" + a.getString("id"));
		logIn("amy");
		heartbeat();
		waitFor("bob in amy's contacts", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return hasContact(b.getString("id"));
			}
		});
		final ContactActivity c = open(ContactActivity.class);
		ListView list = (ListView) c.findViewById(R.id.contact_list);
		tap(list, row(c, R.id.contact_list, "bob Chan"), 0);
		waitFor("bob's details", new Callable<Boolean>() {
			public Boolean call() {
				return card(c).getVisibility() == View.VISIBLE && label(c, R.id.profession_label).equals("Plumber");
			}
		});
		assertEquals("Fixes pipes", label(c, R.id.user_brief_label));
		assertEquals("Male", label(c, R.id.gender_label));
		assertEquals("31-40", label(c, R.id.age_range_label));
		press(c, R.id.topTitleBar);
		tap(list, row(c, R.id.contact_list, "bob Chan"), R.id.chat_button);
		Intent chat = shadowOf(c).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(b.getString("id"), chat.getStringExtra("ID"));

		tap(list, row(c, R.id.contact_list, "bob Chan"), 0);
		waitFor("bob's details", new Callable<Boolean>() {
			public Boolean call() {
				return card(c).getVisibility() == View.VISIBLE;
			}
		});
		// The top-right button asks for confirmation, and its positive button must remove bob
		// locally and drop the link on the server for both sides.
		press(c, R.id.topRightButton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("bob removed here and on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !shows(c, "bob Chan") && !hasContact(b.getString("id")) && contacts(a) == 0 && contacts(b) == 0;
			}
		});

		// Relinking and restoring puts bob back in the local store; then bob clears amy on the
		// server, and opening the contact list must drop him here too.
		as(a, "/request/send/", "to=" + b.getString("id"), "req_msg=");
		as(b, "/request/accept/", "to=" + a.getString("id"));
		new ContactRestore(app()).run();
		as(b, "/contact/clear/", "to=" + a.getString("id"));
		open(ContactActivity.class);
		waitFor("bob dropped after he removed amy", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !hasContact(b.getString("id"));
			}
		});
	}

	@Test
	public void contactRemovalOrRestoreWithNoServerGivesUp() throws Exception {
		final JSONObject a = user("amy", 22.3, 114.17), b = user("bob", 22.301, 114.17);
		as(a, "/request/send/", "to=" + b.getString("id"), "req_msg=");
		as(b, "/request/accept/", "to=" + a.getString("id"));
		logIn("amy");
		new ContactRestore(app()).run();
		final ContactActivity c = open(ContactActivity.class);
		tap((ListView) c.findViewById(R.id.contact_list), row(c, R.id.contact_list, "bob Chan"), 0);
		waitFor("bob's details", new Callable<Boolean>() {
			public Boolean call() {
				return card(c).getVisibility() == View.VISIBLE;
			}
		});
		press(c, R.id.topRightButton);
		// The network goes off between opening the dialog and confirming it, so the removal fails,
		// shows a network error, lifts the busy cover and keeps bob stored.
		offline();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("Network error, please try again");
		waitFor("the busy cover down", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !covered(c);
			}
		});
		assertTrue(hasContact(b.getString("id")));

		// ContactRestore runs offline on its own thread; if it is still running after 10 seconds,
		// it counts as retrying without end.
		Thread restore = new Thread(new ContactRestore(app()));
		restore.start();
		restore.join(10000);
		assertFalse("contact restore still retrying", restore.isAlive());
	}

	@Test
	public void contactRowWithNeitherInterestsNorStatusShowsNoStatus() throws Exception {
		// Built directly, without a server: amy has a status, while bob has neither a status nor
		// interests.
		ContactList a = new ContactList(app()), b = new ContactList(app());
		a.displayName = "amy Chan";
		a.userStatus = "Out of town";
		b.displayName = "bob Chan";
		ContactListAdapter adp = new ContactListAdapter(app(), R.layout.row_contactlist, Arrays.asList(a, b));
		ListView lv = new ListView(app());
		View row = adp.getView(0, null, lv);
		assertEquals("Out of town", text(row, R.id.user_status));
		// amy's row view is passed back as the recycled view for bob, so her status must be
		// cleared rather than left showing.
		assertEquals("", text(adp.getView(1, row, lv), R.id.user_status));
	}

	@Test
	public void askForConnectionScreenSendsTheRequest() throws Exception {
		user("amy", 0, 0);
		JSONObject b = user("bob", 0, 0);
		logIn("amy");
		// The ask screen takes the other user's ID, picture name, display name, profession,
		// interests and description as extras.
		Intent i = new Intent().putExtra("ID", b.getString("id")).putExtra("avatorName", "").putExtra("displayName", "bob Chan")
				.putExtra("profession", "Plumber").putExtra("interests", "").putExtra("desc", "Fixes pipes");
		RequestAddFriendActivity ask = open(RequestAddFriendActivity.class, i);
		assertTrue(shows(ask, "Fixes pipes"));
		click(ask, R.id.send_button);
		toast("Request has been Sent");
		// A sent request closes the screen, and the same request sent again is refused as pending.
		assertTrue(ask.isFinishing());
		ask = open(RequestAddFriendActivity.class, i);
		click(ask, R.id.send_button);
		toast("Pending request");

		// Without the picture-name extra, the screen still opens and shows the name.
		i.removeExtra("avatorName");
		final RequestAddFriendActivity noPicture = open(RequestAddFriendActivity.class, i);
		assertTrue(shows(noPicture, "bob Chan"));
		offline();
		click(noPicture, R.id.send_button);
		assertTrue(covered(noPicture));
		waitFor("the busy cover down", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !covered(noPicture);
			}
		});
		// A send that fails offline lifts the busy cover but leaves the screen open.
		assertFalse(noPicture.isFinishing());
	}
}
