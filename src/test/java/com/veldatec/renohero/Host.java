package com.veldatec.renohero;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import com.sun.net.httpserver.HttpServer;

import stub.server.StubServer;

/** What the tests share: the server stand-in, the app pointed at it, and acting as the user. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	protected StubServer server;
	private HttpServer portal;

	@Before
	public void startServer() {
		server = StubServer.start(0);
		online();
	}

	@After
	public void stopServer() {
		server.stop();
		if (portal != null)
			portal.stop(0);
		System.clearProperty("app.server");
	}

	/** Points the app at the server stand-in. */
	protected void online() {
		System.setProperty("app.server", "http://127.0.0.1:" + server.port());
	}

	/** Points the app at an address where nothing answers, as with no network. */
	protected void offline() {
		System.setProperty("app.server", "http://127.0.0.1:1");
	}

	/** Points the app at a server that answers every request with a web page, as a Wi-Fi sign-in page does. */
	protected void portal() throws Exception {
		portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", ex -> {
			byte[] page = "<html><body>Sign in to use this Wi-Fi</body></html>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		portal.start();
		System.setProperty("app.server", "http://127.0.0.1:" + portal.getAddress().getPort());
	}

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return app().getSharedPreferences(app().getPackageName(), 0);
	}

	protected <T extends Activity> T open(Class<T> c) {
		return open(c, new Intent(app(), c));
	}

	protected <T extends Activity> T open(Class<T> c, Intent i) {
		i.setClassName(app(), c.getName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Opens the screen that a started next, as the system would. */
	@SuppressWarnings("unchecked")
	protected Activity next(Activity a) throws Exception {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertTrue("no screen started from " + a.getClass().getSimpleName(), i != null);
		return open((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** Runs the main thread and lets background work go on until the condition holds. */
	protected void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				if (cond.call())
					return;
			} catch (RuntimeException e) {
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	protected void idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Whether the screen's busy cover is up. */
	protected boolean covered(Activity a) throws Exception {
		java.lang.reflect.Field f = BaseActivity.class.getDeclaredField("busyCover");
		f.setAccessible(true);
		View cover = (View) f.get(a);
		return cover != null && cover.getVisibility() == View.VISIBLE;
	}

	/** Whether a shown view of the screen holds this text. */
	protected boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	/** Whether a shown view inside v holds this text. */
	protected boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return false;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	protected void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	protected String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks the popup item with this title (also inside submenus). */
	protected void choose(String title) {
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem it = find(p.getMenu(), title);
		assertTrue("no item " + title, it != null);
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(it);
	}

	private MenuItem find(Menu m, String title) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			if (it.getTitle().toString().equals(title))
				return it;
			MenuItem sub = it.hasSubMenu() ? find(it.getSubMenu(), title) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** A call to the server stand-in as the app makes it. */
	protected JSONObject post(String path, String... params) throws Exception {
		return new JSONObject(CommonUtil.doPost(app(), "http://app.example/" + path, new ArrayList<String>(Arrays.asList(params))));
	}

	/** A call to the server stand-in as this user. */
	protected JSONObject as(JSONObject u, String path, String... params) throws Exception {
		ArrayList<String> p = new ArrayList<String>(Arrays.asList("id=" + u.getString("id"), "session=" + u.getString("session")));
		p.addAll(Arrays.asList(params));
		return post(path, p.toArray(new String[0]));
	}

	/** Registers an account of this type on the server (as the register screen sends it). */
	protected JSONObject register(String name, int type) throws Exception {
		return post("/user/new/", "user_name=" + name, "password=" + CommonUtil.md5("pw-" + name), "full_name=" + name + " Chan",
				"email=" + name + "@mail.example", "user_type=" + type, "company=" + name + " Co", "address=1 Main St",
				"phone=9" + Math.abs(name.hashCode() % 10000000), "district=1", "device=A");
	}

	/** Logs in through the log-in screen, as the user does. */
	protected void logIn(String name) throws Exception {
		final LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_name, name);
		type(login, R.id.user_password, "pw-" + name);
		click(login, R.id.login_button);
		waitFor("log-in of " + name, new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}
}
