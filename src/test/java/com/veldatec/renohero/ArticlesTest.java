/*
 * Drives the article screens under Robolectric: a category list, the article screen it starts,
 * likes and comments posted to the server, and swipes between articles. Helpers find a row by
 * title and scroll to it, turn a finger on part of a row into a touch followed by an item click,
 * and pass a closed article screen's result back to the list. The server's counts are checked by
 * posting to the category endpoint and picking the article by id. Tests that like or comment
 * register and log in first; the others run signed out.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ArticlesTest extends Host {

	private InspireActivity list(int cat) {
		// The category number goes to the list as its "cat" extra.
		return open(InspireActivity.class, new Intent().putExtra("cat", cat));
	}

	/** The row of the list with this title, scrolled to, once it shows. */
	private View row(InspireActivity a, String title) throws Exception {
		// A one-element array lets the lambda hand the view out; it stays null until a pass finds
		// the row.
		final View[] found = new View[1];
		waitFor("the row " + title, () -> {
			ListView l = (ListView) a.findViewById(R.id.article_list);
			for (int p = 0; p < l.getCount(); p++)
				if (((JSONObject) l.getItemAtPosition(p)).getString("title").equals(title)) {
					// Scrolls only when the position is off screen; the row is then read on a
					// later poll, once the list has laid it out.
					if (p < l.getFirstVisiblePosition() || p > l.getLastVisiblePosition())
						l.setSelection(p);
					// Children are counted from the first visible position, so position 7 with
					// position 5 at the top is child 2.
					View v = l.getChildAt(p - l.getFirstVisiblePosition());
					// The title is checked on the view itself because a reused child can still
					// show another row until the list lays out again.
					if (((TextView) v.findViewById(R.id.article_title)).getText().toString().equals(title))
						found[0] = v;
				}
			// False keeps waitFor polling, so the list gets time to scroll and fill the row.
			return found[0] != null;
		});
		return found[0];
	}

	private String likes(InspireActivity a, String title) throws Exception {
		return ((TextView) row(a, title).findViewById(R.id.article_likes)).getText().toString();
	}

	/** A finger on this part of a row: the list notes the touch, then the row is clicked. */
	private void tap(InspireActivity a, View row, int partId) {
		ListView l = (ListView) a.findViewById(R.id.article_list);
		View part = row.findViewById(partId);
		int[] lxy = new int[2], pxy = new int[2];
		l.getLocationOnScreen(lxy);
		part.getLocationOnScreen(pxy);
		// Coordinates are taken relative to the list, at the centre of the part: a part at screen
		// (40,300) of size 100x40 in a list at (0,200) gives x=90, y=120.
		float x = pxy[0] - lxy[0] + part.getWidth() / 2f, y = pxy[1] - lxy[1] + part.getHeight() / 2f;
		l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// CANCEL rather than UP ends the gesture without the touch path clicking, so only
		// performItemClick below fires the item click.
		l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, x, y, 0));
		// The position comes from the row view, so it is right however far the list has scrolled.
		int pos = l.getPositionForView(row);
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
	}

	/** The article screen the list started, once it shows this article. */
	private InspireDetailActivity opened(Activity from, String title) throws Exception {
		InspireDetailActivity d = (InspireDetailActivity) next(from);
		// The wait also needs the screen not to be finishing and the content to be loaded, not
		// only the title.
		waitFor("the article " + title, () -> !d.isFinishing() && text(d, R.id.article_title).equals(title)
				&& text(d, R.id.article_content).length() > 0);
		return d;
	}

	private InspireDetailActivity read(InspireActivity a, String title) throws Exception {
		tap(a, row(a, title), R.id.article_title);
		return opened(a, title);
	}

	/** The closed article screen hands its result to the list, as the system does. */
	private void back(InspireActivity a, Activity d) {
		// Only a screen that has already closed may hand back a result.
		assertTrue(d.isFinishing());
		// The list gets the request intent with the result code and data the article screen set;
		// the list may then start another article, which opened() picks up.
		shadowOf(a).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	private void swipe(Activity d, float fromX, float toX) {
		View v = d.findViewById(R.id.article_container);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		// A 100 ms drag at height 300 through a midpoint MOVE; swipe(d, 50, 250) drags right by
		// 200 px and swipe(d, 250, 50) drags left.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/** Whether the image view shows the picture downloaded for this banner file (not a placeholder). */
	private boolean showsBanner(View v, int id, String banner) {
		Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// The shadow bitmap keeps the path it was made from, matched against the name with '.'
		// turned into '_', so "art7_dining.png" is looked for as "art7_dining_png"; String.valueOf
		// turns a null path into a failed match instead of an exception.
		return b != null && String.valueOf(shadowOf(b).getCreatedFromPath()).contains(banner.replace('.', '_'));
	}

	private JSONObject article(int cat, String id) throws Exception {
		// The whole category is fetched each time; null when no article has this id.
		JSONArray arts = post("/channel/cat/", "cat=" + cat).getJSONArray("articles");
		for (int i = 0; i < arts.length(); i++)
			if (arts.getJSONObject(i).getString("id").equals(id))
				return arts.getJSONObject(i);
		return null;
	}

	@Test
	public void browseWithBannersSwitchCategoryAndLikeFromTheList() throws Exception {
		register("ann", 0);
		logIn("ann");
		InspireActivity a = list(0);
		String dining = "A dining corner in a 300 sq ft flat";
		// Banners load after the rows, so each is waited for rather than asserted at once.
		waitFor("the row's banner", () -> showsBanner(row(a, dining), R.id.article_banner, "art7_dining.png"));
		waitFor("the category banner", () -> text(a, R.id.inspire_title).equals("Ideas for your next renovation")
				&& showsBanner(a.getWindow().getDecorView(), R.id.inspire_banner, "art7_dining.png"));

		tap(a, row(a, dining), R.id.article_likes);
		waitFor("the like count", () -> likes(a, dining).equals("1"));
		// The like went to article 7, which the server lists under category 3, though the list was
		// opened with category 0.
		assertEquals(1, article(3, "7").getInt("likes"));
		ListView l = (ListView) a.findViewById(R.id.article_list);
		// Scrolling to the end and back rebuilds the row, so the count must survive recycling and
		// not only sit in the tapped view.
		l.setSelection(l.getCount() - 1);
		idle(300);
		l.setSelection(0);
		waitFor("the count after scrolling back", () -> likes(a, dining).equals("1"));

		// The shopping tab replaces the rows: its article appears and the dining one is gone.
		click(a, R.id.shopping_btn);
		row(a, "Shopping for tiles on Portland Street");
		waitFor("the shopping banner title", () -> text(a, R.id.inspire_title).equals("Shopping for materials"));
		assertFalse(shows(a, dining));
	}

	@Test
	public void channelOverviewFromTheMenuOpensACategoryList() throws Exception {
		InspireActivity a = list(0);
		click(a, R.id.topMenuButton);
		// The popup is searched by title and the item titled Channels is run.
		Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getTitle().toString().equals("Channels"))
				m.performIdentifierAction(m.getItem(i).getItemId(), 0);
		ChannelActivity c = (ChannelActivity) next(a);
		View dining = c.findViewById(R.id.dining_channel);
		// Each channel tile shows its newest article; the dining tile also shows its category name
		// and banner.
		waitFor("the newest article of each channel", () -> shows(c.findViewById(R.id.shopping_channel), "Shopping for tiles on Portland Street")
				&& shows(c.findViewById(R.id.beauty_channel), "Salon fit-out: lighting that flatters")
				&& shows(dining, "A dining corner in a 300 sq ft flat") && shows(dining, "Dining")
				&& shows(c.findViewById(R.id.sports_channel), "Stretch before you lift")
				&& showsBanner(dining, R.id.article_banner, "art7_dining.png"));

		// The dining tile opens a list of that category only, so no shopping rows show.
		dining.performClick();
		InspireActivity d = (InspireActivity) next(c);
		row(d, "Restaurant kitchens: plan the drains first");
		assertFalse(shows(d, "Shopping for tiles"));
	}

	@Test
	public void readLikeAndCommentServedBackOnReopening() throws Exception {
		register("bob", 0);
		logIn("bob");
		InspireActivity a = list(1);
		String title = "Shopping for tiles on Portland Street";
		InspireDetailActivity d = read(a, title);
		assertTrue(text(d, R.id.article_content).contains("building-material shops of Mong Kok"));
		waitFor("the banner", () -> showsBanner(d.getWindow().getDecorView(), R.id.article_banner, "art2_tiles.png"));
		// A fresh server starts every article at zero likes.
		assertEquals("0 people like this", text(d, R.id.like_count_text));

		click(d, R.id.article_like_btn);
		waitFor("the like", () -> text(d, R.id.like_count_text).equals("1 people like this"));
		// The like reached article 2 of category 1 on the server.
		assertEquals(1, article(1, "2").getInt("likes"));

		click(d, R.id.submit_button);
		// An empty comment is refused with a toast and nothing is sent.
		assertEquals("Empty comments will not sent", ShadowToast.getTextOfLatestToast());
		// A comment with %, + and & checks that those characters come back unchanged.
		String comment = "Ask for 10% extra + the batch no. & date";
		type(d, R.id.user_comments, comment);
		click(d, R.id.submit_button);
		waitFor("the comment", () -> shows(d, comment) && shows(d, "bob Chan") && text(d, R.id.comment_count).equals("1"));
		// A comment that was sent clears the field.
		assertEquals("", text(d, R.id.user_comments));
		// a comment that can't reach the server stays in the field, with the network message
		offline();
		type(d, R.id.user_comments, "Bring a sample tile");
		click(d, R.id.submit_button);
		waitFor("the network message", () -> "不成功，請檢查網絡連線後再試".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Bring a sample tile", text(d, R.id.user_comments));
		online();

		click(d, R.id.back_button);
		back(a, d);
		// Reopening loads the comment from the server rather than from the closed screen.
		InspireDetailActivity again = read(a, title);
		waitFor("the comment from the server", () -> shows(again, comment) && shows(again, "bob Chan"));
		assertEquals(1, article(1, "2").getInt("comments"));
	}

	@Test
	public void likeAndCommentNeedALogin() throws Exception {
		InspireActivity a = list(0);
		InspireDetailActivity d = read(a, "Five ways to make a small flat feel bigger");
		// This article has no banner, so its banner view is gone.
		assertEquals(View.GONE, d.findViewById(R.id.article_banner).getVisibility());
		click(d, R.id.article_like_btn);
		assertEquals("請登入才可以進行", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		type(d, R.id.user_comments, "hello");
		click(d, R.id.submit_button);
		assertEquals("請登入才可以進行", ShadowToast.getTextOfLatestToast());
		// Gives any request that was sent time to finish, so the zero counts show that neither was
		// recorded.
		idle(300);
		JSONObject art = article(0, "1");
		assertEquals(0, art.getInt("likes"));
		assertEquals(0, art.getInt("comments"));
	}

	@Test
	public void swipeToNextAndPreviousAndATabReturnsToTheList() throws Exception {
		InspireActivity a = list(3);
		String newest = "A dining corner in a 300 sq ft flat", older = "Restaurant kitchens: plan the drains first";
		InspireDetailActivity d = read(a, newest);
		// A right swipe on the newest article has no earlier article, so the screen stays open.
		swipe(d, 50, 250);
		assertFalse("no previous article", d.isFinishing());
		// A left swipe closes it; once the result reaches the list, the older article opens.
		swipe(d, 250, 50);
		back(a, d);
		InspireDetailActivity n = opened(a, older);
		swipe(n, 250, 50);
		assertFalse("no next article", n.isFinishing());
		// From the oldest article, a right swipe returns to the newest.
		swipe(n, 50, 250);
		back(a, n);
		InspireDetailActivity p = opened(a, newest);

		// The beauty tab closes the article screen, and the list then shows beauty articles
		// instead.
		click(p, R.id.beauty_btn);
		back(a, p);
		row(a, "Salon fit-out: lighting that flatters");
		assertFalse(shows(a, newest));
	}
}
