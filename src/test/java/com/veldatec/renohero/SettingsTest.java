/*
 * Robolectric tests for the settings screens. They cover how the settings list routes to each
 * screen, the contact-us report, password and email changes, account deletion, privacy,
 * notification and chat settings, and the checkbox rows of SettingBaseActivity through the nested
 * Boxes screen. Rows are tapped through row(), which works even for rows scrolled out of view.
 * Results are checked against prefs, local databases, signIn answers from the in-process server
 * and SettingsPeek's record of reports. Failed connections come from the inherited offline(),
 * portal() and online() helpers, and messages are awaited by counting shown toasts.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stub.server.SettingsPeek;

public class SettingsTest extends Host {

	/**
	 * Registers and logs in the user, and returns the registration JSON, which holds id and
	 * session.
	 */
	private JSONObject user(String name, int type) throws Exception {
		JSONObject u = register(name, type);
		logIn(name);
		return u;
	}

	private void row(Activity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.setting_list);
		// The child index is the position minus the first visible one. For example, position 11
		// with row 3 on top is child 8. For a row that is off screen, getChildAt gives null, so a
		// freshly bound view is passed instead.
		View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		lv.performItemClick(v != null ? v : lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/**
	 * Opens account settings and returns the screen that the given row starts. The tests use 0 for
	 * password, 1 for email, 2 for deletion and 3 for privacy.
	 */
	private Activity account(int pos) throws Exception {
		AccountSettingActivity a = open(AccountSettingActivity.class);
		row(a, pos);
		return next(a);
	}

	private String signIn(String login, String pwd) throws Exception {
		// Returns the server's status string, which the tests compare with "success" or "fail".
		return post("/user/signin/", "user_name=" + login, "password=" + pwd, "device=A").getString("status");
	}

	/** Taps submit and waits for the screen's next message. */
	private void expect(Activity a, String msg) throws Exception {
		// Toasts are counted rather than compared by text, so a message identical to the previous
		// one still counts as new.
		final int before = ShadowToast.shownToastCount();
		click(a, R.id.submit_button);
		waitFor("the message " + msg, () -> ShadowToast.shownToastCount() > before);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Returns null when no alert dialog has been shown, which is why the waits check for null
	 * first.
	 */
	private AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String page(Activity a) {
		// The HTML most recently loaded into the static-text WebView.
		return shadowOf((WebView) a.findViewById(R.id.staticTextView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		SettingsListActivity settings = open(SettingsListActivity.class);
		for (String t : new String[] { "Help and information", "Profile", "Account", "Chat", "Notifications" })
			assertTrue(t, shows(settings, t));
		// The order must match the rows: the row at index i must start screens[i].
		Class<?>[] screens = { otherInfoActivity.class, EditProfileActivity.class, AccountSettingActivity.class, ChatSettingActivity.class,
				NotificationSettingActivity.class };
		for (int i = 0; i < screens.length; i++) {
			row(settings, i);
			assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		Activity acc = open(AccountSettingActivity.class);
		for (String t : new String[] { "Account", "Change password", "Change email", "Delete account", "Privacy setting" })
			assertTrue(t, shows(acc, t));

		row(settings, 0);
		Activity info = next(settings);
		assertTrue(shows(info, "Report a problem, with up to three screenshots"));
		// Info rows 0 to 4 are version, FAQ link, terms, privacy policy and contact us, in that
		// order.
		row(info, 0);
		assertTrue(shows(next(info), "version: 1.0"));
		row(info, 1);
		Intent faq = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals("http://www.appmaker.example/faq/", faq.getDataString());
		row(info, 2);
		assertTrue(page(next(info)).contains("<h2>Terms of use</h2>"));
		row(info, 3);
		assertTrue(page(next(info)).contains("<h2>Privacy policy</h2>"));
		row(info, 4);
		assertEquals(contactUsActivity.class, next(info).getClass());
	}

	/**
	 * Taps a screenshot slot and picks the dialog's second item. It then answers the activity that
	 * started with a 40 by 30 bitmap in the "data" extra.
	 */
	private void screenshot(Activity a, int id, int color) {
		click(a, id);
		shadowOf(dialog()).clickOnItem(1);
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", b));
	}

	@Test
	public void contactUsSendsTheMessageAndScreenshots() throws Exception {
		user("ann", 1);
		final contactUsActivity c = open(contactUsActivity.class);
		// The ampersand, equals sign and angle brackets check that the text reaches the server
		// unchanged.
		type(c, R.id.message_text, "Map & list = blank <sometimes>");
		screenshot(c, R.id.screen_caps_1, Color.RED);
		// Slots 1 and 3 are filled and slot 2 is left empty, so the report must hold exactly two
		// images.
		screenshot(c, R.id.screen_caps_3, Color.BLUE);
		click(c, R.id.submit_button);
		waitFor("the report to go", c::isFinishing);
		JSONObject r = SettingsPeek.lastReport(server);
		assertEquals("Map & list = blank <sometimes>", r.getString("message"));
		assertTrue(r.getBoolean("closed"));
		assertEquals(2, r.getJSONArray("images").length());
		assertTrue(r.getJSONArray("images").getString(1).endsWith(".jpg"));
	}

	@Test
	public void contactUsTellsWhenTheReportDoesNotGo() throws Exception {
		user("ann", 1);
		// The first pass runs offline and the second through portal(). Each opens a fresh screen
		// and expects the same failure, with the screen neither covered nor closed.
		for (int i = 0; i < 2; i++) {
			if (i == 0)
				offline();
			else
				portal();
			contactUsActivity c = open(contactUsActivity.class);
			type(c, R.id.message_text, "The map stays blank");
			expect(c, "Contact us不成功，請檢查網絡連線後再試");
			assertFalse(covered(c));
			assertFalse(c.isFinishing());
		}
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() throws Exception {
		user("ann", 1);
		final Activity a = account(0);
		type(a, R.id.user_password, "pw-ann");
		type(a, R.id.new_password, "n3w&pass");
		type(a, R.id.user_repassword, "n3w&pass");
		expect(a, "Password updated");
		waitFor("the screen to close", a::isFinishing);
		// After the change the app is logged out: UserID is emptied and appKill is set.
		assertEquals("", prefs().getString("UserID", ""));
		assertTrue(prefs().getBoolean("appKill", false));
		assertEquals("success", signIn("ann", "n3w&pass"));
		assertEquals("fail", signIn("ann", "pw-ann"));
	}

	@Test
	public void changedEmailIsStored() throws Exception {
		user("ann", 1);
		final Activity a = account(1);
		type(a, R.id.user_password, "pw-ann");
		type(a, R.id.new_email, "ann.lee@mail.example");
		expect(a, "Email Change Success");
		waitFor("the screen to close", a::isFinishing);
		assertEquals("ann.lee@mail.example", prefs().getString("UserEmail", ""));
		assertEquals("success", signIn("ann.lee@mail.example", "pw-ann"));
	}

	@Test
	public void deletedAccountCanNoLongerLogInAndLocalDataIsGone() throws Exception {
		String me = user("ann", 1).getString("id");
		MessageDB msgs = new MessageDB(app());
		// A message, a contact and a district cache file are seeded so the deletion can be shown
		// to remove all local data.
		msgs.insertRawMessageHistory(new JSONObject().put("msg_id", 1).put("msg_text", "00hi").put("group_id", 0).put("from_id", 99)
				.put("to_id", me).put("msg_time", "2024-05-01 10:00:00"));
		new ContactDB(app()).saveContact(new JSONObject().put("user_id", 99).put("user_name", "bob").put("display_name", "Bob")
				.put("user_co_name", "").put("user_title", "").put("user_currentLat", 0).put("user_currentLong", 0).put("user_avator", ""));
		cacheTools.writeFile(app(), "{}", "district");
		assertEquals(1, msgs.getMessageHistoryForUser(99).size());

		final Activity a = account(2);
		// The name typed in capitals is still accepted by the deletion.
		type(a, R.id.user_name, "ANN");
		type(a, R.id.user_password, "pw-ann");
		click(a, R.id.submit_button);
		waitFor("the confirmation", () -> dialog() != null && dialog().isShowing());
		assertEquals("Are you sure to delete your account from this device?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// signIn runs on every poll, so the wait ends only once the server refuses the deleted
		// login.
		waitFor("the account to go", () -> a.isFinishing() && signIn("ann", "pw-ann").equals("fail"));
		assertEquals(0, new MessageDB(app()).getMessageHistoryForUser(99).size());
		assertFalse(new ContactDB(app()).haveThisUser("99"));
		assertFalse(cacheTools.fileExist(app(), "district"));
		assertEquals("", prefs().getString("UserID", ""));
	}

	@Test
	public void accountRemovalThatDoesNotReachTheServerIsReported() throws Exception {
		user("ann", 1);
		final Activity a = account(2);
		type(a, R.id.user_name, "ann");
		type(a, R.id.user_password, "pw-ann");
		click(a, R.id.submit_button);
		waitFor("the confirmation", () -> dialog() != null && dialog().isShowing());
		// The connection is cut only after the confirmation shows, so only the delete request
		// fails. The later sign-in proves the account remains.
		offline();
		final int before = ShadowToast.shownToastCount();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the message", () -> ShadowToast.shownToastCount() > before);
		assertEquals("Delete account不成功，請檢查網絡連線後再試", ShadowToast.getTextOfLatestToast());
		online();
		assertEquals("success", signIn("ann", "pw-ann"));
	}

	@Test
	public void privacyChoiceIsSavedAndSent() throws Exception {
		final String me = user("ann", 1).getString("id");
		// bob reads ann's profile as another user, to see whether her company is hidden.
		final JSONObject bob = register("bob", 1);
		Activity a = account(3);
		assertEquals("public", text(a, R.id.company_name_label));
		click(a, R.id.company_name_select);
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The menu listener is called directly with item 1, which the label then shows as
		// "private".
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(1));
		assertEquals("private", text(a, R.id.company_name_label));
		// A fresh privacy screen reads the saved choice.
		assertEquals("private", text(open(PrivacySettingActivity.class), R.id.company_name_label));
		waitFor("the company to be hidden", () -> post("/user/get/", "logid=" + bob.getString("id"), "session=" + bob.getString("session"),
				"id=" + me).getJSONArray("users").getJSONObject(0).getString("co").isEmpty());
	}

	@Test
	public void privacyChoiceTheServerDoesNotGetIsPutBack() throws Exception {
		user("ann", 1);
		Activity a = account(3);
		offline();
		final int before = ShadowToast.shownToastCount();
		click(a, R.id.company_name_select);
		choose("private");
		// The label changes at once. After the failure it goes back to public, and showCompany
		// stays true.
		assertEquals("private", text(a, R.id.company_name_label));
		waitFor("the message", () -> ShadowToast.shownToastCount() > before);
		assertEquals("Privacy setting不成功，請檢查網絡連線後再試", ShadowToast.getTextOfLatestToast());
		assertEquals("public", text(a, R.id.company_name_label));
		assertTrue(prefs().getBoolean("showCompany", false));
	}

	@Test
	public void accountChecksShowTheirMessages() throws Exception {
		user("ann", 1);
		register("bob", 1);
		Activity pwd = account(0);
		// Each expect adds one more field and shows the next check's message, so the order of the
		// steps matters.
		expect(pwd, "Please enter your current password");
		type(pwd, R.id.user_password, "wrong");
		expect(pwd, "Please enter new password");
		type(pwd, R.id.new_password, "n3w");
		expect(pwd, "Please retype new password");
		type(pwd, R.id.user_repassword, "n3x");
		expect(pwd, "Retype new password mismatch");
		type(pwd, R.id.user_repassword, "n3w");
		expect(pwd, "Invalid password");

		Activity mail = account(1);
		expect(mail, "Please enter your password");
		type(mail, R.id.user_password, "pw-ann");
		expect(mail, "Please enter new email address");
		type(mail, R.id.new_email, "ann@mail");
		expect(mail, "Please enter a valid email address");
		type(mail, R.id.new_email, "ANN@mail.example");
		expect(mail, "Please enter new email address");
		type(mail, R.id.new_email, "bob@mail.example");
		expect(mail, "Invalid email address");
		type(mail, R.id.user_password, "wrong");
		expect(mail, "Invalid password!");

		Activity del = account(2);
		expect(del, "Please enter user name");
		type(del, R.id.user_name, "ann");
		expect(del, "Please enter password");
		// Another user's name with that user's password is refused for not being the logged-in
		// user. The right name with the wrong password then fails on the server, and the final
		// sign-in proves nothing was deleted.
		type(del, R.id.user_name, "bob");
		type(del, R.id.user_password, "pw-bob");
		expect(del, "Please enter your user name");
		type(del, R.id.user_name, "ann");
		expect(del, "Invalid Login name and/or password");
		assertEquals("success", signIn("ann", "pw-ann"));
	}

	/** Bob sends Ann a message and the sync posts its notification. */
	private Notification notified(JSONObject bob, String to, String text) throws Exception {
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// All notifications are cancelled first, so the wait can only be met by the notification
		// for this message.
		nm.cancelAll();
		post("/msg/message/send/", "id=" + bob.getString("id"), "session=" + bob.getString("session"), "to=" + to,
				"msg=00" + CommonUtil.hexFromString(text));
		// synctime is zeroed before the sync receiver is run directly, and the test calls this
		// twice.
		prefs().edit().putLong("synctime", 0).commit();
		new MessageSync().onReceive(app(), new Intent());
		waitFor("the notification", () -> shadowOf(nm).getNotification(32665) != null);
		return shadowOf(nm).getNotification(32665);
	}

	@Test
	public void notificationSettingsShapeTheNotifications() throws Exception {
		String me = user("ann", 0).getString("id");
		JSONObject bob = register("bob", 1);
		NotificationSettingActivity n = open(NotificationSettingActivity.class);
		assertTrue(shows(n, "Defaults"));
		// Before any change, the notification uses DEFAULT_ALL.
		assertEquals(Notification.DEFAULT_ALL, notified(bob, me, "hello").defaults);

		// Row 1, item 2 shows "Short" and gives vibrate {500, 500}. Row 2, item 4 shows "Red" and
		// gives a red LED. Row 0 starts the ringtone picker, answered with the tone URI.
		row(n, 1);
		shadowOf(dialog()).clickOnItem(2);
		row(n, 2);
		shadowOf(dialog()).clickOnItem(4);
		row(n, 0);
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(n).receiveResult(shadowOf(n).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// Gives the screen time to show the new choices before they are checked.
		idle(200);
		assertTrue(shows(n, "Short") && shows(n, "Red") && shows(n, tone.toString()));

		Notification later = notified(bob, me, "again");
		assertArrayEquals(new long[] { 500, 500 }, later.vibrate);
		assertEquals(Color.RED, later.ledARGB);
		assertEquals(tone, later.sound);
	}

	@Test
	public void ringtoneChosenAfterTheScreenIsRecreatedIsKept() throws Exception {
		ActivityController<NotificationSettingActivity> c = Robolectric
				.buildActivity(NotificationSettingActivity.class, new Intent(app(), NotificationSettingActivity.class)).setup();
		row(c.get(), 0);
		// The picker intent is taken before recreate, and its result goes to the new instance. The
		// saved notify_sound pref proves the choice survives recreation.
		Intent picker = shadowOf(c.get()).getNextStartedActivity();
		c.recreate();
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs().getString("notify_sound", ""));
	}

	/** A settings screen with a checkbox row each for a string, an int and a long value, with on/off summaries, and a row without a title. */
	public static class Boxes extends SettingBaseActivity {
		@Override
		public List<SettingItem> getSettingItems() {
			List<SettingItem> items = new ArrayList<SettingItem>();
			String[] keys = { "box_string", "box_int", "box_long" };
			for (int t = 0; t < keys.length; t++) {
				SettingItem s = new SettingItem();
				s.type = SettingItem.ITEM_TYPE_CHECKBOX;
				s.titleText = keys[t];
				s.prefsType = t;
				s.prefsKey = keys[t];
				// Index 0 holds the off summary and index 1 the on summary.
				s.summaryOnOffResID[0] = R.string.chat_settings_detail_02_off;
				s.summaryOnOffResID[1] = R.string.chat_settings_detail_02_on;
				items.add(s);
			}
			items.add(new SettingItem());
			return items;
		}
	}

	/** The row at pos as the list binds it, into a recycled row if given. */
	private View bound(Activity a, int pos, View recycled) {
		ListView lv = (ListView) a.findViewById(R.id.setting_list);
		return lv.getAdapter().getView(pos, recycled, lv);
	}

	private boolean ticked(Activity a, int pos) {
		return ((CheckBox) bound(a, pos, null).findViewById(R.id.item_checkbox)).isChecked();
	}

	@Test
	public void checkboxRowsKeepTheValueOfTheirType() throws Exception {
		// The int and long rows start ticked with the value 1. The string key is absent, so its
		// row starts unticked.
		prefs().edit().putInt("box_int", 1).putLong("box_long", 1).commit();
		Boxes b = open(Boxes.class);
		assertFalse(ticked(b, 0));
		for (int pos = 1; pos <= 2; pos++) {
			assertTrue(ticked(b, pos));
			// A ticked row shows the on summary's text.
			assertEquals("The Enter key sends the message", text(bound(b, pos, null), R.id.summary_text));
		}
		row(b, 1);
		// Unticking the int row stores 0. The string row stores the text "true" or "false"
		// instead.
		assertEquals(0, prefs().getInt("box_int", -1));
		assertFalse(ticked(b, 1));
		row(b, 0);
		assertEquals("true", prefs().getString("box_string", ""));
		assertTrue(ticked(b, 0));
		row(b, 0);
		assertEquals("false", prefs().getString("box_string", ""));
		assertFalse(ticked(b, 0));
		assertEquals("false", prefs().getString("box_string", ""));

		View untitled = bound(b, 3, null);
		// The untitled row hides its title. Reusing that view for row 0 must show the title again,
		// so binding resets visibility on recycled views.
		assertEquals(View.GONE, untitled.findViewById(R.id.title_text).getVisibility());
		assertEquals(View.VISIBLE, bound(b, 0, untitled).findViewById(R.id.title_text).getVisibility());
	}

	@Test
	public void chatSettingsSaveAndDeleteAllAfterConfirming() throws Exception {
		String me = user("ann", 1).getString("id");
		MessageDB msgs = new MessageDB(app());
		msgs.insertRawMessageHistory(new JSONObject().put("msg_id", 1).put("msg_text", "00hi").put("group_id", 0).put("from_id", 99)
				.put("to_id", me).put("msg_time", "2024-05-01 10:00:00"));
		ChatSettingActivity c = open(ChatSettingActivity.class);
		// Rows 1 and 9 toggle photo download on mobile off and Enter-to-send on. Row 10, item 3
		// stores font size 3.
		row(c, 1);
		row(c, 9);
		assertFalse(prefs().getBoolean("mobile_download_photo", true));
		assertTrue(prefs().getBoolean("chat_enter_go", false));
		row(c, 10);
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(3, prefs().getInt("chat_font_size", 2));

		row(c, 11);
		// Cancelling the delete-all dialog keeps the seeded message. Confirming it removes the
		// message after idling.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, msgs.getMessageHistoryForUser(99).size());
		row(c, 11);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(200);
		assertEquals(0, msgs.getMessageHistoryForUser(99).size());
	}
}
