/*
 * Robolectric tests that drive the contractor's project screens from start to end against the
 * in-process StubServer, using helpers inherited from Host to register, log in, post, click, type,
 * choose from lists and poll with waitFor. Each test first builds server state directly, either
 * through serverProject or by posting as a worker. It then opens ContractProjListActivity or
 * NewProjectActivity and asserts on the views and the latest toast. The wizard runs from the form,
 * through positions and checkout, to PaymentActivity, whose result returnResult hands back to the
 * wizard. Two static flags, Stripe.approveForTests and StubServer.chargesPaid, decide the payment
 * outcome, and unpaid clears them after each test.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.stripe.android.Stripe;
import com.stripe.android.view.CardInputWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

public class ProjectsTest extends Host {

	/**
	 * Runs before each test. It writes the server's current tech-code and district answers into
	 * the app cache files named jobtype and district. The test for a rejected position later
	 * overwrites jobtype with a changed list.
	 */
	@Before
	public void cacheLists() throws Exception {
		// as the app's start caches them
		cacheTools.writeFile(app(), post("/reno/techcode/").toString(), "jobtype");
		cacheTools.writeFile(app(), post("/reno/district/").toString(), "district");
	}

	/**
	 * Both flags are static, so a test that sets them would leak approved payments into later
	 * tests unless they are cleared here.
	 */
	@After
	public void unpaid() {
		Stripe.approveForTests = false;
		StubServer.chargesPaid = false;
	}

	@Test
	public void newProjectChecksItsFormAndADeclinedPaymentCreatesNothing() throws Exception {
		register("con", 2);
		logIn("con");
		NewProjectActivity np = startNewProject();

		// The form checks run one at a time in this order: no start date, then a start date in the
		// past, then no district. Each step fixes only the field that the previous toast named.
		click(np, R.id.next_button);
		assertToast("請選擇開始日期");
		// A day count of -1 picks yesterday, which the screen must refuse.
		pickDate(np, R.id.project_start, -1);
		assertToast("不接受逾期日子");
		pickDate(np, R.id.project_start, 10);
		pickDate(np, R.id.project_end, 40);
		click(np, R.id.next_button);
		assertToast("請選擇地區");
		type(np, R.id.project_name, "Flat A");
		type(np, R.id.project_address, "2 Hill Rd");
		click(np, R.id.district_select);
		choose("灣仔");
		click(np, R.id.next_button);
		assertTrue(np.findViewById(R.id.mid_tab_content).isShown());

		// a trade with two tech codes takes no position until one is picked
		position(np, "水電工程", "水喉工", null, "2", "800");
		// Because no tech code was picked, the add is refused and the task list still has zero
		// rows.
		click(np, R.id.add_task_button);
		assertEquals(0, ((ViewGroup) np.findViewById(R.id.task_list)).getChildCount());
		position(np, "水電工程", "水喉工", "T0261", "2", "800");
		click(np, R.id.add_task_button);
		assertEquals("$22", text(np, R.id.total_value));
		click(np, R.id.checkout_button);
		assertTrue(shows(np, "Flat A") && shows(np, "2 Hill Rd") && shows(np, "水喉工"));
		assertTrue(text(np, R.id.confirm_period).contains(" - "));

		// The form's first part passed, and the checkout screen showed the name, address, trade
		// and a period with a dash in it. Only now is the payment screen opened.
		final Activity pay = payScreen(np);
		click(pay, R.id.save);
		assertToast("請輸入信用咭資料");
		CardInputWidget card = (CardInputWidget) pay.findViewById(R.id.card_input_widget);
		// The first number differs from the later one only in its last digit, and the screen must
		// call it invalid before any card is saved.
		card.numberField.setText("4242424242424241");
		card.expiryField.setText("12/40");
		card.cvcField.setText("123");
		click(pay, R.id.save);
		assertToast("非有效信用咭資料");
		card.numberField.setText("4242424242424242");
		click(pay, R.id.save);
		// The expiry typed as 12/40 must show as 12/2040 in the saved card's line.
		waitFor("the saved card", () -> shows(pay, "信用咭號碼尾碼為 4242 有效至： 12/2040"));

		// the card stand-in declines the token: the payment screen stays with the card's error
		useCard(pay);
		assertToast("Your card was declined.");
		assertFalse(pay.isFinishing());

		// a token, but the charge declines: the wizard says so and posts nothing
		Stripe.approveForTests = true;
		useCard(pay);
		// Robolectric does not pass an activity result back to its caller by itself, so
		// returnResult hands the payment screen's result to the wizard.
		returnResult(np, pay);
		assertToast("付款不成功，請檢查網絡連線再試");
		assertFalse(np.isFinishing());
		// server() adds the logged-in user's id and session. An empty projects array proves that
		// the declined charge created no project.
		assertEquals(0, server("/api/projectlist/").optJSONArray("projects").length());
	}

	@Test
	public void paidProjectIsListedWithItsPositions() throws Exception {
		register("con", 2);
		logIn("con");
		// With both flags on, the token and the charge both succeed, so the wizard's upload goes
		// through.
		StubServer.chargesPaid = true;
		Stripe.approveForTests = true;
		// This project started 100 days ago and has one job given as category 4, one head, tech
		// code T0011. It is expected only under the right-hand tab, not in the ongoing list.
		serverProject("Old shop", daysFromNow(-100), 4, 1, "T0011");
		// The list is built through a controller so the test can pause it while the wizard runs
		// and resume it afterwards, as Android would on return.
		ActivityController<ContractProjListActivity> list = Robolectric.buildActivity(ContractProjListActivity.class,
				new Intent(app(), ContractProjListActivity.class)).setup();
		final ContractProjListActivity a = list.get();
		waitFor("the empty list", () -> shows(a, "未有工程需要師傅"));

		click(a, R.id.add_project);
		list.pause();
		NewProjectActivity np = (NewProjectActivity) next(a);
		// The start button is pressed only after the job types are loaded into job_main.
		waitFor("the job types", () -> np.job_main.size() > 0);
		click(np, R.id.start_button);
		type(np, R.id.project_name, "Flat B");
		click(np, R.id.district_select);
		choose("東區");
		pickDate(np, R.id.project_start, 5);
		click(np, R.id.next_button);
		position(np, "水電工程", "水喉工", "T0262", "2", "800");
		click(np, R.id.add_task_button);
		// This second position is saved with save_task_button, not add_task_button. The details
		// later must still list it as "2. 地板工".
		position(np, "木工", "地板工", null, "1", "650");
		click(np, R.id.save_task_button);
		click(np, R.id.checkout_button);
		payByCard(np);
		waitFor("the project posted", () -> np.isFinishing());

		list.resume();
		waitFor("the new project in the list", () -> shows(a, "Flat B"));
		assertTrue(shows(a, "揀師傅中"));
		assertFalse(shows(a, "Old shop"));
		// No end date was picked, so neither the list nor the opened details may show a period
		// with " 至 " in it.
		assertFalse(shows(a, " 至 "));
		View details = openProject(a, 2);
		assertFalse(shows(a, " 至 "));
		assertTrue(shows(details, "1. 水喉工") && shows(details, "2. 地板工") && shows(details, "800") && shows(details, "650"));
		click(details, R.id.close_button);

		// The right-hand tab lists the ended project seeded at 100 days ago.
		click(a, R.id.right_tab);
		waitFor("the ended project", () -> shows(a, "Old shop"));
	}

	@Test
	public void positionTheServerRejectsEndsTheUploadAsFailed() throws Exception {
		// the trades cached at the start hold one the server no longer takes
		JSONObject types = post("/reno/techcode/");
		// it goes next to the other 雜工 trades, before the last trade (雲石)
		JSONArray jobtypes = types.getJSONArray("jobtype");
		// The last trade is appended a second time, and the new trade then overwrites the slot
		// just before it. For example, [a, b, c] becomes [a, b, c, c] and then [a, b, X, c].
		jobtypes.put(jobtypes.get(jobtypes.length() - 1));
		jobtypes.put(jobtypes.length() - 2, new JSONObject().put("jobtype_id", 99).put("main_cat", "雜工").put("sub_cat", "執漏")
				.put("master_code", "RENO09").put("normal_code", ""));
		// This overwrites the jobtype file that cacheLists wrote, so the wizard offers the added
		// trade.
		cacheTools.writeFile(app(), types.toString(), "jobtype");
		register("con", 2);
		logIn("con");
		StubServer.chargesPaid = true;
		Stripe.approveForTests = true;
		NewProjectActivity np = startNewProject();
		type(np, R.id.project_name, "Flat F");
		click(np, R.id.district_select);
		choose("東區");
		pickDate(np, R.id.project_start, 5);
		click(np, R.id.next_button);
		// The added trade is given no tech code, and the upload of this position must fail after
		// the payment.
		position(np, "雜工", "執漏", null, "1", "700");
		click(np, R.id.add_task_button);
		click(np, R.id.checkout_button);
		payByCard(np);
		assertToast("上傳不成功，請檢查網絡連線後再試");
		assertFalse(np.isFinishing());
		// After the failed upload the wizard stays open, and covered() must show that no overlay
		// is left over the screen.
		assertFalse(covered(np));
	}

	@Test
	public void projectWithAZeroEndDateAndTimeIsOngoing() throws Exception {
		register("con", 2);
		logIn("con");
		StubServer.chargesPaid = true;
		// This is an ongoing project started 10 days ago, with one job given as category 1, two
		// heads, tech code T0261.
		serverProject("Flat D", daysFromNow(-10), 1, 2, "T0261");
		// the server's zero datetime for no end date
		for (Object p : serverProjects()) {
			// The server keeps its projects in private fields, so reflection writes the zero
			// datetime into each stored project's end field in place.
			Field end = p.getClass().getDeclaredField("end");
			end.setAccessible(true);
			end.set(p, "0000-00-00 00:00:00");
		}
		final ContractProjListActivity a = open(ContractProjListActivity.class);
		waitFor("the project among the ongoing ones", () -> shows(a, "Flat D"));
		assertFalse("no end date in its period", shows(a, " 至 "));
	}

	@Test
	public void loadsWithoutAConnectionAreToldAndUncoverTheScreen() throws Exception {
		register("con", 2);
		logIn("con");
		JSONObject w = register("wk1", 1);
		StubServer.chargesPaid = true;
		serverProject("Flat E", daysFromNow(3), 4, 1, "T0011");
		// As the worker, fetch the open jobs and apply to the first one, so the project has
		// applicants to load later.
		as(w, "/reno/jobapply/", "job_id=" + as(w, "/reno/tasklist/").getJSONArray("jobs").getJSONObject(0).getString("job_id"));
		final ContractProjListActivity a = open(ContractProjListActivity.class);
		View details = openProject(a, 1);
		// The connection is cut only after the details are open, so only the applicants' load
		// fails.
		offline();
		// The toast shadow is cleared so an earlier toast cannot satisfy the wait.
		ShadowToast.reset();
		((ViewGroup) details.findViewById(R.id.task_list)).getChildAt(0).performClick();
		waitFor("the applicants' failure told", () -> "不能完成，請檢查網絡連線。".equals(ShadowToast.getTextOfLatestToast()) && !covered(a));

		ShadowToast.reset();
		// A fresh list screen opened offline must show the same message and must not stay covered.
		final ContractProjListActivity b = open(ContractProjListActivity.class);
		waitFor("the list's failure told", () -> "不能完成，請檢查網絡連線。".equals(ShadowToast.getTextOfLatestToast()) && !covered(b));
	}

	@Test
	public void applicantsAreAcceptedIntoTheHiredListOrRejected() throws Exception {
		register("con", 2);
		logIn("con");
		JSONObject w1 = register("wk1", 1), w2 = register("wk2", 1);
		// Only wk1 gets this tech code with certificate number RC-123, which the certificate popup
		// must later show.
		post("/user/addtechcode/", "id=" + w1.getString("id"), "session=" + w1.getString("session"), "job_type=4",
				"techcode=T0011", "year_exp=5", "cert_no=RC-123", "cert_expiry=2030-06-30");
		StubServer.chargesPaid = true;
		// Two jobs are posted: category 1, two heads, T0261; and category 4, two heads, T0011.
		// Both workers apply only to the job named 裝修木工, which shows as the second task.
		serverProject("Flat C", daysFromNow(3), 1, 2, "T0261", 4, 2, "T0011");
		for (JSONObject w : Arrays.asList(w1, w2)) {
			JSONArray open = post("/reno/tasklist/", "id=" + w.getString("id"), "session=" + w.getString("session")).getJSONArray("jobs");
			for (int i = 0; i < open.length(); i++)
				if (open.getJSONObject(i).getString("job_cat_name").equals("裝修木工"))
					post("/reno/jobapply/", "id=" + w.getString("id"), "session=" + w.getString("session"),
							"job_id=" + open.getJSONObject(i).getString("job_id"));
		}

		final ContractProjListActivity a = open(ContractProjListActivity.class);
		final View details = openProject(a, 2);
		assertTrue(shows(a, "Flat C"));
		// The first list row counts both new applications.
		assertEquals("2", text(((ListView) a.findViewById(R.id.proj_list)).getChildAt(0), R.id.new_applied));
		final ViewGroup tasks = (ViewGroup) details.findViewById(R.id.task_list);
		tasks.getChildAt(1).performClick();
		final View applicants = a.findViewById(R.id.popup_applied_list);
		waitFor("the applicants", () -> shows(applicants, "wk1 Chan"));
		assertEquals("2. 裝修木工", text(applicants, R.id.task_name));
		// With two applicants, the pager starts at "1/2" on wk1.
		assertEquals("1/2", text(applicants, R.id.page_ind));
		click(applicants, R.id.cert_desc);
		View cert = a.findViewById(R.id.popup_user_cert);
		assertTrue(cert.isShown() && shows(cert, "RC-123"));
		click(cert, R.id.close_button);

		click(applicants, R.id.accept_button);
		waitFor("the accept", () -> !applicants.findViewById(R.id.accept_button).isShown());
		assertEquals("1", text(applicants, R.id.accepted_count));
		// wk1's own application list now shows the job as confirmed, with confirm_status equal to
		// 1.
		assertEquals(1, applied(w1).getJSONObject(0).getInt("confirm_status"));
		click(applicants, R.id.next_btn);
		assertEquals("wk2 Chan", text(applicants, R.id.user_name));
		click(applicants, R.id.reject_button);
		waitFor("the reject", () -> !applicants.findViewById(R.id.reject_button).isShown());
		// The rejected application disappears from wk2's list altogether.
		assertEquals(0, applied(w2).length());
		click(applicants, R.id.close_button);
		// Closing the popup leaves the task row showing the accepted count.
		assertEquals("1", text(tasks.getChildAt(1), R.id.accepted_count));

		click(details, R.id.show_all_button);
		final Activity hired = next(a);
		assertEquals(ProjectAppliedListActivity.class, hired.getClass());
		waitFor("the hired workers", () -> shows(hired, "wk1 Chan"));
		assertTrue(shows(hired, "Flat C") && shows(hired, "2. 裝修木工"));
		assertFalse(shows(hired, "wk2 Chan"));
		ListView lv = (ListView) hired.findViewById(R.id.applied_list);
		// The third child row carries wk1's message and phone buttons; the test checks this
		// against the chat intent's ID extra.
		View row = lv.getChildAt(2);
		row.findViewById(R.id.msg_button).performClick();
		Intent chat = shadowOf(hired).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(w1.getString("id"), chat.getStringExtra("ID"));
		row.findViewById(R.id.phone_button).performClick();
		Intent call = shadowOf(hired).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertTrue(call.getData().toString().startsWith("tel:9"));
		shadowOf(lv).performItemClick(2);
		assertTrue(shows(hired.findViewById(R.id.popup_user_cert), "RC-123"));
	}

	// ---- helpers ----

	/** Taps the first ongoing project until its details show its task rows (the list loads them in a second call). */
	private View openProject(final Activity a, final int tasks) throws Exception {
		final View details = a.findViewById(R.id.popup_project_details);
		// The tap is inside the polled condition, so each poll taps the first row again until the
		// details show exactly the given number of task rows.
		waitFor("the project's tasks", () -> {
			shadowOf((ListView) a.findViewById(R.id.proj_list)).performItemClick(0);
			return details.isShown() && ((ViewGroup) details.findViewById(R.id.task_list)).getChildCount() == tasks;
		});
		return details;
	}

	/**
	 * Opens the project list, taps add, waits for job types and presses start, which leaves the
	 * wizard at its first form.
	 */
	private NewProjectActivity startNewProject() throws Exception {
		final ContractProjListActivity list = open(ContractProjListActivity.class);
		click(list, R.id.add_project);
		final NewProjectActivity np = (NewProjectActivity) next(list);
		waitFor("the job types", () -> np.job_main.size() > 0);
		click(np, R.id.start_button);
		return np;
	}

	private void assertToast(String msg) {
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * %tF formats the date as year-month-day. For example, -10 gives the date ten days before
	 * today.
	 */
	private String daysFromNow(int d) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, d);
		return String.format("%tF", c);
	}

	/**
	 * The picker is opened by tapping the field. The Calendar month is already zero-based, which
	 * is what DatePickerDialog.updateDate takes, so no shift is needed. Idling the main looper
	 * runs the date listener's work before the next step.
	 */
	private void pickDate(Activity a, int id, int days) {
		click(a, id);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills one position: trade, sub-category, tech code (null when there is one only), head count, daily pay. */
	private void position(Activity np, String main, String sub, String code, String heads, String pay) {
		click(np, R.id.main_cat_select);
		choose(main);
		click(np, R.id.sub_cat_select);
		choose(sub);
		// Passing null skips the tech-code picker entirely.
		if (code != null) {
			click(np, R.id.tech_code_select);
			choose(code);
		}
		click(np, R.id.head_select);
		choose(heads);
		type(np, R.id.salary, pay);
	}

	/**
	 * Fails the test unless the payment button starts PaymentActivity.
	 */
	private Activity payScreen(Activity np) throws Exception {
		click(np, R.id.payment_button);
		Activity pay = next(np);
		assertEquals(PaymentActivity.class, pay.getClass());
		return pay;
	}

	/** Pays on the payment screen with a card that the stand-in takes, and hands the result back to np. */
	private void payByCard(Activity np) throws Exception {
		Activity pay = payScreen(np);
		CardInputWidget card = (CardInputWidget) pay.findViewById(R.id.card_input_widget);
		card.numberField.setText("4242424242424242");
		card.expiryField.setText("12/40");
		card.cvcField.setText("123");
		click(pay, R.id.save);
		useCard(pay);
		returnResult(np, pay);
	}

	/**
	 * Taps the first saved card. It waits until the payment screen finishes (success) or any toast
	 * appears (failure), and clears toasts first so an old one cannot end the wait.
	 */
	private void useCard(final Activity pay) throws Exception {
		ShadowToast.reset();
		shadowOf((ListView) pay.findViewById(R.id.card_list)).performItemClick(0);
		waitFor("the card's answer", () -> pay.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * Delivers the payment screen's result code and intent to np, then waits until np finishes or
	 * shows a toast.
	 */
	private void returnResult(final Activity np, Activity pay) throws Exception {
		shadowOf(np).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		ShadowToast.reset();
		waitFor("the payment's outcome", () -> np.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * The id and session come from the UserID and loginSession prefs, with empty values when they
	 * are absent. Any extra fields follow them.
	 */
	private JSONObject server(String path, String... more) throws Exception {
		ArrayList<String> p = new ArrayList<String>(Arrays.asList("id=" + prefs().getString("UserID", ""),
				"session=" + prefs().getString("loginSession", "")));
		p.addAll(Arrays.asList(more));
		return post(path, p.toArray(new String[0]));
	}

	/** The projects the server stand-in holds. */
	private Collection<?> serverProjects() throws Exception {
		Field f = StubServer.class.getDeclaredField("st");
		f.setAccessible(true);
		Object st = f.get(server);
		Field projects = st.getClass().getDeclaredField("projects");
		projects.setAccessible(true);
		return ((Map<?, ?>) projects.get(st)).values();
	}

	/**
	 * The worker's own application list, as seen through the worker's id and session.
	 */
	private JSONArray applied(JSONObject w) throws Exception {
		return as(w, "/reno/applilist/").getJSONArray("jobs");
	}

	/** A project of the logged-in contractor posted as the app posts it; jobs as (category, head count, tech code). */
	private void serverProject(String name, String start, Object... jobs) throws Exception {
		// A charge is created first, and its id becomes the project's txn_code. The jobs array is
		// read in triples, so a length that is not a multiple of three throws at jobs[i + 1] or
		// jobs[i + 2]. For example, (1, 2, "T0261", 4, 2, "T0011") posts two jobs.
		JSONObject charge = new JSONObject(CommonUtil.doPostWithAuth(app(), "https://api.stripe.com/v1/charges", "sk_test:",
				Arrays.asList("amount=2200", "currency=hkd", "source=tok_test")));
		String pid = server("/reno/newproject/", "name=" + name, "start_date=" + start, "district=1",
				"address=3 Bay St", "txn_code=" + charge.getString("id")).getString("project_id");
		for (int i = 0; i < jobs.length; i += 3)
			server("/reno/newjob/", "project_id=" + pid, "job_cat=" + jobs[i], "head_count=" + jobs[i + 1], "price=900",
					"tech_code=" + jobs[i + 2]);
	}
}
