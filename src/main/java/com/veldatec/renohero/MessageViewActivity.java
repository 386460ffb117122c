/*
 * Runs a chat screen for either a one-to-one conversation (GroupID 0) or a group, showing history
 * from a local message database and sending text, photo, voice and video messages. Outgoing items
 * from the send button, the hold-to-record button, the photo picker, video capture and share
 * intents go into the synchronized msgq list. One long-lived processMessageQueue thread drains
 * that list: it builds a history row, adds it to msgList on the UI thread and starts a
 * sendMessageToServer thread, which posts the message, stores the server id, writes any media to
 * an id-named local file and starts the matching upload. Other background runnables read history,
 * download media, load avatars and poll group membership, and they report back through
 * runOnUiThread. onDestroy stops the queue, waits until it is empty, and only then closes the
 * databases.
 */
package com.veldatec.renohero;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageViewActivity extends BaseActivity {
	/**
	 * Shared preferences holding the login id, session and chat settings; assigned inside
	 * onCreate's setup runnable and read from many background threads afterwards.
	 */
	private SharedPreferences pref = null;
	private TextView timeLabel = null;
	
	/**
	 * Local history store, created in onCreate and closed at the end of onDestroy.
	 */
	private MessageDB msgDB = null;
	private GroupDB groupDB = null;
	private ChatRoomAdapter msgAdapter = null;
	private ListView chatRoomList = null;
	/**
	 * Backing list of msgAdapter; each row is a JSONObject with msg_id, group_id, from_id, to_id,
	 * msg_type, msg_time, msg_text and msg_photo. Every change to it is posted to the UI thread,
	 * followed by a notify call on the adapter.
	 */
	private List<JSONObject> msgList = new ArrayList<JSONObject>();
	private moodGetter mgetter = null;
	/**
	 * Peer user id as a string; parsed to a long wherever it is used, inside try blocks.
	 */
	private String ID = "";
	/**
	 * Zero means a one-to-one chat; any other value selects the group history, the group endpoints
	 * and the membership checks.
	 */
	private long GroupID = 0;
	private String displayName = "";
	private String userStatus = "";
	private String userInterests = "";
	private String avatorName = "";
	private boolean bAvatorLoaded = false;
	private View contactDetailPopup = null;
	private Bitmap avatorBitmap = null;
	private EditText inputmessage = null;
	/**
	 * Synchronized because the UI thread and handlers add to it while processMessageQueue reads
	 * and removes from the other end.
	 */
	private List<messagequeue> msgq = Collections.synchronizedList(new ArrayList<messagequeue>());
	/**
	 * Cleared in onDestroy; processMessageQueue then keeps running only until msgq is empty.
	 */
	private boolean bQueueOn = true;
	/**
	 * True while the voice button is held; startRecorder checks it after its one-second delay, so
	 * a quick tap never starts a recorder.
	 */
	private boolean bAutoTouchDown = false;
	private MediaRecorder mRecorder = null;
	/**
	 * Absolute path of the recording file in the external storage root; deleted after each
	 * recording is read and again in onDestroy.
	 */
	private String audioTempFile = "";
	/**
	 * Plays only the short start, stop and error cue sounds; voice messages use voicePlayer.
	 */
	private MediaPlayer mPlayer = null;
	private MediaPlayer voicePlayer = null;
	/**
	 * Message id of the voice message now playing, -1 when none; a tap on that same row stops
	 * playback instead of restarting it.
	 */
	private long currentPlaying = -1;
	/**
	 * Keeps the InputMessageMonitor loop running; startEdit sets it, while focus loss and hiding
	 * the emoji grid clear it.
	 */
	private boolean bKeepMonitor = false;
	private TextView audioMsg = null;
	private ImageView audioImage = null;
	private ImageView videoImage = null;
	/**
	 * Original text of the tapped voice row, shown again when playback ends and used as the total
	 * in the progress text.
	 */
	private String audioTotal = "";
	/**
	 * Start time of playback in milliseconds, from which the elapsed minutes and seconds are
	 * computed.
	 */
	private long audioTS = 0;
	private View messagePanel = null;
	private TextView messageCover = null;
	/**
	 * Set by createVideoFile and read when the capture result for request 2048 comes back.
	 */
	private String mCurrentVideoPath = "";
	private View TopBanner = null;
	
	private boolean bFromShare = false;
	private boolean bShareImage = false;
	private String shareText = "";
	private List<Uri> sharePhotos = new ArrayList<Uri>();
	
	private long groupCreatorID = 0;
	private String[] groupMembers = null;
	/**
	 * True when the user is neither the creator nor a listed member; it disables the input box,
	 * sending, emoji, camera and voice recording.
	 */
	private boolean bNotInGroup = false;
	private ContactList contactProfile = null;
	/**
	 * Set first thing in onDestroy so the group polling and the avatar wait loops stop.
	 */
	private boolean bGoingToQuit = false;

	/**
	 * Menu ids 1 and 2 are the ones added in optionButtonClick: 1 picks a photo under the "IMAGE"
	 * tag, 2 records a video into a new file.
	 */
	private PopupMenu.OnMenuItemClickListener optionMenuClick = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
	    switch (item.getItemId()) {
	    case 1:
				setMediaTag("IMAGE");
				takePhotoFromLibrary();
	    	break;
	    case 2:
				File videoFile = null;
				try {
					videoFile = createVideoFile();
				} catch (IOException x) {}
				
				if (videoFile != null) {
					try {
		    		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		    		takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
		    		// The cast makes the extra a long, as MediaStore expects: 50*1024*1024 =
		    		// 52428800 bytes.
		    		takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long)50*1024*1024);
		    		// Quality value 1 asks the camera app for its high-quality recording.
		    		takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		    		// The result arrives in baseOnActivityResult with request code 2048, where the
		    		// file at mCurrentVideoPath is checked.
		    		startActivityForResult(takeVideoIntent, 2048);
					}
					catch (Exception x) {}
				}
	    	break;
	    }
	    return false;
		}
	};

	private View.OnClickListener optionButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PopupMenu popup = new PopupMenu(thisActivity, v);
			popup.getMenu().add(0, 1, 1, "Photo Library");
			popup.getMenu().add(0, 2, 2, "Video");
			popup.setOnMenuItemClickListener(optionMenuClick);
			popup.show();
		}
	};

	/**
	 * A tap on the message box only hides the emoji grid; the other buttons do nothing while
	 * bNotInGroup is set.
	 */
	private View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.messageBox:
					findViewById(R.id.emoji_grid).setVisibility(View.GONE);
					findViewById(R.id.emoji_cover).setVisibility(View.GONE);
					break;
				case R.id.emoji_button:
					if (!bNotInGroup) {
						CommonUtil.hideKeyboard(thisActivity);
						runOnUiThread(new Runnable() {
							public void run() {
								// Showing the grid also starts the input monitor through
								// startEdit; hiding it stops the monitor.
								if (findViewById(R.id.emoji_grid).getVisibility() == View.GONE) {
									findViewById(R.id.emoji_cover).setVisibility(View.VISIBLE);
									findViewById(R.id.emoji_grid).setVisibility(View.VISIBLE);
									startEdit();
								}
								else {
									findViewById(R.id.emoji_grid).setVisibility(View.GONE);
									findViewById(R.id.emoji_cover).setVisibility(View.GONE);
									bKeepMonitor = false;
								}
							}
						});
					}
					break;
				case R.id.camera_button:
					if (!bNotInGroup) {
						setMediaTag("IMAGE");
						takePhotoFromCamera();
					}
					break;
				case R.id.sendButton:
					if (!bNotInGroup) {
						tryToSend();
					}
					break;
			}
		}
	};

	private void setupButtonClick() {
		findViewById(R.id.emoji_button).setOnClickListener(buttonClick);
		findViewById(R.id.sendButton).setOnClickListener(buttonClick);
		findViewById(R.id.camera_button).setOnClickListener(buttonClick);
		findViewById(R.id.messageBox).setOnClickListener(buttonClick);
	}
	
	/**
	 * Maps the chat_font_size setting to a text size that setTextSize reads as sp; for the default
	 * 3 it gives (6 + 1.1 * 1) * density, so 7.1 * 2 = 14.2 on a density-2 screen, and a setting
	 * of 1 gives 4.9 * density.
	 */
	private float getFontSize() {
		return ((6f+1.1f*(pref.getInt("chat_font_size", 3)-2))* getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.fullScreenDialog);
		setContentView(R.layout.activity_chat);
		baseSetup();
		setupHeaderToolBar(false, false, true);
		setupHeaderOptionButtons(true, false, R.drawable.ic_menu_attach, 0, optionButtonClick);
		contactDetailPopup = findViewById(R.id.contact_detail);
		// A tap on the contact popup's title bar closes that popup.
		findViewById(R.id.contact_detail).findViewById(R.id.topTitleBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.contact_detail).setVisibility(View.GONE);
			}
		});
		
		((TextView)findViewById(R.id.dialog_title)).setText("短訊");
		
		Intent intent = getIntent();
		// Share extras are stored here; the share runnable that queues them starts only at the end
		// of the setup below.
		if (intent.getBooleanExtra("fromShare", false)) {
			bFromShare = true;
			bShareImage = intent.getBooleanExtra("ShareImage", false);
			shareText = intent.getStringExtra("ShareText");
			if (shareText == null) shareText = "";
			// The extra may be absent, in which case nothing is added and the list stays empty.
			ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra("SharePhotos");
			if (imageUris != null) sharePhotos.addAll(imageUris);
		}
		 
		mgetter = new moodGetter(thisActivity);
		
		// onCreate already runs on the UI thread, so runOnUiThread runs this block at once;
		// adapter, input box and preferences are therefore set before onResume uses them.
		runOnUiThread(new Runnable() {
			public void run() {
				pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
				
				audioTempFile = Environment.getExternalStorageDirectory().getAbsolutePath();
				audioTempFile += "/temp.jit";
				
				msgDB = new MessageDB(thisActivity);
				groupDB = new GroupDB(thisActivity);
				
				// The adapter keeps this same list object, so rows added later show only after a
				// notify call.
				msgAdapter = new ChatRoomAdapter(thisActivity, R.layout.row_chatroom, msgList);
				try {
					ID = getIntent().getStringExtra("ID");
					GroupID = getIntent().getLongExtra("GroupID", 0);
					displayName = getIntent().getStringExtra("displayName");
					if (getIntent().hasExtra("avatorName")) {
						avatorName = getIntent().getStringExtra("avatorName");
					}
					if (getIntent().hasExtra("status")) {
						userStatus = getIntent().getStringExtra("status");
					}
					if (getIntent().hasExtra("interests")) {
						userInterests = getIntent().getStringExtra("interests");
					}
					// Only a one-to-one chat fetches the peer's profile, on its own thread.
					if (GroupID == 0) {
						new Thread(new getUserProfile()).start();
					}
				
				} catch (Exception e) {  
					e.printStackTrace();  
				}
				
				// A group chat counts the user as in the group when they are the creator or appear
				// in the comma-separated memberID extra. A missing memberID makes the split throw
				// before the flag is set, so the flag keeps its false value.
				if (GroupID != 0) {
					try {
						groupMembers = getIntent().getStringExtra("memberID").split(",");
						groupCreatorID = getIntent().getLongExtra("creatorID", 0);
						String memberAvators = getIntent().getStringExtra("member_avators");
						bNotInGroup = true;
						if (groupCreatorID == Long.parseLong(pref.getString("UserID", "-1"))) bNotInGroup = false;
						else if (Arrays.asList(groupMembers).contains(pref.getString("UserID", ""))) {
							bNotInGroup = false;
						}
						// member_avators is a JSON array of objects, each with id and avator keys,
						// read by loadMemberAvators.
						new Thread(new loadMemberAvators(memberAvators)).start();
					}
					catch (Exception x) {}
				}

				// userID stays 0 when ID does not parse, and clearUnread is then called with that
				// 0.
				long userID = 0;
				try {
					userID = Long.parseLong(ID);
				} catch (Exception x) {}
				try {
					msgDB.clearUnread(GroupID, userID);
				} catch (Exception x) {}
				// getStringExtra returns null for an absent extra; displayName is read without a
				// hasExtra check, so every string is defaulted to "" before length() is called on
				// it.
				if (displayName == null) displayName = "";
				if (avatorName == null) avatorName = "";
				if (userStatus == null) userStatus = "";
				
				// The avatar is fetched only when a name was passed in.
				if (avatorName.length() > 0) {
					new Thread(new loadBitmap()).start();
				}
				messageCover = (TextView)findViewById(R.id.message_cover_text);
				messagePanel = findViewById(R.id.message_input_panel);
				timeLabel = (TextView)findViewById(R.id.chat_time_text);
				if (displayName.length() > 0) {
					((TextView)findViewById(R.id.dialog_title)).setText(displayName);
				}
				chatRoomList = (ListView)findViewById(R.id.chathistory);
				
				chatRoomList.setAdapter(msgAdapter);
				
				// msg_type "0" is text, "1" photo, "3" voice and "4" video, the same codes the
				// queue writes. Text is stored hex-encoded and decoded here: a web address opens
				// in a viewer and anything else is copied.
				chatRoomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
						try {
							JSONObject o = msgList.get(pos);
							if (o.getString("msg_type").equals("0")) {
								String tText = CommonUtil.stringFromHex(o.getString("msg_text"));
								if (tText.startsWith("http:") || tText.startsWith("https:")) {
									Intent myIntent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(tText));
									startActivity(myIntent);
								} else {
									copyToClipboard(thisActivity, tText);
									Toast.makeText(thisActivity, "Copied", Toast.LENGTH_SHORT).show();
								}
							}
							else if (o.getString("msg_type").equals("1")) {
								// Media is stored locally under its message id; a missing photo is
								// downloaded first, and DownloadPhoto opens the viewer itself when
								// it is done.
								long msgid = Long.parseLong(o.getString("msg_id"));
								File f = CommonUtil.newPhotoFile(msgid);
								if (f.exists()) {
									Uri uri = Uri.fromFile(f);
				        	try {
				              Intent intentquick = new Intent();
				              intentquick.setAction(Intent.ACTION_VIEW);
				              intentquick.setDataAndType(uri,"image/*");
				              intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				              startActivity(intentquick);
				        	}
				        	catch (Exception e) {e.printStackTrace();}
								}
								else {
									showSystemMessage("Image downloading");
									new Thread(new DownloadPhoto(msgid)).start();
								}
							}
							else if (o.getString("msg_type").equals("3")) {
								long msgid = Long.parseLong(o.getString("msg_id"));
								// A second tap on the playing row stops it. Otherwise
								// setupAudioViews binds this row's views first, because both
								// startVoicePlaying and DownloadAudio update those views.
								if (currentPlaying == msgid && voicePlayer != null && voicePlayer.isPlaying()) {
									stopVoicePlaying();
								}
								else {
									File f = CommonUtil.newAudioFile(msgid);
									if (f.exists()) {
										setupAudioViews(view);
										startVoicePlaying(msgid);
									}
									else {
										stopVoicePlaying();
										setupAudioViews(view);
										showSystemMessage("Voice Message downloading");
										new Thread(new DownloadAudio(msgid)).start();
									}
								}
							}
							else if (o.getString("msg_type").equals("4")) {
								long msgid = Long.parseLong(o.getString("msg_id"));
								File f = CommonUtil.newVideoFile(msgid);
								if (f.exists()) {
									Uri uri = Uri.fromFile(f);
			              Intent intentquick = new Intent(Intent.ACTION_VIEW);
			              intentquick.setDataAndType(uri,"video/*");
			              intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			              startActivity(intentquick);
								}
								else {
									// The incoming box being visible marks an incoming message;
									// the matching play icon is kept so DownloadVideo can reset it
									// after saving.
									if (view.findViewById(R.id.chat_incoming_box).getVisibility() == View.VISIBLE) {
										videoImage = (ImageView)view.findViewById(R.id.chat_incoming_play_icon);
									}
									else {
										videoImage = (ImageView)view.findViewById(R.id.chat_outgoing_play_icon);
									}
									showSystemMessage("Video downloading");
									new Thread(new DownloadVideo(msgid)).start();
								}
							}
						}
						catch (Exception e) {}
					}
				});
				
				// Keeps the date label in step with the top visible row; the totalItems check
				// avoids indexing an empty list.
				chatRoomList.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int itemCount, int totalItems) {
						if (totalItems > 0) runOnUiThread(new setDateHeader(firstVisibleItem));
					}
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						
					}
				});
				inputmessage = (EditText)findViewById(R.id.messageBox);
				if (bNotInGroup) inputmessage.setEnabled(false);
				
				// Returning false lets the EditText still handle the touch, so the cursor and
				// keyboard work normally.
				inputmessage.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							startEdit();
						}
						return false;
					}
				});
				inputmessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						if (b) {
							startEdit();
							// With the enter-to-send setting on, the keyboard's action key is
							// labelled Send.
							if (pref.getBoolean("chat_enter_go", false)) {
								EditText inputField = (EditText)view;
	              inputField.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
							}
						}
						else {
							bKeepMonitor = false;
						}
					}
				});

				// With enter-to-send on, a soft-keyboard action (null KeyEvent) from IME_ACTION_GO
				// up to IME_ACTION_DONE sends, covering GO, SEARCH, SEND, NEXT and DONE. A
				// hardware Enter arrives as IME_NULL and sends only on ACTION_DOWN, so its
				// ACTION_UP does not send a second time.
				inputmessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
						if (pref.getBoolean("chat_enter_go", false) == true) {
							if (keyEvent == null) {
								if ((actionid >= EditorInfo.IME_ACTION_GO) && (actionid <= EditorInfo.IME_ACTION_DONE)) {
									runOnUiThread(new Runnable() {
										public void run() {
											tryToSend();
										}
									});
									return true;
								}
							}
							else if ((actionid == EditorInfo.IME_NULL)
							      && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
								runOnUiThread(new Runnable() {
									public void run() {
										tryToSend();
									}
								});
								return true;
							}
						}
						return false;
					}
				});
				
				// Hold to record. Press plays a start cue and schedules startRecorder for one
				// second later; release stops everything and queues the recording as a voice
				// message when it is longer than one second.
				findViewById(R.id.audio_message_btn).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Returning false for non-members leaves the touch unhandled, so no
						// recording starts.
						if (bNotInGroup) return false;
						if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
							bAutoTouchDown = true;
							stopVoicePlaying();
							// A cue player left over from an earlier press is stopped and released
							// before a new one is created.
							if (mPlayer != null) {
								mPlayer.stop();
								mPlayer.release();
							}
							mPlayer = MediaPlayer.create(thisActivity, R.raw.voice_note_start);
	      			mPlayer.setLooping(false);
							mPlayer.start();
							new Handler().postDelayed(new startRecorder(), 1000);
						}
						else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
							if (mPlayer != null) {
								mPlayer.stop();
								mPlayer.release();
								mPlayer = null;
							}
							bAutoTouchDown = false;
	      			messageCover.setVisibility(View.GONE);
			    		messagePanel.setVisibility(View.VISIBLE);
							// With no recorder, because the button was released before the
							// one-second delay ran, the error cue plays instead and nothing is
							// queued.
							if (mRecorder != null) {
								try {
									mRecorder.stop();
								} catch (RuntimeException x) {} // nothing recorded yet, or the recorder never started
								mRecorder.release();
								mRecorder = null;
			      			mPlayer = MediaPlayer.create(thisActivity, R.raw.voice_note_stop);
			      			mPlayer.setLooping(false);
									mPlayer.start();
		      			
			    			// The length is measured by opening the file in a MediaPlayer. Over
			    			// 1000 ms it becomes a type 3 item with whole seconds rounded up, e.g.
			    			// 2500 ms gives 2 + 1 = 3. The temp file is deleted in every case.
			    			File f = new File(audioTempFile);
			    			if (f.exists()) {
			    				try {
										MediaPlayer p = MediaPlayer.create(thisActivity, Uri.parse(audioTempFile));
										long audioLength = p.getDuration();
										p.release();
				    				if (audioLength > 1000) {
					    				messagequeue q = new messagequeue();
					    				q.msgtype = 3;
											FileInputStream is = new FileInputStream(f);
											q.audioData = new byte[is.available()];
											is.read(q.audioData);
											is.close();
					    				q.audioDura = audioLength/1000+1;
					    				msgq.add(q);
				    				}
			    				}
			    				catch (Exception x) {}
			    				f.delete();
			    			}
							}
							else {
			      			mPlayer = MediaPlayer.create(thisActivity, R.raw.voice_note_error);
			      			mPlayer.setLooping(false);
									mPlayer.start();
							}
						}
						// Returning true keeps this view receiving the rest of the gesture,
						// including the ACTION_UP that ends the recording.
						return true;
					}
				});

	      setupButtonClick();
				setupEmojiKeyboard(R.id.emoji_grid, R.id.messageBox, pref.getInt("chat_font_size", 3));
				// The queue thread started here runs until onDestroy; history loading and the read
				// receipt run once each.
				new Thread(new ReadMsgList()).start();
				new Thread(new processMessageQueue()).start();
				new Thread(new submitReadedMessage()).start();
				if (bFromShare) new Thread(new processSendShareMessage()).start();
			}
		});
	}

	@Override
	public void addTopbarSubMenu(Menu menu) {
 		if (GroupID != 0) {
 			if (Long.parseLong(pref.getString("UserID", "0")) != groupCreatorID) {
 				menu.add(0, 1, 1, "Quit Group");
 			}
 			menu.add(0, 2, 2, "Delete Group");
 			menu.add(0, 3, 3, "Group Information");
		}
	}
	
	@Override
	public boolean topbarSubMenuClick(int id) {
		// Id 1 leaves the group and keeps local history, id 2 also deletes the history and the
		// group record, and id 3 opens group info with request 2000, whose OK result triggers a
		// membership refresh.
		if (id == 1) {
			showBusyCover();
			new Thread(new SendQuitMe(false)).start();
		}
		else if (id == 2) {
			showBusyCover();
			new Thread(new SendQuitMe(true)).start();
		}
		else if (id == 3) {
			Intent intent = new Intent(thisActivity, ChatGroupActivity.class);
			intent.putExtra("GroupID", GroupID);
			startActivityForResult(intent, 2000);
		}
		return false;
	}

	/**
	 * Posts the quit request, optionally deletes local data, then closes the screen. Any exception
	 * skips finish(), so the screen stays open.
	 */
	private class SendQuitMe implements Runnable {
		private boolean bDeleteHistory = false;
		public SendQuitMe(boolean b) {
			bDeleteHistory = b;
		}

	  public void run() {
	    try {
		    String url = "https://app.example//msg/group/quit/";
		    List<String> p = new ArrayList<String>();
		    p.add("id=" + pref.getString("UserID", ""));
		    p.add("session=" + pref.getString("loginSession", ""));
		    p.add("gid=" + GroupID);
		    doPost(url, p);
		    if (bDeleteHistory) {
		    	msgDB.deleteMessageHistoryForGroup(GroupID);
		    	groupDB.deleteGroup(GroupID);
		    }
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
	    }
	    catch (Exception e) {}
	  }
	}

	/**
	 * Fills contactProfile from the first user in a successful response. The object is assigned
	 * before its fields are read, so a missing required key leaves it only partly filled.
	 */
	private class getUserProfile implements Runnable {
		public void run() {
	    String url = "https://app.example//user/get/";
	    List<String> p = new ArrayList<String>();
	    p.add("id=" + ID);
	    p.add("logid=" + pref.getString("UserID", ""));
	    p.add("session=" + pref.getString("loginSession", ""));
	    String result = doPost(url, p);
	    if (result.length() > 0) {
	    	try {
	    		JSONObject o = new JSONObject(result);
	    		if (o.getString("status").equalsIgnoreCase("success")) {
	    			JSONArray clist = o.getJSONArray("users");
	    			if (clist.length() >= 1) {
	    				JSONObject o1 = clist.getJSONObject(0);
	    				contactProfile = new ContactList(thisActivity);
	    				contactProfile.avatorName = o1.getString("avator");
	    				contactProfile.userName = o1.getString("name");
	    				contactProfile.userID = o1.getString("id");
	    				contactProfile.userStatus = o1.getString("status");
	    				contactProfile.userBrief = o1.getString("profile");
	    				contactProfile.displayName = o1.getString("fullname");
	    				contactProfile.jobTitle = o1.getString("title");
	    				contactProfile.coName = o1.getString("co");
	    				contactProfile.userInterests = o1.getString("interests");
	    				// These keys are optional in the response and are read only when present;
	    				// latitude and longitude arrive as strings and are parsed.
	    				if (o1.has("profession")) contactProfile.userProfession = o1.getString("profession");
	    				contactProfile.Latitude = Double.parseDouble(o1.getString("latitude"));
	    				contactProfile.Longitude = Double.parseDouble(o1.getString("longitude"));
	    				if (o1.has("gender")) contactProfile.userGender = o1.getInt("gender");
	    				if (o1.has("age_range")) contactProfile.userAgeRange = o1.getInt("age_range");
	    				if (o1.has("country")) contactProfile.country = o1.getString("country");
	    			}
	    		}
	    	}
	    	catch (Exception e) {}
	    }
		}
	}

	@Override
	public void baseOnActivityResult(int requestCode, int resultCode, Intent data) {
  	if (requestCode == 2000) {
      if (resultCode == Activity.RESULT_OK) {
					new Thread(new retrieveGroupInfo()).start();
	  	}
  	}
  	else if (requestCode == 2048) {
  		// A missing file means the capture app wrote nothing, so there is nothing to queue or
  		// delete.
  		File f = new File(mCurrentVideoPath);
  		if (f.exists()) {
    		if (resultCode == RESULT_OK) {
    			runOnUiThread(new waitForVideoReady());
    		}
    		else f.delete();
  		}
  		else {
  			Log.v("HERE", "temp file not exist");
  		}
  	}
	}
	
	/**
	 * Re-reads the group from the server and recomputes bNotInGroup: it is reset to true, then
	 * cleared when the user id matches a member case-insensitively or equals the creator id.
	 * processMessageQueue runs this every third pass for group chats, so membership changes reach
	 * the open screen.
	 */
	private class retrieveGroupInfo implements Runnable {
		public void run() {
	    try {
		    String url = "https://app.example//msg/group/list/";
		    List<String> p = new ArrayList<String>();
		    p.add("ids=" + GroupID);
		    p.add("logid=" + pref.getString("UserID", ""));
		    p.add("session=" + pref.getString("loginSession", ""));
		    String result = doPost(url, p);
		    Log.v("HERE", "grp=" + result);
		    if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
	    		if (o.getString("status").equalsIgnoreCase("success")) {	
			    	JSONArray clist = o.getJSONArray("groups");
						for (int i = 0; i < clist.length(); i++) {
							JSONObject o1 = clist.getJSONObject(i);
							GroupList g = new GroupList(thisActivity);
							bNotInGroup = true;
							g.avatorName = o1.getString("avator");
							g.groupTitle = o1.getString("title");
							String[] s1 = o1.getString("members").split(",");
							for (int z1 = 0; z1 < s1.length; z1++) {
								g.groupMembers.add(s1[z1]);
								if (pref.getString("UserID", "").equalsIgnoreCase(s1[z1])) {
									bNotInGroup = false;
								}
							}
							g.memberNames = o1.getJSONObject("names");
							g.groupID = o1.getLong("id");
							g.creatorID = o1.getLong("create_by");
							if (g.creatorID == Long.parseLong(pref.getString("UserID", "-1"))) bNotInGroup = false;
							g.lastModify = o1.getString("modify_time");
							g.lastModifyBy = o1.getLong("modify_by");
					  	if (g.avatorName.length() > 0) {
					  		g.tryToLoadAvator();
					  	}
							// A thread per group applies the new membership to the input box and
							// then waits for the avatar.
							new Thread(new waitAndUpdate(g)).start();
						}
	    		}
		    }
	    }
	    catch (Exception e) {}
	  }
	}

	private class waitAndUpdate implements Runnable {
		private GroupList groupInfo;
		public waitAndUpdate(GroupList g) {
			groupInfo = g;
		}
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					String s = "";
					for (int i = 0; i < groupInfo.groupMembers.size(); i++) {
						String n = "";
						try {
							n = groupInfo.memberNames.getString(groupInfo.groupMembers.get(i));
						}
						catch (Exception x) {}
						if (n.length() > 0) {
							if (s.length() > 0) s += ", ";
							s += CommonUtil.ellipsisString(n, 20);
						}
					}
					// Applies the latest membership, so a member removed while the screen is open
					// can no longer type.
					inputmessage.setEnabled(!bNotInGroup);
				}
			});
			if (groupInfo.avatorName.length() > 0 && !groupInfo.bAvatorLoaded) {
				// The loop checks once per second until the avatar finishes loading or the screen
				// is closing.
				while (!groupInfo.bAvatorLoaded && !bGoingToQuit) { // a failed avatar is waited for only while the screen is open
					try {
						Thread.sleep(1000);
					} catch (Exception x) {}
				}
			}
		}
	}
	
  @Override
  public void onResume() {
    super.onResume();
    // Redraws rows so they pick up a font size changed in settings while this screen was hidden.
    msgAdapter.notifyDataSetInvalidated();
    inputmessage.setTextSize(getFontSize());
    emojiKeyboardFontSize(pref.getInt("chat_font_size", 3));
  }
  
	private void setupAudioViews(View view) {
		// The visible incoming box marks an incoming message; otherwise the outgoing box's image
		// and text views are used.
		if (view.findViewById(R.id.chat_incoming_box).getVisibility() == View.VISIBLE) {
			View root = view.findViewById(R.id.chat_incoming_box);
			audioImage = (ImageView)root.findViewById(R.id.chat_incoming_photo);
			audioMsg = (TextView)root.findViewById(R.id.audio_incoming_text);
			audioTotal = audioMsg.getText().toString();
		}
		else {
			View root = view.findViewById(R.id.chat_outgoing_box);
			audioImage = (ImageView)root.findViewById(R.id.chat_outgoing_photo);
			audioMsg = (TextView)root.findViewById(R.id.audio_outgoing_text);
			audioTotal = audioMsg.getText().toString();
		}
	}

	/**
	 * Stops any current playback first, then records which message is playing. A helper thread
	 * refreshes the "elapsed / total" text each second while the player is playing, and when
	 * playback ends or voicePlayer is nulled by stopVoicePlaying it restores the play icon and the
	 * original text.
	 */
	private void startVoicePlaying(long msgid) {
		File f = CommonUtil.newAudioFile(msgid);
		stopVoicePlaying();
		currentPlaying = msgid;
		
		Log.v("HERE", "file="+f.getAbsolutePath());
		voicePlayer = MediaPlayer.create(thisActivity, Uri.parse(f.getAbsolutePath()));
		voicePlayer.setLooping(false);
		voicePlayer.start();
    runOnUiThread(new Runnable() {
      public void run() {
  			audioImage.setImageResource(R.drawable.inline_audio_pause_normal);
  			audioMsg.setText("00:00 / " + audioTotal);
    		audioTS = System.currentTimeMillis();
    	}
    });
    new Thread(new Runnable() {
      public void run() {
      	try {
					while (voicePlayer != null && voicePlayer.isPlaying()) {
						Thread.sleep(1000);
						// Elapsed time from audioTS, e.g. 75400 ms gives 75 s, so min 1 and sec
						// 15, and the text "01:15 / " plus the total.
						long td = System.currentTimeMillis() - audioTS;
						int sec = (int)((td/1000) % 60);
						int min = (int)((td/1000) / 60);
    				runOnUiThread(new setAudioRunningMsg(String.format("%02d:%02d", min, sec) + " / " + audioTotal));
					}
				}
				catch (Exception x) {}
    		runOnUiThread(new Runnable() {
		      public void run() {
	  				audioImage.setImageResource(R.drawable.inline_audio_play_normal);
	    			audioMsg.setText(audioTotal);
	    		}
	    	});
	    }
    }).start();
	}
	
	private class setAudioRunningMsg implements Runnable {
		private String msg;
		public setAudioRunningMsg(String s) {
			msg = s;
		}
	  public void run() {
			audioImage.setImageResource(R.drawable.inline_audio_pause_normal);
			audioMsg.setText(msg);
	  }
	}
	
	/**
	 * Invalidating the adapter redraws any row still showing a pause icon; currentPlaying goes
	 * back to -1 so the next tap starts fresh.
	 */
	private void stopVoicePlaying() {
		if (voicePlayer != null) {
			voicePlayer.stop();
			voicePlayer.release();
			voicePlayer = null;
		}
		msgAdapter.notifyDataSetInvalidated();
		currentPlaying = -1;
	}
	
	@Override
	public void onDestroy() {
		// Set before anything else so the polling and avatar wait loops see it and stop.
		bGoingToQuit = true;
		try {
			msgDB.clearUnread(GroupID, Long.parseLong(ID));
		}
		catch (Exception x) {}
		bKeepMonitor = false;
		File f = new File(audioTempFile);
		if (f.exists()) {
			f.delete();
		}
		// Once bQueueOn is false, processMessageQueue stops sleeping and drains the remaining
		// items. This loop blocks until msgq is empty, checking about once a second, so no queued
		// message is lost before the databases close.
		bQueueOn = false;
		// wait until the queue thread has handled all pending messages
		while (msgq.size() > 0) {
			long t = System.currentTimeMillis();
			while (System.currentTimeMillis() - t < 1000) {
				try { Thread.sleep(1000);} catch (Exception x) {}
			}
		}
		super.onDestroy();
		groupDB.close();
		msgDB.close();
	}
	
  /**
   * Checks the input length once per second and swaps the send button and the voice button only
   * when the length has changed. fieldsize starts at -1 so the first pass always sets the buttons.
   */
  private class InputMessageMonitor implements Runnable {
    public void run() {
    	int fieldsize = -1;
      while (bKeepMonitor) {
        try { Thread.sleep(1000);} catch (Exception e) {}
        int size = inputmessage.getText().toString().length();
        if (size != fieldsize) {
          fieldsize = size;
          if (size > 0) {
            runOnUiThread(new Runnable() {
              public void run() {
              	findViewById(R.id.sendButton).setVisibility(View.VISIBLE);
        				findViewById(R.id.audio_message_btn).setVisibility(View.GONE);
              }
            });
          }
          else {
            runOnUiThread(new Runnable() {
              public void run() {
              	findViewById(R.id.sendButton).setVisibility(View.GONE);
        				findViewById(R.id.audio_message_btn).setVisibility(View.VISIBLE);
              }
            });
          }
        }
      }
    }
  }

  /**
   * Sets a bitmap on the view with the given id; run through runOnUiThread because loaders create
   * it on background threads.
   */
  public class setImageViewThread implements Runnable {

  	private int imageview_id;
  	private Bitmap tBitmap;
  	
  	public setImageViewThread(int id, Bitmap b) {
  		imageview_id = id;
  		tBitmap = b;
  	}
  	  
    public void run() {
    	((ImageView)thisActivity.findViewById(imageview_id)).setImageBitmap(tBitmap);
    }
  }
  
  /**
   * Looks up the peer avatar in the file cache and downloads it on a miss, writing it to the cache
   * before decoding it with 80, 80 as the size arguments. For a one-to-one chat the bitmap is also
   * registered with the adapter under the peer id, so message rows can show it.
   */
  public class loadBitmap implements Runnable {
  	public void run() {
  		try {
        String cacheFileName = cacheTools.getCachedFileName(avatorName);
        if (cacheTools.fileExist(thisActivity, cacheFileName)) {
        	avatorBitmap = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, cacheFileName), 80, 80);
          // Set even when decoding returns null, so "loaded" means the attempt finished.
          bAvatorLoaded = true;
        	if (avatorBitmap != null) {
        		if (GroupID == 0) msgAdapter.setContactList(Long.parseLong(ID), avatorBitmap);
        		runOnUiThread(new setImageViewThread(R.id.user_image, avatorBitmap));
        	}
        }
        else {
		      String url = "https://app.example/"+avatorName;
		      // A name that already starts with "http" is used as the full address; any other name
		      // is appended to the service base address.
		      if (avatorName.startsWith("http")) url = avatorName;
		      InputStream is = CommonUtil.doPostInputStream(thisActivity, url, new ArrayList<String>());
			    if (is != null) {
			    	// write to cache file
			    	cacheTools.writeFromStream(thisActivity, is, cacheFileName);
				    is.close();
			    	avatorBitmap = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, cacheFileName), 80, 80);
	          bAvatorLoaded = true;
		    		if (avatorBitmap != null) {
		    			if (GroupID == 0) msgAdapter.setContactList(Long.parseLong(ID), avatorBitmap);
		    			runOnUiThread(new setImageViewThread(R.id.user_image, avatorBitmap));
		    		}
			    }
        }
  		}
  		catch (Exception x) {
        
  		}
		}
  };  

  /**
   * Registers cached avatars of group members with the adapter, keyed by member id. Members whose
   * avatar is not cached are skipped, and this class does no download. Invalid JSON leaves memlist
   * null, so run does nothing.
   */
  public class loadMemberAvators implements Runnable {
  	private JSONArray memlist = null;
  	public loadMemberAvators(String s) {
  		try {
  			memlist = new JSONArray(s);
  		}
  		catch (Exception x) {}
  	}
  	
  	public void run() {
  		if (memlist != null) {
				for (int i = 0; i < memlist.length(); i++) {
					try {
						JSONObject o = memlist.getJSONObject(i);
		        String cacheFileName = cacheTools.getCachedFileName(o.getString("avator"));
	        	Bitmap b = null;
		        if (cacheTools.fileExist(thisActivity, cacheFileName)) {
		        	b = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, cacheFileName), 80, 80);
		        	if (b != null) {
        				msgAdapter.setContactList(o.getLong("id"), b);
		        	}
		        }
					}
					catch (Exception x) {}
				}
			}
		}
	};  

  /**
   * Loads the whole history off the UI thread, then swaps it into msgList on the UI thread,
   * scrolls to the last row and refreshes the date label. It runs again whenever the
   * msgHistUpdated preference flag is raised.
   */
  private class ReadMsgList implements Runnable {
		@Override
		public void run() {
			try {
				final List<JSONObject> list;
				if (GroupID != 0) {
		    	list = msgDB.getMessageHistoryForGroup(GroupID);
				}
				else {
		    	list = msgDB.getMessageHistoryForUser(Long.parseLong(ID));
				}
				runOnUiThread(new Runnable() {
					public void run() {
						msgList.clear();
						if (list.size() > 0) msgList.addAll(list);
				    msgAdapter.notifyDataSetChanged();
				    chatRoomList.setSelection(msgAdapter.getCount() - 1);
	  				runOnUiThread(new setDateHeader(chatRoomList.getFirstVisiblePosition()));
					}
				});
			} catch (Exception e) {}
		}
	}
  
	/**
	 * Reads a frame at 1000 microseconds and the duration in milliseconds from the captured file,
	 * scales the frame to 180 px wide, e.g. 1280x720 gives 720 / (1280 / 180) = 101, and queues a
	 * type 4 item with whole seconds. On failure the same instance is posted again a second later,
	 * so tries counts up to five attempts in all.
	 */
	private class waitForVideoReady implements Runnable {
		private int tries = 0;
	  public void run() {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(mCurrentVideoPath);
				Bitmap bm = retriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST);
				String dura = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				retriever.release();
		    if (bm.getWidth() > 180) {
		      int h = (int) (1.0f*bm.getHeight() / (bm.getWidth() / 180.0f));
		      bm = Bitmap.createScaledBitmap(bm, 180, h, true);
		    }
		    Log.v("HERE", "dura="+dura);
		    messagequeue q = new messagequeue();
		    q.msgtype = 4;
		    q.thumb = bm;
		    q.audioDura = Long.parseLong(dura)/1000;
		    q.filename= mCurrentVideoPath;
		    msgq.add(q);
			} 
			catch (Exception e) {e.printStackTrace();
				// look again a few times, a second apart, while the video may still be written
				if (++tries < 5) new Handler().postDelayed(this, 1000);
			}
	  }
	}
  
  @Override
  public void returnImageBitmap(String tag, Bitmap bmp) {
    // The thumbnail is 180 px wide with the aspect ratio kept, e.g. 1024x768 gives 768 / 5.69 =
    // 135; it goes inline in the message, while the full bitmap is uploaded after the server
    // assigns an id.
    int h = (int) (1.0f*bmp.getHeight() / (bmp.getWidth() / 180.0f));
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, 180, h, true);
    messagequeue q = new messagequeue();
    q.msgtype = 1;
    q.thumb = scaledBitmap;
    q.photo = bmp;
    msgq.add(q);
  }
  
  /**
   * Fetches the full photo for a message id into its local photo file in 1 KB chunks, then opens
   * it in an image viewer.
   */
  private class DownloadPhoto implements Runnable {
  	private long msgid;
  	public DownloadPhoto(long id) {
  		msgid = id;
  	}
  	
    public void run() {
      try {
	      String url = "https://app.example//msg/upload/get/";
	      List<String> p = new ArrayList<String>();
	      p.add("id=" + pref.getString("UserID", ""));
	      p.add("session=" + pref.getString("loginSession", ""));
	      p.add("msgid=" + msgid);
	      InputStream is = CommonUtil.doPostInputStream(thisActivity, url, p);
		    try {
			    if (is != null) {
			    	File f = CommonUtil.newPhotoFile(msgid);
						FileOutputStream fh = new FileOutputStream(f);
				    byte[] b = new byte[1024];
				    for (;;) {
				        int bytesRead = is.read(b);
				        if (bytesRead == -1)
				            break;
				        fh.write(b, 0, bytesRead);
				    }
						fh.close();
	      	
	      	Uri uri = Uri.fromFile(f);
          Intent intentquick = new Intent(Intent.ACTION_VIEW);
          intentquick.setDataAndType(uri,"image/*");
          intentquick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intentquick);
			    }
		    }
		    catch (Exception e) {CommonUtil.newPhotoFile(msgid).delete();} // no partial file stays after a failed download
      } catch (Exception e) {}
    }
  }
  
  /**
   * Saves the video for a message id locally and resets the play icon chosen at tap time; the user
   * taps again to play it.
   */
  private class DownloadVideo implements Runnable {
  	private long msgid;
  	public DownloadVideo(long id) {
  		msgid = id;
  	}
  	
    public void run() {
      try {
	      String url = "https://app.example//msg/get/video/";
	      List<String> p = new ArrayList<String>();
	      p.add("id=" + pref.getString("UserID", ""));
	      p.add("session=" + pref.getString("loginSession", ""));
	      p.add("msgid=" + msgid);
	      InputStream is = CommonUtil.doPostInputStream(thisActivity, url, p);
		    try {
			    if (is != null) {
			    	File f = CommonUtil.newVideoFile(msgid);
						FileOutputStream fh = new FileOutputStream(f);
				    byte[] b = new byte[1024];
				    for (;;) {
				        int bytesRead = is.read(b);
				        if (bytesRead == -1)
				            break;
				        fh.write(b, 0, bytesRead);
				    }
						fh.close();
	      	
			    	runOnUiThread(new Runnable() {
							public void run() {
	    					videoImage.setImageResource(R.drawable.inline_audio_play_normal);
							}
						});
			    }
		    }
		    catch (Exception e) {CommonUtil.newVideoFile(msgid).delete();} // no partial file stays after a failed download
      } catch (Exception e) {}
    }
  }
  
  /**
   * Shows the time of the row at the given position in the date label; an index outside msgList is
   * only logged.
   */
  private class setDateHeader implements Runnable {
  	private int position = 0;
  	public setDateHeader(int firstRow) {
  		position = firstRow;
  	}
    public void run() {
    	try {
  			String s = CommonUtil.shortenTime(msgList.get(position).getString("msg_time"), false);
  			timeLabel.setText(s);
    	}
    	catch (Exception x) {
    		Log.v("HERE", x.toString());
    	}
    }
  }
  
  /**
   * Saves the voice file for a message id locally and resets the row's icon; playback starts only
   * on the next tap.
   */
  private class DownloadAudio implements Runnable {
  	private long msgid;
  	public DownloadAudio(long id) {
  		msgid = id;
  	}

    public void run() {
      try {
	      String url = "https://app.example//msg/get/voice/";
	      List<String> p = new ArrayList<String>();
	      p.add("id=" + pref.getString("UserID", ""));
	      p.add("session=" + pref.getString("loginSession", ""));
	      p.add("msgid=" + msgid);
	      InputStream is = CommonUtil.doPostInputStream(thisActivity, url, p);
		    try {
			    if (is != null) {
			    	File f = CommonUtil.newAudioFile(msgid);
						FileOutputStream fh = new FileOutputStream(f);
				    byte[] b = new byte[1024];
				    for (;;) {
				        int bytesRead = is.read(b);
				        if (bytesRead == -1)
				            break;
				        fh.write(b, 0, bytesRead);
				    }
						fh.close();
	      	
			    	runOnUiThread(new Runnable() {
							public void run() {
	    					audioImage.setImageResource(R.drawable.inline_audio_play_normal);
							}
						});
			    }
		    }
		    catch (Exception e) {CommonUtil.newAudioFile(msgid).delete();} // no partial file stays after a failed download
      } catch (Exception e) {}
    }
  }
  
  
  /**
   * Uploads the full photo as JPEG at quality 90 under the field imgfile; started only after the
   * server has returned the message id.
   */
  private class sendMessagePhoto implements Runnable {
  	long msgid = 0;
  	Bitmap bmp;
  	
  	public sendMessagePhoto(long id, Bitmap b) {
  		msgid = id;
  		bmp = b;
  	}

    public void run() {
      try {
	      String url = "https://app.example//msg/upload/send/";
	      List<String> p = new ArrayList<String>();
	      p.add("id=" + pref.getString("UserID", ""));
	      p.add("session=" + pref.getString("loginSession", ""));
	      p.add("msgid=" + msgid);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
	      String result = doPostUpload(url, p, "imgfile", bos.toByteArray());
	      Log.v("HERE", "upload="+result);
      } catch (Exception e) {}
    }
  }
  
  /**
   * Uploads the recorded bytes unchanged under the field audiofile for the given message id.
   */
  private class sendAudioFile implements Runnable {
  	long msgid = 0;
  	byte[] data;
  	
  	public sendAudioFile(long id, byte[] b) {
  		msgid = id;
  		data = b;
  	}

    public void run() {
      try {
	      String url = "https://app.example//msg/upload/voice/";
	      List<String> p = new ArrayList<String>();
	      p.add("id=" + pref.getString("UserID", ""));
	      p.add("session=" + pref.getString("loginSession", ""));
	      p.add("msgid=" + msgid);
	      doPostUpload(url, p, "audiofile", data);
      } catch (Exception e) {}
    }
  }
  
  /**
   * Uploads the video from its file path under the field videofile, after the file has been
   * renamed to its id-based name.
   */
  private class sendVideoFile implements Runnable {
  	long msgid = 0;
  	String videoFileName = "";
  	
  	public sendVideoFile(long id, String fn) {
  		msgid = id;
  		videoFileName = fn;
  	}

    public void run() {
      try {
	      String url = "https://app.example//msg/upload/video/";
	      List<String> p = new ArrayList<String>();
	      p.add("id=" + pref.getString("UserID", ""));
	      p.add("session=" + pref.getString("loginSession", ""));
	      p.add("msgid=" + msgid);
	      String result = CommonUtil.doPostUploadFile(thisActivity, url, p, "videofile", videoFileName);
	      Log.v("HERE", "video="+result);
      } catch (Exception e) {}
    }
  }
  
  /**
   * Pending outgoing message. msgtype 0 uses msgtext; 1 uses thumb and photo; 3 uses audioData
   * with audioDura in seconds; 4 uses thumb and filename, with audioDura holding the video length
   * in seconds.
   */
  private class messagequeue {
  	int msgtype = 0;
  	String filename;
  	String msgtext = "";
  	Bitmap thumb = null;
  	Bitmap photo = null;
  	byte[] audioData;
  	long audioDura;
  }
  
	/**
	 * Posted from the press handler on the main looper one second after the press, and does
	 * nothing when the button was already released. It tries HE-AAC first and falls back to AMR-NB
	 * with a compatibility warning.
	 */
	private class startRecorder implements Runnable {
	  public void run() {
			if (bAutoTouchDown) {
				messageCover.setText("Recording...");
				messageCover.setVisibility(View.VISIBLE);
				messagePanel.setVisibility(View.GONE);
				mRecorder = new MediaRecorder();
				if (!prepareRecorder(MediaRecorder.AudioEncoder.HE_AAC)) {
					// a failed prepare leaves the recorder unusable: set it up again for the other encoder
					mRecorder.reset();
					prepareRecorder(MediaRecorder.AudioEncoder.AMR_NB);
					showSystemMessage("voice message maybe not compatible on iOS device");
				}
				// A failed start is ignored; the release handler's stop then throws and is caught,
				// and the stop cue still plays because mRecorder is non-null.
				try {
					mRecorder.start();
				} catch (Exception x) {}
			}
	  }
	}

	/** Sets mRecorder up for a voice message with the given encoder; false when it can't be prepared. */
	private boolean prepareRecorder(int encoder) {
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(audioTempFile);
		mRecorder.setMaxDuration(120000);
		mRecorder.setAudioSamplingRate(16000);
		mRecorder.setAudioChannels(1);
		mRecorder.setAudioEncoder(encoder);
		try {
			mRecorder.prepare();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Sends one read receipt when the screen opens, covering messages from the peer to this user
	 * up to the current local time in yyyy-MM-dd HH:mm:ss form.
	 */
	private class submitReadedMessage implements Runnable {
		@Override
		public void run() {
			try {
		    String url = "https://app.example//msg/message/setread/";
		    List<String> p = new ArrayList<String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    p.add("fromid=" + ID);
		    p.add("toid=" + pref.getString("UserID", "0"));
		    p.add("time=" + sdf.format(new Date()));
		    doPost(url, p);
			} catch (Exception e) {}
		}
	}

  private class processMessageQueue implements Runnable {
  	public void run() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int groupcheckcnt = 0;
	  	// The loop ends only when bQueueOn is false and msgq is empty, which is what onDestroy's
	  	// wait relies on.
	  	while (bQueueOn || msgq.size() > 0) {
    		if (msgq.size() > 0) {
    			// Item 0 is read, not removed, so msgq stays non-empty until the item is fully
    			// handed off.
    			messagequeue q = msgq.get(0);
    			// the new row joins the shown list on the UI thread, below, and its send starts there
    			JSONObject row = null;
    			sendMessageToServer send = null;
    			if (q.msgtype == 0) {
		      	// Text is hex-encoded for both the row and the request; the body sent is a
		      	// two-digit type code followed by the payload.
		      	String msg = CommonUtil.hexFromString(q.msgtext);
	        	try {
	    	      JSONObject o = new JSONObject();
	    	      // msg_id 0 marks a row the server has not yet accepted; sendMessageToServer
	    	      // replaces it with the returned id.
	    	      o.put("msg_id", 0L);
	    	      o.put("group_id", GroupID);
	    	      o.put("from_id", Long.valueOf(pref.getString("UserID", "0")));
	    	      o.put("to_id", Long.valueOf(ID));
	    	      o.put("msg_type", Integer.toString(q.msgtype));
	    	      o.put("msg_time", sdf.format(new Date()));
	    	      o.put("msg_text", msg);
	    	      o.put("msg_photo", "");
	    	      row = o;
							send = new sendMessageToServer("00" + msg, o);
	        } catch (Exception e) {Log.v("here", "process="+e.toString());}
 					}
    			else if (q.msgtype == 1) {
    	      // The thumbnail is JPEG at quality 90, hex-encoded into msg_photo; the full photo
    	      // goes to the sender for upload after the id is known.
    	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
            q.thumb.compress(Bitmap.CompressFormat.JPEG, 90, bos);
    	      String msgText = CommonUtil.hexFromData(bos.toByteArray());
 	        	try {
 	    	      JSONObject o = new JSONObject();
 	    	      o.put("msg_id", 0L);
 	    	      o.put("group_id", GroupID);
 	    	      o.put("from_id", Long.valueOf(pref.getString("UserID", "0")));
 	    	      o.put("to_id", Long.valueOf(ID));
 	    	      o.put("msg_type", Integer.toString(q.msgtype));
 	    	      o.put("msg_time", sdf.format(new Date()));
 	    	      o.put("msg_text", "");
 	    	      o.put("msg_photo", msgText);
 	    	      row = o;
 							send = new sendMessageToServer("01" + msgText, o, q.photo);
 	        } catch (Exception e) {Log.v("here", "process="+e.toString());}
    			}
    			else if (q.msgtype == 3) {
    				// Voice rows carry zeros followed by the duration in seconds in msg_photo; the
    				// audio bytes go to the sender for the later upload.
    				String msgText = "00000000"+Long.toString(q.audioDura);
 	        	try {
 	    	      JSONObject o = new JSONObject();
 	    	      o.put("msg_id", 0L);
 	    	      o.put("group_id", GroupID);
 	    	      o.put("from_id", Long.valueOf(pref.getString("UserID", "0")));
 	    	      o.put("to_id", Long.valueOf(ID));
 	    	      o.put("msg_type", Integer.toString(q.msgtype));
 	    	      o.put("msg_time", sdf.format(new Date()));
 	    	      o.put("msg_text", "");
 	    	      o.put("msg_photo", msgText);
 	    	      row = o;
 							send = new sendMessageToServer("03" + msgText, o, q.audioData);
 	        } catch (Exception e) {Log.v("here", "process="+e.toString());}
    			}
    			else if (q.msgtype == 4) {
    				// The video duration is padded to exactly eight digits, e.g. 42 gives
    				// "0000000042" cut to "00000000042".substring tail "00000042", and the hex
    				// thumbnail follows it.
    				String msgText = "00000000"+Long.toString(q.audioDura);
	    			msgText = msgText.substring(msgText.length()-8);
    	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
            q.thumb.compress(Bitmap.CompressFormat.JPEG, 90, bos);
    	      msgText += CommonUtil.hexFromData(bos.toByteArray());
 	        	try {
 	    	      JSONObject o = new JSONObject();
 	    	      o.put("msg_id", 0L);
 	    	      o.put("group_id", GroupID);
 	    	      o.put("from_id", Long.valueOf(pref.getString("UserID", "0")));
 	    	      o.put("to_id", Long.valueOf(ID));
 	    	      o.put("msg_type", Integer.toString(q.msgtype));
 	    	      o.put("msg_time", sdf.format(new Date()));
 	    	      o.put("msg_text", "");
 	    	      o.put("msg_photo", msgText);
 	    	      row = o;
 							send = new sendMessageToServer("04" + msgText, o, q.filename);
 	        } catch (Exception e) {Log.v("here", "process="+e.toString());}
    			}
    			final JSONObject newRow = row;
    			final sendMessageToServer newSend = send;
    			runOnUiThread(new Runnable() {
    				public void run() {
    					// row is null when building it threw or the type is unknown; the item is
    					// still removed below, so one bad item does not block the queue.
    					if (newRow != null) {
    						msgList.add(newRow);
    						new Thread(newSend).start();
    					}
	            msgAdapter.notifyDataSetInvalidated();
	            chatRoomList.setSelection(msgAdapter.getCount() - 1);
			        runOnUiThread(new setDateHeader(chatRoomList.getFirstVisiblePosition()));
    				}
    			});
    			// Removal happens after the UI post so onDestroy's wait lasts until every item is
    			// handed off.
    			msgq.remove(0);
    		}
    		else if (pref.getBoolean("msgHistUpdated", false)) {
    			new Thread(new ReadMsgList()).start();
    			SharedPreferences.Editor ed = pref.edit();
    			ed.remove("msgHistUpdated");
    			ed.commit();
    		}
    		else if (pref.getBoolean("msgFontSizeChanged", false)) {
    			SharedPreferences.Editor ed = pref.edit();
    			ed.remove("msgFontSizeChanged");
    			ed.commit();
    			runOnUiThread(new Runnable() {
        		public void run() {
                msgAdapter.notifyDataSetInvalidated();
        		}
        	});
    		}
    		// In a group chat, every third pass refreshes membership, roughly every 1.5 s given
    		// the 500 ms sleep.
    		if (GroupID != 0 && ++groupcheckcnt >= 3 && !bGoingToQuit) {
					new Thread(new retrieveGroupInfo()).start();
    			groupcheckcnt = 0;
    		}
    		// The sleep is skipped once the screen is closing, so remaining items drain without
    		// delay.
    		if (bQueueOn) {
      		try {Thread.sleep(500);} catch (Exception x) {}
    		}
    	}
  	}
  }

  /**
   * Resolves a content Uri to a file path through the media DATA column; loadInBackground runs the
   * query on the calling thread.
   */
  private String getRealPathFromURI(Uri contentUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    CursorLoader loader = new CursorLoader(thisActivity, contentUri, proj, null, null, null);
    Cursor cursor = loader.loadInBackground();
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    String result = cursor.getString(column_index);
    cursor.close();
    return result;
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open emoji grid, and only a second back leaves the screen.
    if (findViewById(R.id.emoji_grid).getVisibility() == View.VISIBLE) {
      findViewById(R.id.emoji_cover).setVisibility(View.GONE);
      findViewById(R.id.emoji_grid).setVisibility(View.GONE);
    }
    else super.onBackPressed();
  }

  /**
   * Converts the styled input to HTML and then emoji icons to emoji text before queueing; an empty
   * box queues nothing.
   */
  private void tryToSend() {
    if (inputmessage.getText().length() > 0) {
	    messagequeue q = new messagequeue();
	    q.msgtype = 0;
	    q.msgtext = CommonUtil.fromEmojiIconToEmojiText(Html.toHtml(inputmessage.getText()));
	    msgq.add(q);
	    inputmessage.setText("");
    }
  }

  /**
   * Shared images are each posted to the UI thread as a sendSharePhoto; otherwise non-empty shared
   * text is queued as a text message.
   */
  private class processSendShareMessage implements Runnable {
  	public void run() {
  		if (bShareImage) {
  			for (int i = 0; i < sharePhotos.size(); i++) {
  				runOnUiThread(new sendSharePhoto(sharePhotos.get(i)));
  			}
  		}
  		else {
  			if (shareText.length() > 0) {
  		    messagequeue q = new messagequeue();
  		    q.msgtype = 0;
  		    q.msgtext = CommonUtil.fromEmojiIconToEmojiText(shareText);
  		    msgq.add(q);
  			}
  		}
  	}
  }
    
  /**
   * Loads a shared image with 1280 and 800 as the size arguments, builds a 180 px wide thumbnail
   * and queues both as a photo message; any failure drops that image.
   */
  private class sendSharePhoto implements Runnable {
  	private Uri photoUri = null;
  	public sendSharePhoto(Uri u) {
  		photoUri = u;
  	}
  	public void run() {
  	  try {
        String tempPath = getRealPathFromURI(photoUri);
        Log.v("HERE", "share photo " + tempPath);
        Bitmap bm = CommonUtil.loadBitmapFile(tempPath, 1280, 800);
        int h = (int) (1.0f*bm.getHeight() / (bm.getWidth() / 180.0f));
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, 180, h, true);
  	    messagequeue q = new messagequeue();
  	    q.msgtype = 1;
  	    q.thumb = scaledBitmap;
  	    q.photo = bm;
  	    msgq.add(q);
    	}
    	catch (Exception x) {}
  	}
  }

  /**
   * The constructor used decides which upload follows a successful send: none for text, photo,
   * video file or voice bytes.
   */
  private class sendMessageToServer implements Runnable {
  	private String msgbody = "";
  	private JSONObject histrow = null;
  	private Bitmap sendPhoto = null;
  	private byte[] vData = null;
  	private boolean bRequireSendPhoto = false;
  	private boolean bRequireSendFile = false;
  	private boolean bRequireSendVoice = false;
  	private long voice_dura;
  	private String videoFileName = "";
  	public sendMessageToServer(String content, JSONObject row) {
  		msgbody = content;
  		histrow = row;
  	}
  	public sendMessageToServer(String content, JSONObject row, Bitmap send) {
  		msgbody = content;
  		histrow = row;
  		sendPhoto = send;
  		bRequireSendPhoto = true;
  	}
  	public sendMessageToServer(String content, JSONObject row, String filename) {
  		msgbody = content;
  		histrow = row;
  		videoFileName = filename;
  		bRequireSendFile = true;
  	}
  	public sendMessageToServer(String content, JSONObject row, byte[] audiodata) {
  		msgbody = content;
  		histrow = row;
  		vData = audiodata;
  		bRequireSendVoice = true;
  	}
  	
    /**
     * Posts to the direct or the group endpoint. On success the server's last_id and time are
     * written into the same row object shown in msgList, and the row is stored in history. A
     * non-success status removes the row from msgList, while an empty result leaves it shown with
     * msg_id 0.
     */
    public void run() {
    	try {
	      String url = "https://app.example//msg/message/send/";
	      if (GroupID != 0) url = "https://app.example//msg/message/group/";
	      List<String> p = new ArrayList<String>();
	      p.add("id=" + pref.getString("UserID", ""));
	      p.add("session=" + pref.getString("loginSession", ""));
	      if (GroupID == 0) p.add("to=" + ID);
	      else p.add("group=" + GroupID);
	      p.add("msg=" + msgbody);
	      String result = doPost(url, p);
      	Log.v("HERE", "send="+result);
      	if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
	    		if (o.getString("status").equalsIgnoreCase("success")) {
      			long msgid = o.getLong("last_id");
      			JSONObject o1 = histrow; // the shown row, updated in place
      			o1.put("msg_id", msgid);
      			o1.put("msg_time", o.getString("time"));
      			msgDB.insertMessageHistory(o1);
		    		if (bRequireSendPhoto) {
		    			// Media is saved under the new id before upload, so a tap on the row finds
		    			// it locally without downloading.
		    			File f = CommonUtil.newPhotoFile(msgid);
							FileOutputStream fh = new FileOutputStream(f);
	            sendPhoto.compress(Bitmap.CompressFormat.JPEG, 90, fh);
							fh.flush();
					    fh.close();
					    new Thread(new sendMessagePhoto(msgid, sendPhoto)).start();
		    		}
		    		if (bRequireSendVoice) {
		    			File f = CommonUtil.newAudioFile(msgid);
							FileOutputStream fh = new FileOutputStream(f);
							fh.write(vData);
					    fh.close();
					    new Thread(new sendAudioFile(msgid, vData)).start();
		    		}
		    		if (bRequireSendFile) {
		    			File f = CommonUtil.newVideoFile(msgid);
		    			File of = new File(videoFileName);
		    			// Renaming moves the captured file to its id-based name, where the item
		    			// click looks for it; the upload reads from the new path.
		    			of.renameTo(f);
					    new Thread(new sendVideoFile(msgid, f.getAbsolutePath())).start();
		    		}
	    		}
	    		else runOnUiThread(new Runnable() {
	    			public void run() {
	    				msgList.remove(histrow);
	    			}
	    		});
    			runOnUiThread(new Runnable() {
	    			public void run() {
		            msgAdapter.notifyDataSetInvalidated();
		            chatRoomList.setSelection(msgAdapter.getCount() - 1);
				        runOnUiThread(new setDateHeader(chatRoomList.getFirstVisiblePosition()));
	    			}
    			});
	    	}
    	}
    	catch (Exception e) {Log.v("HERE", "send error="+e.toString());}
    }
  }

	/**
	 * Starts at most one monitor thread, since bKeepMonitor is already true while one runs. The
	 * scroll to the last row is delayed 500 ms so it happens after the keyboard has opened.
	 */
	private void startEdit() {
		if (!bKeepMonitor) {
			bKeepMonitor = true;
			new Thread(new InputMessageMonitor()).start();
		}
		new Handler().postDelayed(new Runnable() {
				public void run() {
					if (msgAdapter.getCount() > 0) chatRoomList.smoothScrollToPosition(msgAdapter.getCount() - 1);
				}
			}, 500);
	}

	/**
	 * Creates an empty file in the public Downloads directory, named from "JIT_", the current time
	 * and a random long, with createTempFile adding its own digits and the ".mv" suffix. The path
	 * is kept in mCurrentVideoPath for the capture result.
	 */
	private File createVideoFile() throws IOException {
	    Random rnd = new Random();
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String videoFileName = "JIT_" + timeStamp + "_" + rnd.nextLong();
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	    if (!storageDir.exists()) {
	    	storageDir.mkdir();
	    }
	    File video = File.createTempFile(videoFileName, ".mv", storageDir);

	    mCurrentVideoPath = video.getAbsolutePath();
	    return video;
	  }

}
