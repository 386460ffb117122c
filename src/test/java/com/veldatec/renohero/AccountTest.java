/*
 * Robolectric tests that act on the screens as a user does: registering, logging in, resetting a
 * password, editing a profile, managing skills and certificates, and setting a status. After each
 * flow they compare the screen, the toasts and dialogs, the shared preferences and the server
 * calls made through post. Work finishes in the background, so checks on the results go through
 * waitFor rather than being asserted at once. Most tests first create an account with register and
 * logIn, then cache the district and job-type lists through lists() before opening a screen that
 * needs them.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends Host {

	// ---- helpers: acting on the screens as the user does ----

	/** The district and job-type lists, cached as the launch caches them. */
	private void lists() throws Exception {
		// Writes the two list responses under the cache names the screens read, so the pickers and
		// category popups have data at once.
		cacheTools.writeFile(app(), post("/reno/techcode/").toString(), "jobtype");
		cacheTools.writeFile(app(), post("/reno/district/").toString(), "district");
	}

	/** Focuses the field and types into it; leaving a field starts its server check. */
	private void enter(Activity a, int id, String text) {
		// Focus moves to this field, which makes the previously entered field lose focus and start
		// its check.
		a.findViewById(id).requestFocus();
		type(a, id, text);
	}

	private boolean flag(Activity a, String name) throws Exception {
		// getDeclaredField finds only fields declared on ProfileBaseActivity itself, and
		// setAccessible lets the test read private flags.
		java.lang.reflect.Field f = ProfileBaseActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(a);
	}

	private static Bitmap picture() {
		// A small solid red bitmap, so every decode, compress and upload has real pixels to work
		// on.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		return b;
	}

	/** Chooses "library" in the picker dialog (if asked) and answers the request with a picture. */
	private void pick(Activity a, boolean viaDialog) {
		if (viaDialog)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		// Also takes the next plain started intent off its queue, so the picker request is not
		// later read as the next screen.
		shadowOf(a).getNextStartedActivity();
		// Answers with the bitmap under the extra "data", as a camera thumbnail result carries it.
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
	}

	private void date(int yearsAhead) {
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Keeps today's month and day and shifts the year: -1 gives a past expiry, 1 or 2 a future
		// one.
		d.updateDate(c.get(Calendar.YEAR) + yearsAhead, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Runs the callbacks the positive button posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the dialog with this message and presses its OK / Yes. */
	private void answerDialog(String message) throws Exception {
		waitFor("the dialog " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Prefixing "" turns a CharSequence into a String so equals compares text; a null
			// message becomes "null" and never matches.
			return d != null && d.isShowing() && message.equals("" + shadowOf(d).getMessage());
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void waitGone(Activity a) throws Exception {
		waitFor(a.getClass().getSimpleName() + " to close", () -> a.isFinishing());
	}

	private JSONObject signin(String name) throws Exception {
		// Every test account is taken to have the password "pw-" plus its name, as the log-in test
		// types it.
		return post("/user/signin/", "user_name=" + name, "password=pw-" + name);
	}

	/** A server call as the logged-in user. */
	private JSONObject mine(String path, String idKey, String... more) throws Exception {
		// Appends the stored user id and session after the extra parameters. Example: three extras
		// become five parameters, with idKey=UserID and session=loginSession last.
		String[] p = Arrays.copyOf(more, more.length + 2);
		p[more.length] = idKey + "=" + prefs().getString("UserID", "");
		p[more.length + 1] = "session=" + prefs().getString("loginSession", "");
		return post(path, p);
	}

	private JSONArray techs() throws Exception {
		// The list of skills arrives under "docs".
		return mine("/user/tech_list/", "id").getJSONArray("docs");
	}

	private byte[] jpeg() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 90 JPEG bytes, used for direct uploads.
		picture().compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}

	// ---- jobs ----

	@Test
	public void userGuideAcceptOpensRegistration() throws Exception {
		IntroActivity intro = open(IntroActivity.class);
		// The guide is read from the HTML handed to the WebView through loadDataWithBaseURL.
		String page = shadowOf((WebView) intro.findViewById(R.id.introTextView)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("User Guide"));
		click(intro, R.id.accept_button);
		// Accepting the guide opens registration and finishes the intro.
		assertEquals(RegisterActivity.class, next(intro).getClass());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void registerWorkerOpensSkillsAndTheAccountLogsIn() throws Exception {
		// The lists must be cached before the screen opens, or the district picker has nothing to
		// offer.
		lists();
		Activity reg = open(RegisterActivity.class);
		// The user-type chooser shows first, and choosing the worker type hides it.
		assertEquals(View.VISIBLE, reg.findViewById(R.id.user_type_dialog).getVisibility());
		click(reg, R.id.worker_user_type);
		assertEquals(View.GONE, reg.findViewById(R.id.user_type_dialog).getVisibility());
		enter(reg, R.id.user_name, "kit");
		enter(reg, R.id.user_password, "pw-kit");
		enter(reg, R.id.user_repassword, "pw-kit");
		enter(reg, R.id.display_name, "Kit Lam");
		enter(reg, R.id.user_email, "kit@mail.example");
		enter(reg, R.id.user_phone, "91234567");
		click(reg, R.id.photo_button);
		// The photo button goes straight to the picker; the white-card image at 269 goes through
		// the choice dialog first.
		pick(reg, false);
		click(reg, R.id.district_select);
		choose("灣仔");
		assertEquals("灣仔", text(reg, R.id.district_label));
		enter(reg, R.id.white_card_no, "W-778");
		click(reg, R.id.white_card_expiry_select);
		date(1);
		click(reg, R.id.white_card_image);
		pick(reg, true);
		// The name, email and phone checks finish in the background; saving before all three flags
		// are true would not complete.
		waitFor("the name, email and phone checks", () -> flag(reg, "bUserNameOK") && flag(reg, "bEmailOK") && flag(reg, "bPhoneOK"));
		click(reg, R.id.save_button);
		// After OK, the skills screen opens with its registration hints shown.
		answerDialog("註冊成功");
		Activity skills = next(reg);
		assertEquals(UserTechActivity.class, skills.getClass());
		assertEquals(View.VISIBLE, skills.findViewById(R.id.register_hints).getVisibility());

		JSONObject held = signin("kit");
		assertEquals("Kit Lam", held.getString("fullname"));
		// The worker choice is stored as type 1, and the chosen district as 2.
		assertEquals(1, held.getInt("type"));
		assertEquals(2, held.getInt("district"));
		assertEquals("W-778", held.getString("wc_cardno"));
		assertTrue(held.getString("avator").length() > 0);
		assertTrue(held.getString("wc_copy_photo").length() > 0);

		// Clearing the preferences makes logIn fill them again from the server.
		prefs().edit().clear().commit();
		logIn("kit");
		assertEquals("kit", prefs().getString("UserName", ""));
		assertEquals(2, prefs().getInt("UserDistrict", 0));
	}

	@Test
	public void registerChecksShowTheirMessages() throws Exception {
		// Registering first takes this name and phone, so the later attempts meet them as already
		// registered.
		register("ann", 1);
		String phone = signin("ann").getString("phone");
		Activity reg = open(RegisterActivity.class);
		click(reg, R.id.construct_user_type);
		// Saving the empty form writes the empty-field message into every title; the construction
		// type adds the company and address fields.
		click(reg, R.id.save_button);
		int[] titles = { R.id.username_title, R.id.password_title, R.id.repassword_title, R.id.displayname_title, R.id.phone_title,
				R.id.company_title, R.id.company_address_title, R.id.district_title, R.id.email_title };
		String[] empty = { "請輸入帳戶名稱", "請輸入密碼", "請輸入密碼", "請輸入姓名", "請輸入電話", "請輸入公司名稱", "請輸入公司地址", "請撰擇區域", "請輸入有效電郵" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(empty[i], text(reg, titles[i]));

		enter(reg, R.id.user_name, "ann");
		enter(reg, R.id.user_password, "one");
		enter(reg, R.id.user_repassword, "two");
		enter(reg, R.id.display_name, "Ann");
		enter(reg, R.id.user_email, "ann@mail");
		enter(reg, R.id.user_phone, phone);
		enter(reg, R.id.company_name, "Ann Co");
		waitFor("the email check (a free address)", () -> flag(reg, "bEmailOK"));
		click(reg, R.id.save_button);
		assertEquals("帳戶名稱已經註冊", text(reg, R.id.username_title));
		assertEquals("確認密碼不符", text(reg, R.id.repassword_title));
		assertEquals("電話號碼已經註冊", text(reg, R.id.phone_title));
		assertEquals("請輸入有效電郵", text(reg, R.id.email_title));
		// A filled field gets its plain title back.
		assertEquals("姓名", text(reg, R.id.displayname_title));

		enter(reg, R.id.user_name, "ann2");
		// The first account already holds this email, so it is refused once the name is free.
		enter(reg, R.id.user_email, "ann@mail.example");
		enter(reg, R.id.company_name, "Ann Co");
		waitFor("the name check", () -> flag(reg, "bUserNameOK"));
		click(reg, R.id.save_button);
		assertEquals("帳戶名稱", text(reg, R.id.username_title));
		assertEquals("電郵已經註冊", text(reg, R.id.email_title));

		click(reg, R.id.green_card_expiry_select);
		// A past green-card expiry is refused with a toast.
		date(-1);
		assertEquals("有效日期不接受逾期日子", toast());
	}

	@Test
	public void logInRefusesEmptyFieldsAndStoresTheProfile() throws Exception {
		JSONObject ann = register("ann", 1);
		String id = ann.getString("id"), session = ann.getString("session");
		// Uploads a card copy and an avatar directly, so the log-in has both images to download.
		CommonUtil.doPostUpload(app(), "http://app.example//user/wcard_copy/", Arrays.asList("id=" + id, "session=" + session), "image", jpeg());
		CommonUtil.doPostUpload(app(), "http://app.example//user/put/", Arrays.asList("id=" + id, "session=" + session), "avator", jpeg());

		LoginActivity login = open(LoginActivity.class);
		// The checks run in order: empty name, then empty password, then the wrong password
		// refused by the server.
		click(login, R.id.login_button);
		assertEquals("請輸入帳戶名稱或電郵", toast());
		type(login, R.id.login_name, "ann@mail.example");
		click(login, R.id.login_button);
		assertEquals("請輪入密碼", toast());
		type(login, R.id.user_password, "wrong");
		click(login, R.id.login_button);
		// The refusal only arrives after the server call returns, hence the wait.
		waitFor("the refusal", () -> "登入不成功，帳戶或密碼不符".equals(toast()));
		type(login, R.id.user_password, "pw-ann");
		click(login, R.id.login_button);
		waitGone(login);
		assertEquals(id, prefs().getString("UserID", ""));
		assertEquals("ann", prefs().getString("UserName", ""));
		assertEquals("ann Chan", prefs().getString("DisplayName", ""));
		assertEquals(1, prefs().getInt("UserType", -1));
		assertEquals(1, prefs().getInt("UserDistrict", -1));
		// The images are fetched after the screen closes and land in the cache under "avator" and
		// "white_card".
		waitFor("the avatar and card downloads", () -> cacheTools.fileExist(app(), "avator") && cacheTools.fileExist(app(), "white_card"));
		assertTrue(BitmapFactory.decodeFile(cacheTools.getCacheAbsFileName(app(), "avator")) != null);
	}

	@Test
	public void forgotPasswordChecksTheEmailAndSendsIt() throws Exception {
		register("ann", 1);
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.forgot_pwd_button);
		View dlg = login.findViewById(R.id.forgot_pwd_dialog);
		assertEquals(View.VISIBLE, dlg.getVisibility());
		// Empty, malformed, unknown and known addresses are tried in turn; only the known one
		// sends the mail and finishes the screen.
		dlg.findViewById(R.id.send_button).performClick();
		assertEquals("請輸入電郵地址", toast());
		((EditText) dlg.findViewById(R.id.user_email)).setText("ann@mail");
		dlg.findViewById(R.id.send_button).performClick();
		assertEquals("請輸入正確電郵地址", toast());
		((EditText) dlg.findViewById(R.id.user_email)).setText("nobody@mail.example");
		dlg.findViewById(R.id.send_button).performClick();
		answerDialog("請儉查網絡連線，重新再試!");
		assertFalse(login.isFinishing());
		((EditText) dlg.findViewById(R.id.user_email)).setText("ann@mail.example");
		dlg.findViewById(R.id.send_button).performClick();
		answerDialog("忘記密碼電郵己經發出，請跟隨電郵上的指示");
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInAndForgotPasswordFailOnAPageThatIsNotTheServers() throws Exception {
		// After portal(), both log-in and password reset must fail with their network messages,
		// and the login screen must stay open and not covered.
		portal();
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_name, "ann");
		type(login, R.id.user_password, "pw-ann");
		click(login, R.id.login_button);
		waitFor("the failure", () -> "登入不成功，請檢查網絡連線".equals(toast()));
		assertFalse(covered(login));
		click(login, R.id.forgot_pwd_button);
		View dlg = login.findViewById(R.id.forgot_pwd_dialog);
		((EditText) dlg.findViewById(R.id.user_email)).setText("ann@mail.example");
		dlg.findViewById(R.id.send_button).performClick();
		answerDialog("請儉查網絡連線，重新再試!");
		assertFalse(covered(login));
		assertFalse(login.isFinishing());
	}

	@Test
	public void editedProfileIsWhatTheServerHolds() throws Exception {
		// Type 2 brings the company fields onto the form.
		register("ann", 2);
		logIn("ann");
		lists();
		EditProfileActivity edit = open(EditProfileActivity.class);
		// The form fills itself from the preferences after opening, so its fields are polled.
		waitFor("the form filled from the prefs", () -> text(edit, R.id.display_name).equals("ann Chan") && text(edit, R.id.district_label).equals("中西區"));
		assertFalse(edit.findViewById(R.id.user_name).isEnabled());
		assertEquals("ann@mail.example", text(edit, R.id.user_email));
		enter(edit, R.id.display_name, "Ann Wong");
		// An emptied company name refuses the save and keeps the screen open.
		enter(edit, R.id.company_name, "");
		enter(edit, R.id.company_address, "9 Hill Rd");
		click(edit, R.id.save_button);
		assertEquals("請輸入公司名稱", text(edit, R.id.company_title));
		enter(edit, R.id.company_name, "Wong Works");
		click(edit, R.id.district_select);
		choose("東區");
		click(edit, R.id.user_avator);
		pick(edit, true);
		click(edit, R.id.save_button);
		waitGone(edit);
		JSONObject held = signin("ann");
		assertEquals("Ann Wong", held.getString("fullname"));
		assertEquals("Wong Works", held.getString("co"));
		assertEquals("9 Hill Rd", held.getString("address"));
		// The new district reaches both the server (3) and the preferences.
		assertEquals(3, held.getInt("district"));
		assertTrue(held.getString("avator").length() > 0);
		assertEquals(3, prefs().getInt("UserDistrict", 0));
	}

	/** Opens the main-category popup once the job types are loaded. */
	private void mainCategory(Activity add, String title) throws Exception {
		// The job types load in the background, so the popup is opened again until it has items.
		waitFor("the job types", () -> {
			click(add, R.id.main_cat_select);
			return ShadowPopupMenu.getLatestPopupMenu().getMenu().size() > 0;
		});
		choose(title);
	}

	private void option(Activity a, int id, String title) {
		click(a, id);
		choose(title);
	}

	private void submitRefused(Activity a, String message) {
		click(a, R.id.submit_button);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(message, toast());
	}

	@Test
	public void skillIsAddedEditedAndDeleted() throws Exception {
		register("ann", 1);
		logIn("ann");
		lists();
		// Built through a controller so that pause and resume can later make the list reload.
		ActivityController<UserTechActivity> ctl = Robolectric.buildActivity(UserTechActivity.class,
				new Intent(app(), UserTechActivity.class)).setup();
		UserTechActivity list = ctl.get();
		assertEquals(View.GONE, list.findViewById(R.id.register_hints).getVisibility());
		click(list, R.id.add_tech_code);
		Activity add = next(list);
		mainCategory(add, "雜工");
		option(add, R.id.sub_cat_select, "搬運");
		// A sub category whose code starts with RENO shows the greeting and hides the certificate
		// button.
		assertEquals("RENO01", text(add, R.id.tech_code_label));
		assertEquals(View.VISIBLE, add.findViewById(R.id.warm_greeting).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.add_cert_button).getVisibility());
		option(add, R.id.exp_select, "5");
		click(add, R.id.submit_button);
		waitGone(add);
		assertEquals("RENO01", techs().getJSONObject(0).getString("techcode"));

		// Resuming reloads the list, which then shows the new skill and the count.
		ctl.pause().resume();
		waitFor("the skill in the list", () -> shows(list, "雜工, 搬運") && shows(list, "1 項技能"));
		((ViewGroup) list.findViewById(R.id.tech_list)).getChildAt(0).performClick();
		Activity edit = next(list);
		waitFor("the skill to edit", () -> text(edit, R.id.main_cat_label).equals("雜工") && text(edit, R.id.exp_label).equals("5"));
		option(edit, R.id.exp_select, "8");
		click(edit, R.id.submit_button);
		waitGone(edit);
		assertEquals(8, techs().getJSONObject(0).getInt("exp_year"));

		((ViewGroup) list.findViewById(R.id.tech_list)).getChildAt(0).performClick();
		Activity del = next(list);
		waitFor("the skill to delete", () -> text(del, R.id.main_cat_label).equals("雜工"));
		click(del, R.id.delete_button);
		answerDialog("是否確定刪除？");
		waitGone(del);
		assertEquals(0, techs().length());
		ctl.pause().resume();
		// After the delete, the resumed list shows neither the row nor a count above zero.
		waitFor("the list without the skill", () -> !shows(list, "雜工, 搬運") && shows(list, "0 項技能"));
	}

	@Test
	public void skillGoneFromTheServerIsNotReportedDeleted() throws Exception {
		register("ann", 1);
		logIn("ann");
		lists();
		// Adds the skill through the server directly, so the screen opens with a real tech_id.
		mine("/user/addtechcode/", "id", "job_type=14", "techcode=RENO01", "year_exp=5");
		JSONObject t = techs().getJSONObject(0);
		// The "update" extra carries the skill's JSON, which opens the screen on that skill with
		// its delete button.
		Activity del = open(AddTechCodeActivity.class, new Intent().putExtra("update", t.toString()));
		waitFor("the skill to delete", () -> text(del, R.id.main_cat_label).equals("雜工"));
		// Deleting on the server first makes the screen's own delete fail; it must show the
		// failure and stay open.
		mine("/user/deletetechcode/", "id", "tech_id=" + t.getString("tech_id"));
		click(del, R.id.delete_button);
		answerDialog("是否確定刪除？");
		waitFor("the failure message", () -> "刪除技能不成功，請檢查網絡連線後再試".equals(toast()));
		assertFalse(del.isFinishing());
	}

	@Test
	public void licenceCodeNeedsCertificateUnlessReno() throws Exception {
		register("ann", 1);
		logIn("ann");
		lists();
		Activity add = open(AddTechCodeActivity.class);
		// Nothing chosen gives the first refusal.
		submitRefused(add, "請選擇工種");
		// a trade's only sub category picks its code, which asks for the certificate again after a RENO code
		mainCategory(add, "雜工");
		option(add, R.id.sub_cat_select, "搬運");
		assertEquals(View.GONE, add.findViewById(R.id.add_cert_button).getVisibility());
		// A licence code makes the certificate button visible again and hides the greeting.
		mainCategory(add, "雲石");
		assertEquals("T0171", text(add, R.id.tech_code_label));
		assertEquals(View.VISIBLE, add.findViewById(R.id.add_cert_button).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.warm_greeting).getVisibility());
		mainCategory(add, "水電工程");
		// A trade with several sub categories refuses to submit until one is chosen.
		submitRefused(add, "請選擇分頸");
		option(add, R.id.sub_cat_select, "電工");
		assertEquals("T0310", text(add, R.id.tech_code_label));
		// This sub category offers several licences, so none is picked until one is chosen from
		// tech_code_select.
		option(add, R.id.sub_cat_select, "冷氣安裝");
		submitRefused(add, "請選擇技工牌照");
		option(add, R.id.tech_code_select, "T0290");
		assertEquals(View.VISIBLE, add.findViewById(R.id.add_cert_button).getVisibility());
		assertEquals(View.GONE, add.findViewById(R.id.warm_greeting).getVisibility());
		// The remaining refusals come in order: years, certificate number, expiry, photo.
		submitRefused(add, "請選擇年資");
		option(add, R.id.exp_select, "3");
		submitRefused(add, "請選註冊證編號");
		type(add, R.id.cert_no, "C-301");
		submitRefused(add, "請選註冊證限期");
		click(add, R.id.expiry_date);
		date(-1);
		assertEquals("不接受逾期日子", toast());
		click(add, R.id.expiry_date);
		date(2);
		submitRefused(add, "請選擇註冊證相片");
		click(add, R.id.add_cert_button);
		pick(add, true);
		click(add, R.id.submit_button);
		waitGone(add);
		JSONObject t = techs().getJSONObject(0);
		// The job type stored on the server is 3 for this sub category.
		assertEquals(3, t.getInt("job_type"));
		assertEquals("T0290", t.getString("techcode"));
		assertEquals("C-301", t.getString("cert_no"));
		assertTrue(t.getString("cert_copy").length() > 0);
	}

	@Test
	public void certificateIsAdded() throws Exception {
		register("ann", 1);
		logIn("ann");
		Activity cert = open(AddCertActivity.class);
		submitRefused(cert, "請輸入註冊證號碼");
		type(cert, R.id.cert_no, "RC-42");
		submitRefused(cert, "請選擇限期");
		click(cert, R.id.expiry_date);
		date(1);
		submitRefused(cert, "請放入註冊證相片");
		click(cert, R.id.cert_photo);
		pick(cert, true);
		click(cert, R.id.submit_button);
		waitGone(cert);
		assertEquals("RC-42", mine("/user/cert_list/", "id").getJSONArray("docs").getJSONObject(0).getString("cert_no"));
		// No log line that starts with "insert Cert" may hold the login session.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse("session in the log: " + l.msg, l.msg.startsWith("insert Cert") && l.msg.contains(prefs().getString("loginSession", "")));
	}

	private String serverStatus() throws Exception {
		// Reads the status field of the first user that /user/get/ returns.
		return mine("/user/get/", "logid", "id=" + prefs().getString("UserID", "")).getJSONArray("users").getJSONObject(0).getString("status");
	}

	private int keyColor(View key) {
		// The centre pixel of the key's icon bitmap.
		Bitmap b = ((BitmapDrawable) ((ImageView) key.findViewById(R.id.emoji_text_icon)).getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void statusIsPickedOrTypedWithEmoji() throws Exception {
		register("ann", 1);
		logIn("ann");
		ChangeStatusActivity st = open(ChangeStatusActivity.class);
		ListView lv = (ListView) st.findViewById(R.id.status_list);
		// Choosing the third entry sets the label and the preference at once; the server catches
		// up later.
		assertEquals("Busy", lv.getAdapter().getItem(2));
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2);
		assertEquals("Busy", text(st, R.id.user_status));
		assertEquals("Busy", prefs().getString("UserStatus", ""));
		waitFor("the status on the server", () -> serverStatus().equals("Busy"));

		click(st, R.id.edit_button);
		// Robolectric does not start the editor by itself, so the test opens it with the intent
		// that was requested.
		Intent asked = shadowOf(st).getNextStartedActivityForResult().intent;
		StatusEditActivity ed = open(StatusEditActivity.class, asked);
		EditText status = (EditText) ed.findViewById(R.id.user_status);
		assertEquals("Busy", status.getText().toString());
		status.setText("On site ");
		// The caret goes to the end, so the emoji is added after the typed text.
		status.setSelection(status.length());
		click(ed, R.id.emoji_button);
		assertEquals(View.VISIBLE, ed.findViewById(R.id.emoji_grid).getVisibility());
		GridView grid = (GridView) ed.findViewById(R.id.emoji_list_1);
		waitFor("the emoji keys", () -> grid.getAdapter() != null);
		View smile = grid.getAdapter().getView(0, null, grid);
		// Pixel (24, 24) of the resource stands for the first key's image; the second key must
		// differ, so each key draws its own image.
		int own = BitmapFactory.decodeResource(ed.getResources(), R.drawable.emoji_1f604).getPixel(24, 24);
		assertEquals(own, keyColor(smile));
		assertNotEquals(own, keyColor(grid.getAdapter().getView(1, null, grid)));
		grid.performItemClick(smile, 0, 0);
		// The emoji is held as one ImageSpan whose source is its code-point name.
		ImageSpan[] icons = status.getText().getSpans(0, status.length(), ImageSpan.class);
		assertEquals(1, icons.length);
		assertEquals("1f604", icons[0].getSource());
		click(ed, R.id.confirm_button);
		assertTrue(ed.isFinishing());
		// When stored, the span is replaced by the character itself, the surrogate pair for code
		// point 1F604.
		String typed = "On site \uD83D\uDE04";
		assertEquals(typed, prefs().getString("UserStatus", ""));
		waitFor("the typed status on the server", () -> serverStatus().equals(typed));

		// Even with RESULT_CANCELED, the status screen shows the typed text, and that status
		// becomes the first list entry.
		shadowOf(st).receiveResult(asked, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(st, R.id.user_status).startsWith("On site"));
		assertEquals(typed, lv.getAdapter().getItem(0));
	}
}
