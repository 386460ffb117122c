/*
 * Drives the chat screens end to end against the server: the conversation list, sending and
 * receiving text, photo, voice and video in a room, creating and editing groups, and sharing text
 * into a chat. Messages are seeded by posting as another user; phoneOf then clears the local
 * database, downloaded media and prefs and signs in as the reader, so the screens must restore
 * what they show from the server. Camera and video requests are answered by writing bytes to the
 * output file the app named and delivering the result by hand. Media durations come from the
 * shadow media player through mediaMs, which each test may change before playing or recording.
 */
package com.veldatec.renohero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends Host {
	/**
	 * Server records of three users registered before each test, each with at least an id and a
	 * session.
	 */
	private JSONObject ann, bob, cat;
	/**
	 * Duration in ms the shadow media player reports for every source; it is read when media is
	 * prepared, so a change applies from then on.
	 */
	private int mediaMs = 2000;

	@Before
	public void users() throws Exception {
		ann = register("ann", 1);
		bob = register("bob", 1);
		cat = register("cat", 2);
		// The lambda reads mediaMs on each call, so holdToTalk and the tests can change durations
		// later.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(mediaMs, 0));
		// Serves the "media" authority with Scanner so a camera request with an output file can
		// get its uri.
		Robolectric.setupContentProvider(Scanner.class, "media");
	}

	/** The system's media scanner, which a camera request with a file to write asks for the file's uri. */
	public static class Scanner extends ContentProvider {
		/**
		 * Answers every call with a file uri built from arg, put under EXTRA_STREAM; the method
		 * name is ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		/**
		 * Queries, inserts, updates and deletes are not served; they answer null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private String id(JSONObject u) throws Exception { return u.getString("id"); }

	private ArrayList<String> auth(JSONObject u, String... p) throws Exception {
		// The given fields come first, then id and session: auth(bob, "msgid=4") gives ["msgid=4",
		// "id=" + bob's id, "session=" + bob's session].
		ArrayList<String> l = new ArrayList<String>(Arrays.asList(p));
		l.add("id=" + id(u));
		l.add("session=" + u.getString("session"));
		return l;
	}

	/** Sends a message as this user to a user id or to "g" + a group id; answers the message id. */
	private long send(JSONObject from, String to, String wire) throws Exception {
		// "g1" posts group=1 to the group endpoint; any other value is posted as to= a user id.
		boolean g = to.startsWith("g");
		return as(from, g ? "/msg/message/group/" : "/msg/message/send/", g ? "group=" + to.substring(1) : "to=" + to, "msg=" + wire)
				.getLong("last_id");
	}

	private void upload(JSONObject from, long msgid, String path, String field, byte[] data) throws Exception {
		// Media is uploaded after its message, under the msgid that send returned.
		CommonUtil.doPostUpload(app(), "http://app.example/" + path, auth(from, "msgid=" + msgid), field, data);
	}

	private byte[] download(JSONObject u, String path, long msgid) throws Exception {
		InputStream is = CommonUtil.doPostInputStream(app(), "http://app.example/" + path, auth(u, "msgid=" + msgid));
		// Null when the server gives no stream, so a wait can poll until the media is there.
		return is == null ? null : is.readAllBytes();
	}

	private String group(JSONObject by, String title, JSONObject... members) throws Exception {
		// The creator is listed first, then the members, comma separated.
		String m = id(by);
		for (JSONObject u : members)
			m += "," + id(u);
		// The "g" prefix is what send and groupOnServer expect.
		return "g" + as(by, "/msg/group/add/", "title=" + title, "members=" + m).getLong("id");
	}

	private JSONObject groupOnServer(String gid) throws Exception {
		// Asks as bob for this one group and returns the first entry.
		return as(bob, "/msg/group/list/", "ids=" + gid.substring(1), "logid=" + id(bob)).getJSONArray("groups").getJSONObject(0);
	}

	/** Every message the server holds for this user, in the order sent. */
	private JSONArray history(JSONObject u) throws Exception {
		return as(u, "/message/restore/").getJSONArray("msgs");
	}

	private static String said(String s) {
		// A text body is "00" followed by the text in hex; tests compare the server's msg_text
		// with this.
		return "00" + CommonUtil.hexFromString(s);
	}

	private static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A blank bitmap compressed at quality 90, so the bytes start with the JPEG marker ffd8
		// that the tests look for.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}

	/** This user's own phone: signed in, no chats stored yet. */
	private void phoneOf(JSONObject u) throws Exception {
		app().deleteDatabase("msg.sqlite");
		CommonUtil.removeAllDownload();
		// Only user id and session are kept, so contacts, groups and messages must be restored
		// from the server.
		prefs().edit().clear().putString("UserID", id(u)).putString("loginSession", u.getString("session")).commit();
	}

	private static View child(View v, String text) {
		// Depth-first: returns the direct child of v whose subtree holds a TextView containing the
		// text, so for a list it returns the whole row; v itself when v is such a TextView; null
		// when none match.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (child(((ViewGroup) v).getChildAt(i), text) != null)
					return ((ViewGroup) v).getChildAt(i);
		return null;
	}

	/** Taps the row of a list that shows this text. */
	private void tapRow(ListView lv, String text) throws Exception {
		waitFor("the row " + text, () -> child(lv, text) != null);
		// The row is found again after the wait and its position is taken from the view, so the
		// tap works wherever the list is scrolled.
		tapAt(lv, lv.getPositionForView(child(lv, text)));
	}

	private void tapAt(ListView lv, int pos) throws Exception {
		lv.setSelection(pos);
		// The row may be laid out only after the scroll, so its view is waited for before the
		// click; pos doubles as the item id.
		waitFor("the row at " + pos, () -> lv.getChildAt(pos - lv.getFirstVisiblePosition()) != null);
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
	}

	private ChatActivity chats(String... rows) throws Exception {
		ChatActivity list = open(ChatActivity.class);
		// With no texts given it returns once the list opens.
		waitFor("the conversations", () -> Arrays.stream(rows).allMatch(r -> shows(list, r)));
		return list;
	}

	private MessageViewActivity room(String title) throws Exception {
		ChatActivity list = chats(title);
		tapRow((ListView) list.findViewById(R.id.chatroom_list), title);
		// The room is the activity the tap started.
		return (MessageViewActivity) next(list);
	}

	private void menu(Activity a, int viewId, String item) {
		click(a, viewId);
		choose(item);
	}

	/** The camera or video app returns what it was asked to record. */
	private Intent record(Activity a, byte[] data) throws Exception {
		// The intent the app started for a result names the output file in EXTRA_OUTPUT; its bytes
		// are written there and the path is added under "path" for the test.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		String path = ((Uri) i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Files.write(Paths.get(path), data);
		return i.putExtra("path", path);
	}

	/** Holds the talk button for ms while the recorder writes data. */
	private void holdToTalk(MessageViewActivity room, int ms, byte[] data) throws Exception {
		// The recording's reported length is set before the press, so the app reads ms as its
		// duration.
		mediaMs = ms;
		View b = room.findViewById(R.id.audio_message_btn);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// One second on the main looper lets recording start before the cover text is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("Recording...", text(room, R.id.message_cover_text));
		// The recorder's output file temp.jit is filled with data before release, since nothing
		// else writes it here.
		Files.write(Paths.get(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp.jit"), data);
		// The release event's time is ms, giving how long the button was held.
		b.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void conversationListShowsUnreadCountsAndPreviewsAndFollowsTheDownloadSettings() throws Exception {
		String crew = group(bob, "Site crew", ann, cat);
		send(bob, id(ann), said("hi ann"));
		// A system message: "024000", the sender id as eight hex digits (id 3 gives "00000003"),
		// then the text in hex.
		send(cat, id(ann), "024000" + String.format("%08x", cat.getLong("id")) + CommonUtil.hexFromString("joined RenoHero"));
		long voice = send(bob, crew, "03000000007");
		// The voice file is uploaded under the id of its message.
		upload(bob, voice, "/msg/upload/voice/", "audiofile", new byte[] { 1, 2, 3 });
		Thread.sleep(1000); // a later second makes these the last messages of their chats
		send(bob, id(ann), said("see you at 9"));
		long photo = send(cat, crew, "01" + CommonUtil.hexFromData(jpeg(180, 120)));
		upload(cat, photo, "/msg/upload/send/", "imgfile", jpeg(800, 600));

		phoneOf(ann);
		// Photo download on Wi-Fi is off and a connected Wi-Fi network is reported, so the voice
		// file should download by itself but not the photo.
		prefs().edit().putBoolean("wifi_download_photo", false).commit();
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		ChatActivity list = chats("see you at 9", "Site crew", "cat Chan: \uFFFC Photo", "joined RenoHero");
		ListView lv = (ListView) list.findViewById(R.id.chatroom_list);
		// Three rows, since bob's two messages share one chat.
		assertEquals(3, lv.getCount());
		assertEquals("cat Chan", ((TextView) child(lv, "joined RenoHero").findViewById(R.id.msg_user_name)).getText());
		// Each has two unread: bob sent two texts, and the group got a voice and a photo.
		for (String r : new String[] { "bob Chan", "Site crew" })
			assertEquals("2", ((TextView) child(lv, r).findViewById(R.id.msg_status)).getText());
		assertEquals("a system message is not unread", View.GONE, child(lv, "joined").findViewById(R.id.msg_status).getVisibility());
		waitFor("the voice message download on Wi-Fi", () -> CommonUtil.newAudioFile(voice).exists());
		assertFalse("photo downloaded on Wi-Fi against the setting", CommonUtil.newPhotoFile(photo).exists());
	}

	@Test
	public void groupVoiceAndVideoPreviewsNameTheSender() throws Exception {
		String tilers = group(cat, "Tilers", ann), painters = group(cat, "Painters", ann);
		Thread.sleep(1000); // a later second than the groups' creation makes these the last messages
		send(cat, tilers, "03000000007");
		send(cat, painters, "0400000005" + CommonUtil.hexFromData(jpeg(180, 120)));
		phoneOf(ann);
		// The previews show the durations from the bodies: "03000000007" as 00:07 and "0400000005"
		// plus the frame as 00:05.
		chats("Tilers", "cat Chan: \uFFFC 00:07", "Painters", "cat Chan: \uFFFC 00:05");
	}

	@Test
	public void groupOfThreeIsCreatedWithATitleAndEdited() throws Exception {
		// A request and its accept make bob and cat ann's contacts, so the member picker lists
		// both.
		as(ann, "/request/send/", "to=" + id(bob), "req_msg=");
		as(ann, "/request/send/", "to=" + id(cat), "req_msg=");
		as(bob, "/request/accept/", "to=" + id(ann));
		as(cat, "/request/accept/", "to=" + id(ann));
		phoneOf(ann);
		ChatActivity list = chats();
		waitFor("the contacts restored", () -> new ContactDB(app()).loadContacts("").size() == 2);
		menu(list, R.id.header_submenu_button, "Create Group Chat");
		ChatGroupActivity create = (ChatGroupActivity) next(list);
		View popup = create.findViewById(R.id.popup_search_contact);
		ListView picks = (ListView) popup.findViewById(R.id.contact_list);
		click(create, R.id.topRightButton);
		// An empty title is refused with a toast.
		assertEquals("Please input group title", ShadowToast.getTextOfLatestToast());
		type(create, R.id.group_title, " ");
		click(create, R.id.topRightButton);
		// A blank title is refused once the busy cover goes, and the screen stays open.
		waitFor("the blank title refused", () -> !covered(create));
		assertFalse("a refused save keeps the screen", create.isFinishing());
		type(create, R.id.group_title, "Site crew");
		click(create, R.id.add_contact_btn);
		tapRow(picks, "bob Chan");
		tapRow(picks, "cat Chan");
		popup.findViewById(R.id.topRightButton).performClick();
		click(create, R.id.topRightButton);
		// The group is read as "g1", the first group made on the server in this test, and needs
		// three members: ann, bob and cat.
		waitFor("the group on the server", () -> create.isFinishing() && groupOnServer("g1").getString("members").split(",").length == 3);
		assertEquals("Site crew", groupOnServer("g1").getString("title"));
		assertNotNull(new GroupDB(app()).getGroupByID(1));
		chats("Site crew", "created this group");

		ChatGroupActivity edit = open(ChatGroupActivity.class, new Intent().putExtra("GroupID", 1L));
		waitFor("the members", () -> shows(edit, "Site crew") && shows(edit, "cat Chan"));
		click(edit, R.id.add_contact_btn);
		popup = edit.findViewById(R.id.popup_search_contact);
		ListView members = (ListView) popup.findViewById(R.id.contact_list);
		tapRow(members, "cat Chan");
		tapRow(members, "cat Chan");
		popup.findViewById(R.id.topRightButton).performClick();
		assertEquals("a re-ticked member stays", 3, ((ListView) edit.findViewById(R.id.contact_list)).getCount());
		// A third tick unticks cat, so saving drops her from the group.
		click(edit, R.id.add_contact_btn);
		tapRow(members, "cat Chan");
		popup.findViewById(R.id.topRightButton).performClick();
		type(edit, R.id.group_title, "Site crew A");
		click(edit, R.id.group_avator);
		// The dialog's first item starts a capture request, answered with a 300x200 JPEG.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(edit).receiveResult(record(edit, jpeg(300, 200)), Activity.RESULT_OK, null);
		click(edit, R.id.topRightButton);
		waitFor("the group edited on the server", () -> edit.isFinishing() && groupOnServer("g1").getString("members").split(",").length == 2
				&& groupOnServer("g1").getString("avator").length() > 0);
		assertEquals("Site crew A", groupOnServer("g1").getString("title"));
		// ann stays first, then bob, after cat is dropped.
		assertEquals(id(ann) + "," + id(bob), groupOnServer("g1").getString("members"));
	}

	@Test
	public void groupInformationOfAGroupNoLongerThereLeavesTheScreenFree() throws Exception {
		phoneOf(ann);
		// No group has id 9; the screen must still take down its busy cover.
		ChatGroupActivity info = open(ChatGroupActivity.class, new Intent().putExtra("GroupID", 9L));
		waitFor("the busy cover gone", () -> !covered(info));
	}

	@Test
	public void roomSendsTextPhotoVoiceAndVideoThatReachTheOtherRoom() throws Exception {
		phoneOf(ann);
		MessageViewActivity room = open(MessageViewActivity.class, new Intent().putExtra("ID", id(bob)).putExtra("displayName", "bob Chan"));
		type(room, R.id.messageBox, "hello bob");
		click(room, R.id.sendButton);
		click(room, R.id.camera_button);
		shadowOf(room).receiveResult(record(room, jpeg(1280, 960)), Activity.RESULT_OK, null);
		// A 0.9 s hold is not sent; only the 3.5 s recording reaches the server.
		holdToTalk(room, 900, new byte[] { 9 });
		byte[] voice = "\0\0\0\030ftyp3gp4 voice".getBytes();
		holdToTalk(room, 3500, voice);
		menu(room, R.id.header_option_1, "Video");
		Intent capture = record(room, "\0\0\0\030ftypmp42 video".getBytes());
		// The video file gets a frame at 1000 and a duration of 5000 ms so its message can carry a
		// thumbnail and 00:05.
		ShadowMediaMetadataRetriever.addFrame(capture.getStringExtra("path"), 1000, Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888));
		ShadowMediaMetadataRetriever.addMetadata(capture.getStringExtra("path"), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		shadowOf(room).receiveResult(capture, Activity.RESULT_OK, null);
		// Message ids run 1 to 4 in send order, so the video is 4; the wait also needs its upload
		// to be there.
		waitFor("four messages on the server", () -> history(bob).length() == 4 && download(bob, "/msg/get/video/", 4) != null);

		JSONArray sent = history(bob);
		assertEquals(said("hello bob"), sent.getJSONObject(0).getString("msg_text"));
		assertTrue(sent.getJSONObject(1).getString("msg_text").startsWith("01ffd8"));
		// 3500 ms is sent as 4 seconds, shown as 00:04 below.
		assertEquals("the voice of 3.5 s, not the one of 0.9 s", "03000000004", sent.getJSONObject(2).getString("msg_text"));
		assertTrue(sent.getJSONObject(3).getString("msg_text").startsWith("0400000005ffd8"));
		assertTrue(Arrays.equals(voice, download(bob, "/msg/get/voice/", 3)));
		assertTrue(download(bob, "/msg/upload/get/", 2).length > 0);

		phoneOf(bob);
		// bob's own phone restores ann's chat and shows the text and both durations.
		MessageViewActivity other = room("ann Chan");
		waitFor("ann's messages", () -> shows(other, "hello bob") && shows(other, "00:04") && shows(other, "00:05"));
	}

	@Test
	public void roomGoesOnAfterAVideoWithoutAFrame() throws Exception {
		phoneOf(ann);
		MessageViewActivity room = open(MessageViewActivity.class, new Intent().putExtra("ID", id(bob)).putExtra("displayName", "bob Chan"));
		menu(room, R.id.header_option_1, "Video");
		shadowOf(room).receiveResult(record(room, "\0\0\0\030ftypmp42 video".getBytes()), Activity.RESULT_OK, null);
		// Lets the frameless video finish being handled before the text is sent; only the text
		// reaches the server.
		idle(1000);
		type(room, R.id.messageBox, "no video after all");
		click(room, R.id.sendButton);
		waitFor("the text on the server", () -> history(bob).length() == 1);
		assertEquals(said("no video after all"), history(bob).getJSONObject(0).getString("msg_text"));
	}

	@Test
	public void roomOpensLinksCopiesTextDownloadsMediaAndMarksRead() throws Exception {
		send(bob, id(ann), said("https://plans.example/kitchen"));
		send(bob, id(ann), said("call me at 5"));
		long photo = send(bob, id(ann), "01" + CommonUtil.hexFromData(jpeg(180, 120)));
		upload(bob, photo, "/msg/upload/send/", "imgfile", jpeg(800, 600));
		long voice = send(bob, id(ann), "03000000003");
		upload(bob, voice, "/msg/upload/voice/", "audiofile", "\0\0\0\030ftyp3gp4".getBytes());
		long video = send(bob, id(ann), "0400000005" + CommonUtil.hexFromData(jpeg(180, 120)));
		upload(bob, video, "/msg/upload/video/", "videofile", "\0\0\0\030ftypmp42".getBytes());
		phoneOf(ann);
		// Photo download on mobile data is off, so the photo waits for a tap.
		prefs().edit().putBoolean("mobile_download_photo", false).commit();
		ChatActivity list = chats("bob Chan");
		// All five of bob's messages are unread before the room opens.
		assertEquals("5", text(list, R.id.msg_status));
		tapRow((ListView) list.findViewById(R.id.chatroom_list), "bob Chan");
		MessageViewActivity room = (MessageViewActivity) next(list);
		// Opening the room marks bob's messages read.
		assertEquals(0, new MessageDB(app()).getUnreadCount(0, Long.parseLong(id(bob))));
		ListView lv = (ListView) room.findViewById(R.id.chathistory);
		waitFor("the history", () -> lv.getCount() == 5);

		tapRow(lv, "https://plans.example/kitchen");
		Intent view = shadowOf(room).getNextStartedActivity();
		// A link opens a VIEW intent on its address.
		assertEquals(Intent.ACTION_VIEW + " https://plans.example/kitchen", view.getAction() + " " + view.getDataString());
		tapRow(lv, "call me at 5");
		// Other text is copied to the clipboard.
		assertEquals("Copied", ShadowToast.getTextOfLatestToast());
		assertEquals("call me at 5", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		// Tapping the photo not yet downloaded downloads it, then opens an image viewer.
		tapAt(lv, 2);
		assertEquals("Image downloading", ShadowToast.getTextOfLatestToast());
		waitFor("the photo viewer", () -> "image/*".equals(shadowOf(room).getNextStartedActivity().getType()));
		tapAt(lv, 3);
		assertEquals("Voice Message downloading", ShadowToast.getTextOfLatestToast());
		waitFor("the voice message", () -> CommonUtil.newAudioFile(voice).length() > 0);
		// The player reports 60 s, yet the row shows 00:03, the length given in the message.
		mediaMs = 60000;
		tapAt(lv, 3);
		waitFor("the voice message playing", () -> child(lv, " / 00:03") != null);
		tapAt(lv, 4);
		assertEquals("Video downloading", ShadowToast.getTextOfLatestToast());
		waitFor("the video", () -> CommonUtil.newVideoFile(video).length() > 0);
		// Once downloaded, a tap opens a video player.
		tapAt(lv, 4);
		assertEquals("video/*", shadowOf(room).getNextStartedActivity().getType());
	}

	@Test
	public void groupRoomSendsToAllAndItsMenuQuitsDeletesAndShowsInformation() throws Exception {
		String crewA = group(bob, "Crew A", ann, cat), crewB = group(bob, "Crew B", ann, cat);
		send(bob, crewA, said("welcome to A"));
		send(cat, crewB, said("welcome to B"));
		phoneOf(ann);
		MessageViewActivity a = room("Crew A");
		type(a, R.id.messageBox, "hi all");
		click(a, R.id.sendButton);
		// each member's history: the two groups' creation, a welcome in each, then this
		waitFor("the message to both members", () -> history(bob).length() == 5 && history(cat).length() == 5);
		assertEquals(said("hi all"), history(cat).getJSONObject(4).getString("msg_text"));
		click(a, R.id.header_submenu_button);
		// The group room's menu has three items.
		assertEquals(3, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		menu(a, R.id.header_submenu_button, "Group Information");
		Intent info = shadowOf(a).getNextStartedActivity();
		// Class name and id are joined into one string, so this checks both: the info screen for
		// group 1.
		assertEquals(ChatGroupActivity.class.getName() + 1, info.getComponent().getClassName() + info.getLongExtra("GroupID", 0));
		menu(a, R.id.header_submenu_button, "Quit Group");
		waitFor("the quit", () -> a.isFinishing());
		// After quitting, Crew A holds only bob and cat.
		assertEquals(id(bob) + "," + id(cat), groupOnServer(crewA).getString("members"));

		MessageViewActivity b = room("Crew B");
		menu(b, R.id.header_submenu_button, "Delete Group");
		waitFor("the delete", () -> b.isFinishing());
		// Deleting also leaves the group on the server and clears group 2's local history.
		assertEquals(id(bob) + "," + id(cat), groupOnServer(crewB).getString("members"));
		assertTrue(new MessageDB(app()).getMessageHistoryForGroup(2).isEmpty());
	}

	@Test
	public void emojiFromTheKeyboardTravelsAndShows() throws Exception {
		phoneOf(ann);
		MessageViewActivity room = open(MessageViewActivity.class, new Intent().putExtra("ID", id(bob)));
		click(room, R.id.emoji_button);
		assertEquals(View.VISIBLE, room.findViewById(R.id.emoji_grid).getVisibility());
		GridView keys = (GridView) room.findViewById(R.id.emoji_list_1);
		waitFor("the emoji keys", () -> keys.getAdapter() != null && keys.getChildCount() > 0);
		type(room, R.id.messageBox, "ok ");
		EditText box = (EditText) room.findViewById(R.id.messageBox);
		box.setSelection(3);
		// The first emoji key is put at the cursor, after "ok ", as an image span in the box.
		keys.performItemClick(keys.getChildAt(0), 0, 0);
		assertEquals(1, box.getText().getSpans(0, box.length(), ImageSpan.class).length);
		click(room, R.id.sendButton);
		waitFor("the message on the server", () -> history(bob).length() == 1);
		// The span travels as the emoji's UTF-16 pair in the hex text.
		assertEquals(said("ok \uD83D\uDE04"), history(bob).getJSONObject(0).getString("msg_text"));
		ListView lv = (ListView) room.findViewById(R.id.chathistory);
		waitFor("the bubble", () -> child(lv, "ok ") != null);
		TextView bubble = (TextView) lv.getChildAt(0).findViewById(R.id.chat_outgoing_message);
		ImageSpan[] icons = ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class);
		// The bubble turns the emoji back into an image whose source is its code point in hex.
		assertEquals("1f604", icons[0].getSource());
	}

	@Test
	public void sharedTextLandsInAChat() throws Exception {
		send(bob, id(ann), said("any tile shops?"));
		phoneOf(ann);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Tile sale https://shop.example");
		// A text shared to the app opens the chat list, and the chat picked there gets the text.
		MainActivity main = open(MainActivity.class, share);
		waitFor("the chats", () -> shadowOf(main).peekNextStartedActivity() != null);
		ChatActivity list = (ChatActivity) next(main);
		waitFor("bob's chat", () -> shows(list, "bob Chan"));
		tapRow((ListView) list.findViewById(R.id.chatroom_list), "bob Chan");
		next(list);
		waitFor("the shared text sent to bob", () -> history(bob).length() == 2);
		// The shared text is bob's second message, after the one he sent.
		assertEquals(said("Tile sale https://shop.example"), history(bob).getJSONObject(1).getString("msg_text"));
	}
}
