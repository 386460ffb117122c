/*
 * Robolectric tests drive the worker's job list and the trip calendar against the local stub
 * server. Before each test, a contractor (carl) and a worker (wing) are registered. Each test then
 * logs in through Host.logIn and opens screens with show, which records every controller so the
 * @After step can pause them. Jobs are seeded by project (a paid charge, a project, one job per
 * category), and trips by seedTrip (the server plus the local CalendarDB). Results are checked
 * against the server's held trips (read by reflection in trip), alarm and notification shadows,
 * toasts and the visible text. Calendar tests that declare Places get fixed Geocoder answers.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** A worker's open jobs and applications, and the trip calendar with its reminder (on a phone-sized screen). */
@Config(qualifiers = "w360dp-h760dp")
public class JobsCalendarTest extends Host {

	/**
	 * Geocoder answers. Robolectric's ShadowGeocoder answers only what a test set on the same
	 * Geocoder, and the app makes a new one per look-up. Here every point is in Central, and a
	 * name resolves to Central when Central's name starts with it (the district in one address
	 * line, then a pier there in two).
	 */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * The max argument is ignored. The result is always one Central address at the exact point
		 * asked, with no address lines, so a map tap at 22.28, 114.15 names Central and keeps that
		 * point.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			return Arrays.asList(central(lat, lng));
		}

		/**
		 * Only Central is known: any other name gives an empty list, which the trip dialog reports
		 * as not a valid destination.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> l = new ArrayList<Address>();
			// The name is lower-cased with a fixed locale so the prefix test does not depend on
			// the device locale. For example, "centr" is a prefix of "central" and matches, while
			// "Nowhere" becomes "nowhere" and does not.
			if ("central".startsWith(name.toLowerCase(Locale.ENGLISH))) {
				// The first result's point, 22.282, 114.158, is the one the saves in
				// destinationIsCheckedBeforeSaving are expected to store.
				l.add(central(22.282, 114.158, "Queen's Road Central"));
				// The second result carries two address lines, which
				// placeSearchListsEveryAddressLineOfEachResult expects to see listed.
				l.add(central(22.287, 114.161, "Central Pier 7", "Man Kwong Street"));
			}
			return l;
		}

		/**
		 * The locality is always Central; the lines fill address indexes 0, 1 and so on in the
		 * given order, and none are set when no lines are given.
		 */
		private static Address central(double lat, double lng, String... lines) {
			Address a = new Address(Locale.ENGLISH);
			a.setLocality("Central");
			a.setLatitude(lat);
			a.setLongitude(lng);
			for (int i = 0; i < lines.length; i++)
				a.setAddressLine(i, lines[i]);
			return a;
		}
	}

	/**
	 * The toast text the job list shows when a tab load cannot reach the server; it is compared
	 * for equality with the latest toast.
	 */
	private static final String NO_NET = "不成功，請檢查網絡連線後再試";

	/**
	 * carl is registered with type 2 and creates projects and accepts applications; wing has type
	 * 1 and is the worker who logs in.
	 */
	private JSONObject carl, wing;
	/**
	 * Holds every controller built in this class so leaveScreens can pause each one after the
	 * test.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/**
	 * JUnit runs Host.startServer first, so both accounts are registered on the server started for
	 * this test.
	 */
	@Before
	public void people() throws Exception {
		carl = register("carl", 2);
		wing = register("wing", 1);
	}

	/**
	 * Runs before Host.stopServer, so screens are paused while the server is still up.
	 */
	@After
	public void leaveScreens() {
		for (ActivityController<?> c : screens)
			c.pause();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void workerAppliesForOneOpenJobAndDeclinesAnother() throws Exception {
		// Two jobs in categories 2 and 3; the returned ids follow that order.
		String[] jobs = project("Tai Koo flat", 2, 3);
		logIn("wing");
		final WorkerJobListActivity list = show(WorkerJobListActivity.class, new Intent());
		waitFor("the open jobs", () -> rows(list) == 2 && shows(list, "快D報名！"));

		// details, then decline the air-con job (the newest comes first)
		itemClick(list, 0);
		// The apply popup shows the job's details, including the contractor's full name, which
		// register forms by appending " Chan".
		assertTrue(shows(list, "冷氣安裝"));
		assertTrue(shows(list, "carl Chan"));
		// Declining the newest job (category 3) must drop it both from the list and from the
		// server's task list for wing.
		click(list.findViewById(R.id.popup_apply_task), R.id.reject_button);
		waitFor("the decline", () -> rows(list) == 1 && !visible(list, R.id.popup_apply_task));
		assertEquals(1, as(wing, "/reno/tasklist/").getJSONArray("jobs").length());

		// details, apply, confirm
		itemClick(list, 0);
		// Apply does not send at once: a confirming dialog titled with the project name appears
		// first.
		click(list.findViewById(R.id.popup_apply_task), R.id.apply_button);
		assertTrue(visible(list, R.id.popup_dialog));
		assertTrue(text(list.findViewById(R.id.popup_dialog), R.id.dialog_title).contains("Tai Koo flat"));
		click(list, R.id.dialog_yes_button);
		waitFor("the application", () -> rows(list) == 0 && !visible(list, R.id.popup_apply_task));

		// the contractor has it; the worker sees it pending under the applications
		JSONArray appli = as(carl, "/api/get_applications/", "job_id=" + jobs[0]).getJSONArray("appli");
		assertEquals("wing Chan", appli.getJSONObject(0).getString("picker_name"));
		// The right tab lists the worker's own applications; the pending status text appears
		// there.
		click(list, R.id.right_tab);
		waitFor("my applications", () -> shows(list, "待確認"));
		itemClick(list, 0);
		assertTrue(text(list.findViewById(R.id.popup_apply_status), R.id.dialog_desp).contains("等待確認中"));
	}

	@Test
	public void confirmedApplicationLeadsToTheContractor() throws Exception {
		String job = project("Tai Koo flat", 2)[0];
		// The application and its acceptance go straight to the server, so the list opens on an
		// already-confirmed job.
		as(wing, "/reno/jobapply/", "job_id=" + job);
		as(carl, "/api/creatoraccept/", "job_id=" + job, "picker_id=" + wing.getString("id"));
		logIn("wing");
		// an earlier job whose id contains this one's was seen already
		prefs().edit().putString("readed_confirm", "1" + job).commit();
		// Only create runs here, so the adapter exists and the observer below is attached before
		// start and resume trigger the first load.
		ActivityController<WorkerJobListActivity> ac = Robolectric.buildActivity(WorkerJobListActivity.class,
				new Intent(app(), WorkerJobListActivity.class)).create();
		screens.add(ac);
		final WorkerJobListActivity list = ac.get();
		// the open jobs land first (cleared, then filled), as the user sees them before switching tab
		final int[] changes = {0};
		((ListView) list.findViewById(R.id.job_list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		// The remaining lifecycle steps that Host.open's setup would have run in one go.
		ac.start().postCreate(null).resume().visible();
		waitFor("the open jobs", () -> changes[0] >= 2);
		click(list, R.id.right_tab);
		waitFor("my applications", () -> shows(list, "已確認"));

		itemClick(list, 0);
		// The status popup of a confirmed job says so, and its OK button marks the job as seen.
		assertTrue(text(list.findViewById(R.id.popup_apply_status), R.id.dialog_desp).contains("已被確認"));
		click(list.findViewById(R.id.popup_apply_status), R.id.ok_button);
		// The seen list grows by a comma and this id, for example "15,5" after "15" when the job
		// is 5.
		assertEquals("1" + job + "," + job, prefs().getString("readed_confirm", ""));
		View contacts = list.findViewById(R.id.popup_job_contacts);
		assertTrue(visible(list, R.id.popup_job_contacts));

		// getNextStartedActivity removes the intent it returns, so each button's assertion reads
		// the intent that button started.
		click(contacts, R.id.add_cal_button);
		Intent cal = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, cal.getAction());
		assertTrue(cal.getStringExtra(CalendarContract.Events.TITLE).startsWith("Tai Koo flat"));
		click(contacts, R.id.go_chat_button);
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), chat.getComponent().getClassName());
		// The chat screen is opened with the contractor's user id.
		assertEquals(carl.getString("id"), chat.getStringExtra("ID"));
		click(contacts, R.id.phone_call_button);
		assertEquals("tel", shadowOf(list).getNextStartedActivity().getData().getScheme());

		// once seen, the row leads straight to the contractor
		click(contacts, R.id.close_button);
		itemClick(list, 0);
		assertTrue(visible(list, R.id.popup_job_contacts));
		assertFalse(visible(list, R.id.popup_apply_status));
	}

	@Test
	public void taskSyncMarksANewJobAndTheListReloads() throws Exception {
		logIn("wing");
		final WorkerJobListActivity list = show(WorkerJobListActivity.class, new Intent());
		// The list is shown empty before the job exists, so the later reload can only come from
		// the sync.
		waitFor("the empty list", () -> shows(list, "未有判頭吹雞"));
		String job = project("Tai Koo flat", 2)[0];

		// The heartbeat broadcast is delivered to MessageSync directly rather than through the
		// system.
		new MessageSync().onReceive(app(), new Intent("heartbeat"));
		waitFor("the new job", () -> shows(list, "Tai Koo flat"));
		// The sync records the newest job id it has seen.
		assertEquals(Long.parseLong(job), prefs().getLong("taskLastID", 0));
		waitFor("the notification", () -> shadowOf(notifications()).getNotification(32668) != null);
		Notification n = shadowOf(notifications()).getNotification(32668);
		// The notification's tap intent carries fromTask set to true.
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("fromTask", false));
	}

	@Test
	public void tabLoadsWithoutAConnectionAreToldAndUncoverTheScreen() throws Exception {
		project("Tai Koo flat", 2);
		logIn("wing");
		final WorkerJobListActivity list = show(WorkerJobListActivity.class, new Intent());
		// The first load happens online; only the tab switches run offline.
		waitFor("the open jobs", () -> rows(list) == 1);
		offline();
		click(list, R.id.right_tab);
		// Each failed load must show the no-connection toast and also take the busy cover down.
		waitFor("my applications' failure told", () -> NO_NET.equals(ShadowToast.getTextOfLatestToast()) && !covered(list));
		// Cleared so the second wait cannot be satisfied by the first failure's toast.
		ShadowToast.reset();
		click(list, R.id.left_tab);
		waitFor("the open jobs' failure told", () -> NO_NET.equals(ShadowToast.getTextOfLatestToast()) && !covered(list));
	}

	// ---------------------------------------------------------------- calendar

	@Test
	@Config(shadows = Places.class)
	public void tripAddedWithAMapPickShowsOnItsDayAfterReopening() throws Exception {
		logIn("wing");
		CalendarActivity cal = show(CalendarActivity.class, new Intent());
		// The month buttons read touches, so performClick is not enough and tap sends the touch
		// events.
		tap(cal.findViewById(R.id.next_month_btn));
		click(cal, R.id.add_button);
		View add = cal.findViewById(R.id.add_schedule);
		pickTime(cal, add, 9, 30);

		click(add, R.id.place_btn);
		assertTrue(visible(cal, R.id.place_view));
		// The map click goes through the listener the app registered, which must leave exactly one
		// marker.
		map(cal).mapClickListener.onMapClick(new LatLng(22.28, 114.15));
		assertEquals(1, map(cal).markers.size());
		click(cal.findViewById(R.id.place_view), R.id.back_button);
		// Going back names the picked point by its locality, as Places.getFromLocation returns it.
		assertEquals("Central", text(add, R.id.trip_dest));
		click(add, R.id.save_button);

		final String day = nextMonthDay();
		// Waits until the server holds the trip under id 1 with the next-month day, the picked
		// time, the place and the tapped point.
		waitFor("the trip on the server", () -> trip(1).startsWith(day + " 09:30 Central 22.28 114.15"));
		click(cal, R.id.topMenuButton);
		choose("Trip calendar");
		// Reopening goes through the top menu, so the calendar is rebuilt and must load the trip
		// anew.
		final Activity again = next(cal);
		idle(300);
		// The reopened screen starts on the current month, where the trip must not appear.
		assertFalse(shows(again, "Central"));
		tap(again.findViewById(R.id.next_month_btn));
		waitFor("the trip on its day", () -> shows(again, "09:30") && shows(again, "Central"));
		tap(again.findViewById(R.id.previous_month_btn));
		waitFor("today without it", () -> !shows(again, "Central"));
	}

	@Test
	@Config(shadows = Places.class)
	public void destinationIsCheckedBeforeSaving() throws Exception {
		logIn("wing");
		CalendarActivity cal = show(CalendarActivity.class, new Intent());
		click(cal, R.id.add_button);
		View add = cal.findViewById(R.id.add_schedule);
		// Each save attempt answers with a toast: an empty destination first, then an unknown one.
		click(add, R.id.save_button);
		assertEquals("Please input destination", ShadowToast.getTextOfLatestToast());
		typeDest(add, "Nowhere");
		click(add, R.id.save_button);
		assertEquals("Please input a valid destination", ShadowToast.getTextOfLatestToast());
		typeDest(add, "centr");
		click(add, R.id.save_button);
		// A name that matches only as a prefix is replaced by the look-up's locality and the
		// dialog stays open, so the user must save again.
		assertEquals("Is it what you mean?", ShadowToast.getTextOfLatestToast());
		assertEquals("Central", text(add, R.id.trip_dest));
		assertTrue(visible(cal, R.id.add_schedule));
		click(add, R.id.save_button);
		// No time was picked, so the trip is stored at 00:00 with the first look-up result's
		// point.
		waitFor("the trip on the server", () -> trip(1).contains(" 00:00 Central 22.282 114.158"));
		// a place typed just as the look-up names it keeps the look-up's point too
		click(cal, R.id.add_button);
		typeDest(add, "Central");
		click(add, R.id.save_button);
		waitFor("the second trip on the server", () -> trip(2).contains(" 00:00 Central 22.282 114.158"));
	}

	@Test
	@Config(shadows = Places.class)
	public void placeSearchListsEveryAddressLineOfEachResult() throws Exception {
		logIn("wing");
		CalendarActivity cal = show(CalendarActivity.class, new Intent());
		click(cal, R.id.add_button);
		click(cal.findViewById(R.id.add_schedule), R.id.place_btn);
		EditText place = (EditText) cal.findViewById(R.id.place_view).findViewById(R.id.place_name);
		place.setText("centr");
		place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(shows(cal, "Central, Queen's Road Central"));
		assertTrue(shows(cal, "Central, Central Pier 7") && shows(cal, "Man Kwong Street"));
	}

	@Test
	public void tripEditedWithAReminderThenDeleted() throws Exception {
		logIn("wing");
		// A trip at 10:00 with a five-minute reminder, present both on the server and in the local
		// database.
		long id = seedTrip(nextMonthDay(), "10:00", 5);
		final CalendarActivity cal = show(CalendarActivity.class, new Intent());
		tap(cal.findViewById(R.id.next_month_btn));
		waitFor("the trip", () -> shows(cal, "Central"));
		itemClick(cal, R.id.schedule_list, 0);
		View edit = cal.findViewById(R.id.edit_schedule);
		assertTrue(visible(cal, R.id.edit_schedule));
		// The edit dialog shows the stored reminder offset.
		assertEquals("5 mins before", text(edit, R.id.reminder_before));

		pickTime(cal, edit, 11, 15);
		click(edit, R.id.reminder_before);
		choose("30 mins before");
		click(edit, R.id.save_button);
		// The server must hold the new time, and the local record both the new offset and the new
		// time.
		waitFor("the change on the server", () -> trip(id).startsWith(nextMonthDay() + " 11:15 Central"));
		waitFor("the change saved", () -> db().getRecord(id).reminderBefore == 30);
		assertEquals("11:15", db().getRecord(id).schTime);

		// The heartbeat is what schedules trip alarms from the stored records.
		new MessageSync().onReceive(app(), new Intent("heartbeat"));
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		waitFor("the trip alarm", () -> tripAlarm(alarms) != null);

		itemClick(cal, R.id.schedule_list, 0);
		// The top-right button deletes after a confirming dialog; once deleted, the list is empty
		// and the local record is gone.
		click(edit, R.id.topRightButton);
		AlertDialog yes = (AlertDialog) ShadowDialog.getLatestDialog();
		yes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
		assertEquals(0, ((ListView) cal.findViewById(R.id.schedule_list)).getCount());
		assertEquals(null, db().getRecord(id));
		// the deleted trip's alarm still goes off, and reminds of nothing
		alarms.fireAlarm(tripAlarm(alarms));
		idle(200);
		assertEquals(null, shadowOf(notifications()).getNotification(32667));
	}

	@Test
	public void tripEditSavedWithoutAConnectionIsToldAndKeepsItsStoredTime() throws Exception {
		logIn("wing");
		long id = seedTrip(nextMonthDay(), "10:00", 5);
		final CalendarActivity cal = show(CalendarActivity.class, new Intent());
		tap(cal.findViewById(R.id.next_month_btn));
		waitFor("the trip", () -> shows(cal, "Central"));
		itemClick(cal, R.id.schedule_list, 0);
		View edit = cal.findViewById(R.id.edit_schedule);
		pickTime(cal, edit, 11, 15);
		// Going offline only after the dialog is filled means only the save itself fails.
		offline();
		click(edit, R.id.save_button);
		waitFor("the failure told", () -> "Network error, please try again".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the list shows the stored 10:00 again instead of the edited 11:15.
		waitFor("the stored time in the list", () -> shows(cal, "10:00") && !shows(cal, "11:15"));
		assertEquals("10:00", db().getRecord(id).schTime);
	}

	@Test
	public void reminderFiresTheAlarmWhoseNotificationOpensTheCalendar() throws Exception {
		logIn("wing");
		long id = seedTrip(nextMonthDay(), "10:00", 30);
		new MessageSync().onReceive(app(), new Intent("heartbeat"));
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		waitFor("the trip alarm", () -> tripAlarm(alarms) != null);
		ShadowAlarmManager.ScheduledAlarm alarm = tripAlarm(alarms);
		// A 30-minute reminder for 10:00 is due at 09:30 that day, parsed in the default time zone
		// as the alarm time is.
		long due = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(nextMonthDay() + " 09:30").getTime();
		assertEquals(due, alarm.getTriggerAtMs());
		// The alarm's intent names the trip by the id the server returned.
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getLongExtra("Calendar_ID", 0));

		alarms.fireAlarm(alarm);
		waitFor("the reminder", () -> shadowOf(notifications()).getNotification(32667) != null);
		Notification n = shadowOf(notifications()).getNotification(32667);
		// The reminder text is the trip time followed by the destination.
		assertEquals("10:00 Central", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Opening MainActivity with the notification's tap intent must lead on to the calendar
		// screen.
		final MainActivity main = show(MainActivity.class, tap);
		waitFor("the calendar", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(CalendarActivity.class, next(main).getClass());
	}

	// ---------------------------------------------------------------- helpers

	/** A contractor's paid project starting today with one job per category; the job ids. */
	private String[] project(String name, int... cats) throws Exception {
		// The flag is on only for this charge call and is reset in finally, so a failing call
		// cannot leave it set for later requests.
		StubServer.chargesPaid = true;
		String charge;
		try {
			// A charge of 2100 in hkd; its id is sent as the project's transaction code.
			charge = new JSONObject(CommonUtil.doPostWithAuth(app(), "https://api.stripe.com/v1/charges", "sk_test:",
					Arrays.asList("amount=2100", "currency=hkd", "source=tok_visa"))).getString("id");
		} finally {
			StubServer.chargesPaid = false;
		}
		// The project starts today, in the default time zone's date.
		String pid = as(carl, "/reno/newproject/", "name=" + name, "brief=Two rooms", "address=1 King's Road", "type=0",
				"district=3", "start_date=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "txn_code=" + charge)
				.getString("project_id");
		String[] jobs = new String[cats.length];
		// One job per category, each for one worker at price 900, with an empty tech code.
		for (int i = 0; i < cats.length; i++)
			jobs[i] = as(carl, "/reno/newjob/", "project_id=" + pid, "head_count=1", "price=900", "job_cat=" + cats[i],
					"job_remarks=Bring tools", "tech_code=").getString("job_id");
		return jobs;
	}

	/** A trip on the server and in the calendar database, as a save leaves it. */
	private long seedTrip(String day, String time, int minutesBefore) throws Exception {
		// id=0 creates a new trip, and the server answers with its id in lastID.
		long id = post("/trip/set/", "id=0", "userid=" + wing.getString("id"), "session=" + wing.getString("session"),
				"time=" + time, "date=" + day, "destination=Central", "latitude=22.28", "longitude=114.15").getLong("lastID");
		// The local record mirrors the server trip, with the reminder on at the given offset.
		CalendarRecord r = new CalendarRecord();
		r.id = id;
		r.schDate = day;
		r.schTime = time;
		r.Destination = "Central";
		r.bReminder = true;
		r.reminderBefore = minutesBefore;
		r.dest_lat = 22.28;
		r.dest_long = 114.15;
		db().saveCalendar(r);
		return id;
	}

	private CalendarDB db() {
		// A new CalendarDB on each call, so reads see what has been stored rather than any
		// screen's state.
		return new CalendarDB(app());
	}

	/** The day the calendar shows after one tap on next month. */
	private String nextMonthDay() {
		// For example, on 31 January: the day is set to 1, the month advances to 1 February, and
		// the day is clamped to 31 or to the month's last day, giving 28 February (29 in a leap
		// year).
		Calendar c = Calendar.getInstance();
		int d = c.get(Calendar.DAY_OF_MONTH);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.min(d, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** "date time destination latitude longitude" of a trip the server holds, "" if none. */
	private String trip(long id) throws Exception {
		// Reads the server's private state by reflection: its st object holds a trips map keyed by
		// Integer, so the long id is cast to int for the look-up.
		Field f = StubServer.class.getDeclaredField("st");
		f.setAccessible(true);
		Object st = f.get(server);
		Field trips = st.getClass().getDeclaredField("trips");
		trips.setAccessible(true);
		Object t = ((Map<?, ?>) trips.get(st)).get((int) id);
		if (t == null)
			return "";
		StringBuilder sb = new StringBuilder();
		// The five fields are joined with single spaces, for example "2024-05-10 09:30 Central
		// 22.28 114.15".
		for (String name : new String[] { "date", "time", "dest", "lat", "lng" }) {
			Field v = t.getClass().getDeclaredField(name);
			v.setAccessible(true);
			sb.append(sb.length() > 0 ? " " : "").append(v.get(t));
		}
		return sb.toString();
	}

	private <T extends Activity> T show(Class<T> c, Intent i) {
		i.setClassName(app(), c.getName());
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		screens.add(ac);
		return ac.get();
	}

	private ShadowAlarmManager.ScheduledAlarm tripAlarm(ShadowAlarmManager alarms) {
		// Returns the first scheduled alarm whose pending intent carries isAlarm set to true, or
		// null when there is none.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.operation != null && shadowOf(a.operation).getSavedIntent().getBooleanExtra("isAlarm", false))
				return a;
		return null;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private com.google.android.gms.maps.GoogleMap map(Activity a) {
		// The map is fetched from the fragment on each call; the tests read its registered click
		// listener and its markers.
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map_view)).getMap();
	}

	private int rows(Activity a) {
		return ((ListView) a.findViewById(R.id.job_list)).getCount();
	}

	private boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void itemClick(Activity a, int pos) {
		itemClick(a, R.id.job_list, pos);
	}

	private void itemClick(Activity a, int listId, int pos) {
		ListView lv = (ListView) a.findViewById(listId);
		// The row view is built from the adapter and its position doubles as the item id, so the
		// click does not depend on the list having laid out its rows.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	private void typeDest(View root, String text) {
		((android.widget.TextView) root.findViewById(R.id.trip_dest)).setText(text);
	}

	/** A finger's tap on a view that reads touches (the month buttons, the day cells). */
	private void tap(View v) {
		// A down and an up at (5, 5) in view coordinates, 50 ms apart, both carrying the same down
		// time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The time button of a trip dialog, through its time picker. */
	private void pickTime(Activity a, View dialog, int hour, int minute) {
		click(dialog, R.id.trip_time);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// The button shows the picked time zero-padded, for example 9 and 30 give "09:30".
		assertEquals(String.format("%02d:%02d", hour, minute), text(dialog, R.id.trip_time));
	}
}
