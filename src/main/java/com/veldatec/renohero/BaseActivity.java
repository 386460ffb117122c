/*
 * Supplies the shared screen frame that every activity extends: header, footer category tabs, busy
 * cover, toasts and dialogs, image picking, the image cache and the district and job-type lists. A
 * subclass calls setupHeaderToolBar (or baseSetup) after setContentView, then overrides the empty
 * hooks addTopbarSubMenu, topbarSubMenuClick, dialogResponse, returnImageBitmap and
 * baseOnActivityResult to receive events. Image picking spans two calls: selectImage stores the
 * tag, crop flag and camera file in fields, and onActivityResult reads them back when the picker
 * answers. The "appKill" preference is shared by all screens, and onResume closes each screen that
 * comes forward while it is set. The cache Runnables download or poll on the thread that runs them
 * and post only the final setImageBitmap to the UI thread.
 */
package com.veldatec.renohero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every screen: the header (app menu, back, title, own avatar, option buttons and the
 * screen's own overflow menu), the footer tab bar of article categories, the busy cover, messages
 * and dialogs, the HTTP helpers, image picking and the district / job-type lists.
 */
public class BaseActivity extends Activity {

	/**
	 * onActivityResult handles only these two request codes itself and passes every other code to
	 * baseOnActivityResult.
	 */
	private static final int REQUEST_CAMERA = 0x7101;
	private static final int REQUEST_LIBRARY = 0x7102;

	/**
	 * Inner listeners and Runnables use this as their Context; it is set in onCreate and set again
	 * in baseSetup.
	 */
	protected BaseActivity thisActivity = null;
	/**
	 * Comes from the intent extra "it_is_top_level" and is false when the extra is absent.
	 */
	protected boolean bIsTop = false;

	/**
	 * Filled by loadDistrictAndJobType; job_main holds index ranges into job_type rather than
	 * copies of its entries.
	 */
	protected List<JSONObject> district = new ArrayList<JSONObject>();
	protected List<JSONObject> job_type = new ArrayList<JSONObject>();
	protected List<JobMainClass> job_main = new ArrayList<JobMainClass>();

	private View busyCover = null;
	/**
	 * Set by startActivityWithBusyView so that onResume hides the cover when the user returns to
	 * this screen.
	 */
	private boolean bBusyForNextScreen = false;
	/**
	 * When true, onActivityResult cuts the picked image to a centred square before returning it.
	 */
	private boolean bMediaCrop = false;
	private String mediaTag = "";
	/**
	 * Kept between takePhotoFromCamera and onActivityResult because the camera writes the photo to
	 * this file rather than returning it.
	 */
	private File cameraFile = null;
	private EmojiKeyboard emojiKeyboard = null;

	/**
	 * The position in this array is the category number sent to InspireActivity; for example
	 * beauty_btn is at index 2, so it sends "cat" 2.
	 */
	private int[] tabIds = new int[] { R.id.inspire_btn, R.id.shopping_btn, R.id.beauty_btn, R.id.dining_btn, R.id.sports_btn };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		bIsTop = getIntent().getBooleanExtra("it_is_top_level", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the kill flag closes every screen that comes to the front until the app starts again
		if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("appKill", false)) {
			// Returning here skips the busy-cover reset because the screen is closing anyway.
			finish();
			return;
		}
		if (bBusyForNextScreen) {
			bBusyForNextScreen = false;
			hideBusyCover();
		}
	}

	public void setKillApp() {
		// commit writes synchronously, so the flag is stored before the next screen's onResume
		// reads it.
		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("appKill", true).commit();
	}

	public void clearKillApp() {
		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("appKill", false).commit();
	}

	/** Common set-up after setContentView: the header shows the app menu and the app's name. */
	public void baseSetup() {
		thisActivity = this;
		// Layouts without a header bar skip all header set-up.
		if (findViewById(R.id.topTitleBar) == null)
			return;
		TextView title = (TextView) findViewById(R.id.titleTextview);
		// A title already set in the layout is kept; only an empty title gets the app name.
		if (title.getText().length() == 0)
			title.setText(R.string.app_name);
		View menu = findViewById(R.id.topMenuButton);
		menu.setVisibility(View.VISIBLE);
		menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAppMenu(v);
			}
		});
		findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * showMenu: the app menu (else a back button); showUser: the own avatar that leads to the
	 * status or log-in screen; showSubMenu: the overflow filled by addTopbarSubMenu.
	 */
	public void setupHeaderToolBar(boolean showMenu, boolean showUser, boolean showSubMenu) {
		baseSetup();
		if (findViewById(R.id.topTitleBar) == null)
			return;
		// The menu button and the back button take turns: showMenu shows the first and hides the
		// second.
		findViewById(R.id.topMenuButton).setVisibility(showMenu ? View.VISIBLE : View.GONE);
		findViewById(R.id.header_back_button).setVisibility(showMenu ? View.GONE : View.VISIBLE);

		ImageView user = (ImageView) findViewById(R.id.header_user_button);
		user.setVisibility(showUser ? View.VISIBLE : View.GONE);
		if (showUser) {
			setOwnAvator(user);
			user.setOnClickListener(openOwnStatus);
		}

		View more = findViewById(R.id.header_submenu_button);
		// The overflow button appears only when it is requested and a subclass overrides
		// addTopbarSubMenu.
		more.setVisibility(showSubMenu && hasTopbarSubMenu() ? View.VISIBLE : View.GONE);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(thisActivity, v);
				addTopbarSubMenu(popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						return topbarSubMenuClick(item.getItemId());
					}
				});
				// The popup is shown only if the override actually added items, so an empty
				// overflow opens nothing.
				if (popup.getMenu().size() > 0)
					popup.show();
			}
		});
	}

	public void setupHeaderBackButton(String title) {
		setupHeaderToolBar(false, false, false);
		if (findViewById(R.id.topTitleBar) != null)
			((TextView) findViewById(R.id.titleTextview)).setText(title);
	}

	public void setupHeaderOptionButtons(boolean show1, boolean show2, int icon1, int icon2, View.OnClickListener l) {
		int[] ids = { R.id.header_option_1, R.id.header_option_2 };
		boolean[] show = { show1, show2 };
		int[] icons = { icon1, icon2 };
		// Both slots share listener l, so the listener has to tell them apart by view id; an icon
		// of 0 keeps the image the layout already has.
		for (int i = 0; i < 2; i++) {
			ImageView iv = (ImageView) findViewById(ids[i]);
			if (iv == null)
				continue;
			iv.setVisibility(show[i] ? View.VISIBLE : View.GONE);
			if (icons[i] != 0)
				iv.setImageResource(icons[i]);
			iv.setOnClickListener(l);
		}
	}

	private boolean hasTopbarSubMenu() {
		try {
			// getMethod returns the most-derived public version, so its declaring class differs
			// from BaseActivity only when a subclass overrides the method; any reflection failure
			// counts as no override.
			return getClass().getMethod("addTopbarSubMenu", Menu.class).getDeclaringClass() != BaseActivity.class;
		} catch (Exception e) {
			return false;
		}
	}

	/** The screen's own overflow items; none by default. */
	public void addTopbarSubMenu(Menu menu) {
	}

	public boolean topbarSubMenuClick(int id) {
		return false;
	}

	private void showAppMenu(View anchor) {
		SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The menu treats the user as logged in only when both UserID and loginSession are
		// non-empty, while openOwnStatus checks UserID alone.
		boolean loggedIn = pref.getString("UserID", "").length() > 0 && pref.getString("loginSession", "").length() > 0;
		// UserType 2 adds "My projects" and UserType 1 adds "Jobs" and "My skills"; any other
		// value adds neither.
		int type = pref.getInt("UserType", 0);
		final List<Class<?>> screens = new ArrayList<Class<?>>();
		PopupMenu popup = new PopupMenu(this, anchor);
		Menu m = popup.getMenu();
		if (!loggedIn) {
			addAppMenuItem(m, screens, "Log in", LoginActivity.class);
			addAppMenuItem(m, screens, "User guide", IntroActivity.class);
		} else {
			addAppMenuItem(m, screens, "My status", ChangeStatusActivity.class);
		}
		addAppMenuItem(m, screens, "Channels", ChannelActivity.class);
		addAppMenuItem(m, screens, "People nearby", HomeActivity.class);
		addAppMenuItem(m, screens, "People on the map", MapActivity.class);
		addAppMenuItem(m, screens, "Filter people", FilterActivity.class);
		addAppMenuItem(m, screens, "Chats", ChatActivity.class);
		addAppMenuItem(m, screens, "Contacts", ContactActivity.class);
		if (loggedIn && type == 2)
			addAppMenuItem(m, screens, "My projects", ContractProjListActivity.class);
		if (loggedIn && type == 1) {
			addAppMenuItem(m, screens, "Jobs", WorkerJobListActivity.class);
			addAppMenuItem(m, screens, "My skills", UserTechActivity.class);
		}
		addAppMenuItem(m, screens, "Trip calendar", CalendarActivity.class);
		addAppMenuItem(m, screens, "Settings", SettingsListActivity.class);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// The item id is the item's index in screens, so the index lookup opens the
				// matching screen.
				startActivity(new Intent(thisActivity, screens.get(item.getItemId())));
				return true;
			}
		});
		popup.show();
	}

	private void addAppMenuItem(Menu m, List<Class<?>> screens, String title, Class<?> c) {
		// The id and order equal the list size before the add, which keeps each id equal to its
		// index; logged out, "Log in" is 0, "User guide" is 1 and "Channels" is 2.
		m.add(0, screens.size(), screens.size(), title);
		screens.add(c);
	}

	private View.OnClickListener openOwnStatus = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			boolean loggedIn = pref.getString("UserID", "").length() > 0;
			startActivity(new Intent(thisActivity, loggedIn ? ChangeStatusActivity.class : LoginActivity.class));
		}
	};

	private void setOwnAvator(ImageView iv) {
		// The placeholder is set first, so a missing or undecodable cached avatar leaves the
		// profile icon in place.
		iv.setImageResource(R.drawable.icon_profile);
		if (cacheTools.fileExist(this, "avator")) {
			Bitmap b = BitmapFactory.decodeFile(cacheTools.getCacheAbsFileName(this, "avator"));
			if (b != null)
				iv.setImageBitmap(b);
		}
	}

	/** The own-user strip: avatar, display name and status. */
	public void setupUserBanner() {
		View banner = findViewById(R.id.user_banner);
		if (banner == null)
			return;
		SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		setOwnAvator((ImageView) banner.findViewById(R.id.user_banner_avator));
		String name = pref.getString("DisplayName", "");
		((TextView) banner.findViewById(R.id.user_banner_name)).setText(name.length() > 0 ? name : "Log in");
		String status = pref.getString("UserStatus", "");
		((TextView) banner.findViewById(R.id.user_banner_status)).setText(
				Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(status), new emojiGetter(this), null));
		banner.setOnClickListener(openOwnStatus);
	}

	/** The footer tab bar: back, and the article categories that call changeInspireCategory. */
	public void setupTabBar() {
		View bar = findViewById(R.id.footerTabBar);
		if (bar == null)
			return;
		bar.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		assignOnClick(bar, tabIds, new View.OnClickListener() {
			public void onClick(View v) {
				changeInspireCategory(v.getId());
			}
		});
	}

	public void setTabIconHighlight(int id) {
		View v = findViewById(id);
		if (v != null)
			v.setBackgroundColor(getColorResource(R.color.tab_highlight));
	}

	public void resetTabIconHighlight(int id) {
		View v = findViewById(id);
		if (v != null)
			v.setBackgroundColor(getColorResource(R.color.transparent));
	}

	/** A category tab opens the article list on that category. */
	public void changeInspireCategory(int id) {
		// An id that is not a tab leaves cat at 0, so the first category opens.
		int cat = 0;
		for (int i = 0; i < tabIds.length; i++) {
			if (tabIds[i] == id)
				cat = i;
		}
		Intent i = new Intent(this, InspireActivity.class);
		i.putExtra("cat", cat);
		startActivity(i);
	}

	public void assignOnClick(View root, int[] ids, View.OnClickListener l) {
		for (int id : ids) {
			View v = root.findViewById(id);
			if (v != null)
				v.setOnClickListener(l);
		}
	}

	public void showBusyCover() {
		// Posting to the UI thread lets background threads call this method.
		runOnUiThread(new Runnable() {
			public void run() {
				// The cover is created lazily, only once, and added over the content frame; being
				// clickable, it takes the touches meant for the views beneath it.
				if (busyCover == null) {
					FrameLayout cover = new FrameLayout(thisActivity);
					cover.setBackgroundColor(getColorResource(R.color.busy_cover));
					cover.setClickable(true);
					cover.addView(new ProgressBar(thisActivity), new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					((ViewGroup) findViewById(android.R.id.content)).addView(cover, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					busyCover = cover;
				}
				// bringToFront keeps the cover above views added after it was created.
				busyCover.bringToFront();
				busyCover.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideBusyCover() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (busyCover != null)
					busyCover.setVisibility(View.GONE);
			}
		});
	}

	public void startActivityWithBusyView(Intent i) {
		showBusyCover();
		// The cover stays up while the next screen opens; onResume clears it when this screen
		// returns to the front.
		bBusyForNextScreen = true;
		startActivity(i);
	}

	public void showSystemMessage(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(thisActivity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showNetworkError(String action) {
		showSystemMessage(action + "不成功，請檢查網絡連線後再試");
	}

	/**
	 * A modal message. type 1: an OK button; type 0: Yes and No. style 1 marks a warning.
	 * OK and Yes call dialogResponse(dlgId, 1); No just closes the dialog.
	 */
	public void setupDialog(final String msg, final int dlgId, final int type, final int style) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.AlertDialogCustom));
				// The dialog is not cancelable, so only its buttons close it.
				b.setMessage(msg).setCancelable(false);
				b.setIcon(style == 1 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
				b.setTitle(R.string.app_name);
				b.setPositiveButton(type == 1 ? "OK" : "Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// dlgId lets a subclass tell its dialogs apart; the button id passed is
						// always 1.
						dialogResponse(dlgId, 1);
					}
				});
				if (type == 0)
					b.setNegativeButton("No", null);
				b.show();
			}
		});
	}

	public void dialogResponse(int dlgId, int btnId) {
	}

	public String doPost(String url) {
		return CommonUtil.doPost(this, url, null);
	}

	public String doPost(String url, List<String> params) {
		return CommonUtil.doPost(this, url, params);
	}

	public String doPostUpload(String url, List<String> params, String fileField, byte[] data) {
		return CommonUtil.doPostUpload(this, url, params, fileField, data);
	}

	public void setMediaCrop(boolean b) {
		bMediaCrop = b;
	}

	public void setMediaTag(String tag) {
		mediaTag = tag;
	}

	/** Asks for the camera or the library; the picture comes back through returnImageBitmap(tag, bmp). */
	public void selectImage(String title, String tag) {
		// The tag is stored in a field because the picture arrives later, in onActivityResult,
		// which passes the tag on to returnImageBitmap.
		setMediaTag(tag);
		new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setTitle(title)
				.setItems(new String[] { "Take a photo", "Choose from library" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							takePhotoFromCamera();
						else
							takePhotoFromLibrary();
					}
				}).show();
	}

	public void takePhotoFromCamera() {
		// The internal cache directory is used when external storage gives no cache directory.
		File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		// A timestamp in the name gives each capture its own file.
		cameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(i, REQUEST_CAMERA);
	}

	public void takePhotoFromLibrary() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, "Select picture"), REQUEST_LIBRARY);
	}

	public void returnImageBitmap(String tag, Bitmap bmp) {
	}

	public void baseOnActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_LIBRARY) {
			baseOnActivityResult(requestCode, resultCode, data);
			return;
		}
		// A cancelled or failed pick returns nothing to the screen.
		if (resultCode != RESULT_OK)
			return;
		Bitmap bmp = null;
		try {
			// The sources are tried in order: the camera's output file, then the content Uri from
			// the library, then a "data" bitmap extra in the result. Any exception leaves bmp null
			// and ends silently.
			if (requestCode == REQUEST_CAMERA && cameraFile != null && cameraFile.exists()) {
				// loadBitmapFile halves the size while the result stays at least 1280 on both
				// sides; a 4000x3000 photo decodes at sample 2 to 2000x1500, since sample 4 would
				// give 1000x750.
				bmp = CommonUtil.loadBitmapFile(cameraFile.getPath(), 1280, 1280);
			} else if (data != null && data.getData() != null) {
				InputStream is = getContentResolver().openInputStream(data.getData());
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			} else if (data != null && data.getExtras() != null) {
				bmp = (Bitmap) data.getExtras().get("data");
			}
		} catch (Exception e) {
		}
		if (bmp == null)
			return;
		if (bMediaCrop) {
			// The square takes the shorter side, centred; for 1200x800, s is 800 and the crop
			// starts at x 200, y 0.
			int s = Math.min(bmp.getWidth(), bmp.getHeight());
			bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - s) / 2, (bmp.getHeight() - s) / 2, s, s);
		}
		returnImageBitmap(mediaTag, bmp);
	}

	/** Downloads an image (a relative path gets the server's host) into the cache, named after its URL. */
	public void doCacheImage(final String url) {
		// Null or empty URLs are ignored before any thread is started.
		if (url == null || url.length() == 0)
			return;
		new Thread(new Runnable() {
			public void run() {
				cacheImage(url);
			}
		}).start();
	}

	private void cacheImage(String url) {
		// The cache name is derived from the URL, so cacheImage, waitImage and setImageInThread
		// all find the same file.
		String tag = cacheTools.getCachedFileName(url);
		try {
			// An image already in the cache is never downloaded again.
			if (!cacheTools.fileExist(this, tag)) {
				// A relative path loses its leading slashes and gets the server's https host in
				// front; a URL starting with "http" is used as it is.
				InputStream is = CommonUtil.doPostInputStream(this, url.startsWith("http") ? url
						: "https://server.example/" + url.replaceFirst("^/+", ""), null);
				if (is != null)
					cacheTools.writeFromStream(this, is, tag);
			}
		} catch (Exception e) {
		}
	}

	/** Shows the cached image of this tag in the view; false while it isn't there. */
	private boolean showCached(final View view, String tag) {
		// Decoding runs on the calling thread; only setting the bitmap is posted to the UI thread.
		final Bitmap b = BitmapFactory.decodeFile(cacheTools.getCacheAbsFileName(this, tag));
		if (b != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					((ImageView) view).setImageBitmap(b);
				}
			});
		}
		return b != null;
	}

	/** Waits until doCacheImage has stored the image of url, then shows it in the view. */
	public class waitImage implements Runnable {
		private View view;
		private String url;

		public waitImage(View v, String u) {
			view = v;
			url = u;
		}

		public void run() {
			String tag = cacheTools.getCachedFileName(url);
			// The loop checks every 500 ms, at most 60 times (about 30 seconds), and stops early
			// when the image is shown or the screen is finishing; it sleeps, so it must run off
			// the UI thread.
			for (int i = 0; i < 60 && !isFinishing() && !showCached(view, tag); i++) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
		}
	}

	/** Shows an image: "*" is the own avatar, otherwise a URL or a path on the server, cached by its URL. */
	public class setImageInThread implements Runnable {
		private ImageView view;
		private String src;

		public setImageInThread(ImageView v, String s) {
			view = v;
			src = s;
		}

		public void run() {
			// "*" is the own avatar's cache file, which is only shown and never downloaded.
			if (src.equals("*")) {
				showCached(view, "avator");
			} else {
				// cacheImage downloads synchronously, so this Runnable belongs on a background
				// thread.
				cacheImage(src);
				showCached(view, cacheTools.getCachedFileName(src));
			}
		}
	}

	/** Reads the district and job-type lists that MainActivity cached; the job types come first. */
	public class loadDistrictAndJobType implements Runnable {
		public void run() {
			try {
				// Both cache files are parsed before any shared list is touched, so a missing file
				// or bad JSON leaves the earlier contents as they were.
				JSONArray types = new JSONObject(cacheTools.readFile(thisActivity, "jobtype")).getJSONArray("jobtype");
				List<JSONObject> t = new ArrayList<JSONObject>();
				List<JobMainClass> mains = new ArrayList<JobMainClass>();
				for (int i = 0; i < types.length(); i++) {
					JSONObject o = types.getJSONObject(i);
					t.add(o);
					JobMainClass last = mains.size() > 0 ? mains.get(mains.size() - 1) : null;
					// Only consecutive entries are grouped: main_cat values A, A, B give A with
					// indexes 0 to 1 and B with 2 to 2, and a later A would start a second group.
					if (last != null && last.mainName.equals(o.getString("main_cat"))) {
						last.toIdx = i;
					} else {
						JobMainClass m = new JobMainClass();
						m.mainName = o.getString("main_cat");
						m.fromIdx = i;
						m.toIdx = i;
						mains.add(m);
					}
				}
				JSONArray ds = new JSONObject(cacheTools.readFile(thisActivity, "district")).getJSONArray("district");
				List<JSONObject> d = new ArrayList<JSONObject>();
				for (int i = 0; i < ds.length(); i++)
					d.add(ds.getJSONObject(i));
				// The lists are emptied and refilled in place, so existing references to them see
				// the new contents.
				job_type.clear();
				job_type.addAll(t);
				job_main.clear();
				job_main.addAll(mains);
				district.clear();
				district.addAll(d);
			} catch (Exception e) {
			}
		}
	}

	public void setupEmojiKeyboard(int kbId, int edId) {
		// A new keyboard replaces any earlier one set up on this screen.
		emojiKeyboard = new EmojiKeyboard(this, kbId, edId);
	}

	public void setupEmojiKeyboard(int kbId, int edId, int fontSize) {
		setupEmojiKeyboard(kbId, edId);
		emojiKeyboardFontSize(fontSize);
	}

	public void emojiKeyboardFontSize(int fontSize) {
		// Before setupEmojiKeyboard is called, this method does nothing.
		if (emojiKeyboard != null)
			emojiKeyboard.setFontSize(fontSize);
	}

	public void copyToClipboard(Context c, String text) {
		ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	@SuppressWarnings("deprecation")
	public int getColorResource(int id) {
		return getResources().getColor(id);
	}

	@SuppressWarnings("deprecation")
	public Spanned fromHtml(String s) {
		// From API 24 the variant with flags is used; older systems call the single-argument form.
		if (Build.VERSION.SDK_INT >= 24)
			return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(s);
	}

	/** The app's own general trades (codes "RENO...") are named with their main category. */
	public boolean isParawan(String techCode) {
		// The prefix test ignores case, and a null code gives false.
		return techCode != null && techCode.toUpperCase().startsWith("RENO");
	}
}
