/*
 * Tests the heartbeat-driven message sync end to end against the server reached through the
 * inherited helpers. Each test registers users there, writes one user's session into the prefs as
 * a saved log-in would, fires beats through MessageSync.onReceive and then polls for the results:
 * notifications 32664, 32665 and 32667, rows in MessageDB and ContactDB, and counters in the
 * prefs. Tests that move the JVM-wide default time zone put it back in finally. The last test
 * checks that boot and launch start RRServices, whose repeating alarm delivers the same beats.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class SyncTest extends Host {

	/** Acts as this user on the device, as a saved log-in leaves it. */
	private void as(JSONObject u) throws Exception {
		// commit() writes synchronously, so the receiver started right after reads this user and
		// not an earlier one.
		prefs().edit().putString("UserID", u.getString("id")).putString("loginSession", u.getString("session"))
				.putInt("UserType", 1).commit();
	}

	/** One heartbeat, as the alarm delivers it, past the 3 s throttle. */
	private void tick() {
		// A beat stamps synctime in seconds, and a later beat only 1 s after that stamp is dropped
		// (see the boot test), so back-to-back ticks would otherwise do nothing.
		prefs().edit().remove("synctime").commit();
		// Calls the receiver directly with the action and data the alarm's PendingIntent carries,
		// so no alarm has to fire.
		new MessageSync().onReceive(app(), new Intent(app(), MessageSync.class).setAction("heartbeat")
				.setData(Uri.parse("custom://heartbeat")));
	}

	private JSONObject send(JSONObject from, JSONObject to, String text) throws Exception {
		// The text travels hex-encoded by CommonUtil.hexFromString; the device decodes it with
		// stringFromHex when it stores it.
		return post("/msg/message/send/", "id=" + from.getString("id"), "session=" + from.getString("session"),
				"to=" + to.getString("id"), "msg=00" + CommonUtil.hexFromString(text));
	}

	/** Waits until the device has fetched all that the server holds for this user. */
	private void fetched(JSONObject u) throws Exception {
		// Polls the server's sync query until its newmsg count is 0. Tests call this between
		// phases so messages from one phase cannot be taken up again by the next.
		waitFor("the fetch of " + u.getString("id") + "'s messages",
				() -> post("/msg/msync/", "id=" + u.getString("id"), "session=" + u.getString("session")).getLong("newmsg") == 0);
	}

	private NotificationManager nm() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ShadowNotificationManager notes() {
		return shadowOf(nm());
	}

	private Notification waitNote(final int id) throws Exception {
		// Posting can lag the beat, so this polls the shadow manager until that id is present.
		waitFor("notification " + id, () -> notes().getNotification(id) != null);
		return notes().getNotification(id);
	}

	private String textOf(Notification n) {
		// String.valueOf turns a missing text into "null", so a mismatch shows in the assertion
		// instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private List<JSONObject> history(JSONObject peer) throws Exception {
		// History is keyed by the peer's numeric id.
		return new MessageDB(app()).getMessageHistoryForUser(peer.getLong("id"));
	}

	private boolean hasContact(JSONObject u) throws Exception {
		return new ContactDB(app()).haveThisUser(u.getString("id"));
	}

	@Test
	public void textFromAReachesBThroughSyncWithANotificationThatOpensTheApp() throws Exception {
		final JSONObject a = register("amy", 1), b = register("ben", 1);
		TimeZone zone = TimeZone.getDefault();
		Notification n;
		long id;
		try {
			// sent late yesterday by the device's clock: the line gives month, day and time
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
			JSONObject sent = send(a, b, "Lunch at noon?");
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
			String time = sent.getString("time");
			// A send time in the current year shows without the year: "yyyy-MM-dd hh:mm:ss" gives
			// "MM-dd hh:mm" from characters 5 to 15; otherwise characters 0 to 15 keep the year.
			String when = time.startsWith(new SimpleDateFormat("yyyy").format(new Date())) ? time.substring(5, 16) : time.substring(0, 16);
			as(b);
			tick();
			n = waitNote(32665);
			assertEquals(when + " amy Chan Lunch at noon?", textOf(n));
			// The server's last_id must reappear as the stored msg_id and as lastMsgID.
			id = sent.getLong("last_id");
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals("amy Chan", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotify", false));

		// The history write can land after the notification, so this polls as well.
		waitFor("the message in B's history", () -> history(a).size() == 1);
		JSONObject m = history(a).get(0);
		assertEquals(id, m.getLong("msg_id"));
		assertEquals("Lunch at noon?", CommonUtil.stringFromHex(m.getString("msg_text")));
		assertEquals(1, new MessageDB(app()).getUnreadCount(0, a.getLong("id")));
		assertEquals(id, prefs().getLong("lastMsgID", 0));
		assertEquals(1, prefs().getLong("new_messages", 0));
	}

	@Test
	public void broadcastIsShownAloneAndSeveralMessagesAreSummed() throws Exception {
		JSONObject a = register("amy", 1), b = register("ben", 1);
		post("/msg/broadcast/", "text=Service pause at 23:00");
		as(b);
		tick();
		assertEquals("Service pause at 23:00", textOf(waitNote(32664)));
		// The default -1 keeps a missing key from passing; the broadcast must leave the count back
		// at 0.
		waitFor("the count lowered", () -> prefs().getLong("new_messages", -1) == 0);
		assertNull(notes().getNotification(32665));
		// Draining the server here keeps the broadcast out of the next phase.
		fetched(b);

		// Cancelling first means the next waits see only notifications posted by the new tick.
		nm().cancelAll();
		send(a, b, "one");
		send(a, b, "two");
		post("/msg/broadcast/", "text=Back on line");
		tick();
		// Two messages in one beat give a single summed line instead of each text, while the
		// broadcast still gets its own notification.
		assertEquals("2 messages received", textOf(waitNote(32665)));
		assertEquals("Back on line", textOf(waitNote(32664)));
	}

	@Test
	public void controlMessagesResyncAndRemoveTheContact() throws Exception {
		final JSONObject a = register("amy", 1), b = register("ben", 1);
		// A request from B accepted by A makes them contacts; the resulting control message must
		// add A on B's device and post no message notification.
		post("/request/send/", "id=" + b.getString("id"), "session=" + b.getString("session"), "to=" + a.getString("id"), "req_msg=");
		post("/request/accept/", "id=" + a.getString("id"), "session=" + a.getString("session"), "to=" + b.getString("id"));
		as(b);
		tick();
		waitFor("A in B's contacts (fe)", () -> hasContact(a));
		assertNull(notes().getNotification(32665));
		fetched(b);

		// Clearing the contact from A's side must remove A on B's device, empty B's history with A
		// and lower the count without a notification.
		post("/contact/clear/", "id=" + a.getString("id"), "session=" + a.getString("session"), "to=" + b.getString("id"));
		tick();
		waitFor("A gone from B's contacts (fd) and the count lowered", () -> !hasContact(a) && prefs().getLong("new_messages", -1) == 0);
		assertNull(notes().getNotification(32665));
		assertTrue(history(a).isEmpty());
	}

	/** Moves the device's time zone so that its clock reads about this time of day. */
	private void clockAt(int hour, int minute) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Offset in minutes from UTC's clock to the wanted time, brought into 0..1439. Example:
		// wanted 12:30 at 20:00 UTC gives 750 - 1200 = -450, which becomes 990.
		int m = ((hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
		// Values over 720 are shifted down by a day so the offset stays within GMT-12:00..+12:00;
		// 990 becomes -450, giving GMT-07:30.
		if (m > 720)
			m -= 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", m < 0 ? "-" : "+", Math.abs(m) / 60, Math.abs(m) % 60)));
	}

	@Test
	public void cardExpiryIsRemindedAtTheEveningCheck() throws Exception {
		JSONObject b = register("ben", 1);
		as(b);
		TimeZone zone = TimeZone.getDefault();
		try {
			clockAt(21, 30);
			// An expiry 10 days ahead, written by the device in its shifted zone.
			prefs().edit().putString("UserWCardExpiry", new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date(System.currentTimeMillis() + 10 * 86400000L))).commit();
			tick();
			// The evening check records a nonzero time here.
			long checked = prefs().getLong("checkCardExpiry", 0);
			assertTrue(checked > 0);
			assertEquals("工作證將快到期", textOf(waitNote(32667)));
			tick();
			assertEquals("checked at most every 6 minutes", checked, prefs().getLong("checkCardExpiry", 0));

			nm().cancelAll();
			prefs().edit().remove("UserWCardExpiry").remove("checkCardExpiry").commit();
			// With nothing stored locally, the expiry 5 days ahead comes only from the server's
			// gc_expiry and must still raise the reminder.
			post("/user/put/", "id=" + b.getString("id"), "session=" + b.getString("session"), "gc_expiry="
					+ new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 5 * 86400000L)));
			tick();
			assertEquals("工作證將快到期", textOf(waitNote(32667)));

			// At 12:30 the check does not run, so the cleared stamp stays 0.
			clockAt(12, 30);
			prefs().edit().remove("checkCardExpiry").commit();
			tick();
			assertEquals(0, prefs().getLong("checkCardExpiry", 0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void logInRestoresHistoryAndContacts() throws Exception {
		final JSONObject a = register("amy", 1), b = register("ben", 1);
		post("/request/send/", "id=" + b.getString("id"), "session=" + b.getString("session"), "to=" + a.getString("id"), "req_msg=");
		post("/request/accept/", "id=" + a.getString("id"), "session=" + a.getString("session"), "to=" + b.getString("id"));
		send(a, b, "Welcome");
		send(b, a, "Thanks");
		// B reads its messages on the server before this device logs in; the device must get both
		// back through the restore that log-in flags.
		post("/msg/message/get/", "id=" + b.getString("id"), "session=" + b.getString("session"));

		logIn("ben");
		assertTrue(prefs().getBoolean("needRestore", false));
		tick();
		waitFor("history and contacts back, marked read", () -> history(a).size() == 2 && hasContact(a)
				&& new MessageDB(app()).getUnreadCount(0, a.getLong("id")) == 0);
		// Each restored message is matched to its text by sender.
		for (JSONObject m : history(a))
			assertEquals(m.getLong("from_id") == b.getLong("id") ? "Thanks" : "Welcome", CommonUtil.stringFromHex(m.getString("msg_text")));
		assertFalse(prefs().contains("needRestore"));
	}

	@Test
	public void historyRestoreEndsWhenNoServerAnswers() throws Exception {
		as(register("ben", 1));
		offline();
		// Runs the restore on its own thread; with the server offline, the 10 s join bounds how
		// long it may keep retrying.
		Thread restore = new Thread(new MessageRestore(app()));
		restore.start();
		restore.join(10000);
		assertFalse("history restore still retrying", restore.isAlive());
	}

	@Test
	public void bootAndLaunchStartTheServiceWhoseAlarmDrivesTheSync() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(200);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RRServices.class.getName(), started.getComponent().getClassName());

		// Starting the service must schedule a repeating 3000 ms alarm whose PendingIntent carries
		// the heartbeat action.
		Robolectric.buildService(RRServices.class, started).create().startCommand(0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(3000, alarm.getIntervalMs());
		PendingIntent pi = alarm.operation;
		assertEquals("heartbeat", shadowOf(pi).getSavedIntent().getAction());

		JSONObject b = register("ben", 1);
		as(b);
		long now = System.currentTimeMillis() / 1000;
		// A synctime 1 s old drops the beat and leaves the stamp; one 3 s old lets the beat run
		// and restamp at least now.
		prefs().edit().putLong("synctime", now - 1).commit();
		pi.send();
		idle(200);
		assertEquals("a beat within 3 s is dropped", now - 1, prefs().getLong("synctime", 0));
		prefs().edit().putLong("synctime", now - 3).commit();
		pi.send();
		idle(200);
		assertTrue(prefs().getLong("synctime", 0) >= now);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName())).setup().get();
		// Launch has happened once MainActivity finishes or starts another screen.
		waitFor("the launch", () -> main.isFinishing() || shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(RRServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
