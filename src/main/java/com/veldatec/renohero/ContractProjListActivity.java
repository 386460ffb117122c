/*
 * Shows the signed-in user's projects in two tabs, current and ended, and lets them review and
 * accept or reject the people who applied for each task. loadProjectList posts the saved user id
 * and session, sorts projects by date, fetches tasks for the current ones and attaches them as
 * "tasks" and "unread", then swaps the lists into the adapters on the UI thread. Tapping a project
 * sets currentTask and fills the details popup. Tapping a task row sets clickTaskPos, and
 * loadApplications fills appliList, which setupApplicationPopup shows one entry at a time through
 * currentAppli. Worker threads read those shared fields when they run, and refreshTimer polls
 * preference flags while bActivityInFg is true.
 */
package com.veldatec.renohero;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContractProjListActivity extends BaseActivity {
	/**
	 * The app's private preferences: they hold UserID and loginSession for every request, plus the
	 * new_apply and new_messages flags that refreshTimer polls.
	 */
	private SharedPreferences pref;
	/**
	 * Backing list of adp. It is cleared and refilled on the UI thread rather than replaced,
	 * because the adapter keeps this same list object.
	 */
	private List<JSONObject> projectList = new ArrayList<JSONObject>();
	/**
	 * Backing list of adp1 for the ended tab, kept the same way as projectList.
	 */
	private List<JSONObject> endList = new ArrayList<JSONObject>();
	private ProjectListAdapter adp = null;
	private ProjectListAdapter adp1 = null;
	private ListView prjListView = null;
	private ListView endListView = null;
	/**
	 * Applications for task clickTaskPos of currentTask, refilled by loadApplications. An entry
	 * gains "finished" = true once it has been accepted or rejected.
	 */
	private List<JSONObject> appliList = new ArrayList<JSONObject>();
	/**
	 * Index into appliList of the application on screen. It is reset to 0 after each load, and the
	 * previous and next buttons keep it inside the list.
	 */
	private int currentAppli = 0;
	private int currTaskPosition = 0;
	/**
	 * The project object picked from the current list. removeWorker changes the "accepted" value
	 * inside its "tasks" array in place.
	 */
	private JSONObject currentTask = null;
	/**
	 * Index of the tapped task row, parsed back from the row's string tag in clickTask. It stays 0
	 * until a row is tapped.
	 */
	private int clickTaskPos = 0;
	/**
	 * Set when an accept raises a task's accepted count, so that closing the applications popup
	 * rebuilds the details rows with the new count.
	 */
	private boolean bNeedReload = false;
	/**
	 * Set when the new-project screen is opened, so that onResume reloads the list on return.
	 */
	private boolean bNeedReloadAppointments = false;
	/**
	 * Loop condition of refreshTimer: set true in onResume and false in onPause.
	 */
	private boolean bActivityInFg = false;
	/**
	 * Used during the task load to sum unread message counts over each task's picker ids.
	 */
	private MessageDB msgDB = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proj_list);

		baseSetup();

		findViewById(R.id.topMenuButton).setVisibility(View.GONE);

		pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		msgDB = new MessageDB(thisActivity);
		
		
		// onCreate already runs on the UI thread, so runOnUiThread executes this block at once
		// rather than queuing it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Setup two tabs
				findViewById(R.id.left_tab_ul).setVisibility(View.VISIBLE);

				// Empty message
				TextView tv = (TextView) findViewById(R.id.empty_message);
				// The empty message starts visible, and loadProjectList later shows or hides it
				// according to the loaded list.
				tv.setText("未有工程需要師傅");
				tv.setVisibility(View.VISIBLE);
				
				
				//Project list
				endListView = (ListView) findViewById(R.id.endproj_list);
				// Each ListView gets its own adapter over its own list, so refreshing one tab
				// never touches the other.
				adp1 = new ProjectListAdapter(thisActivity,	R.layout.row_project_list, endList);
				endListView.setAdapter(adp1);
				prjListView = (ListView) findViewById(R.id.proj_list);
				adp = new ProjectListAdapter(thisActivity,
						R.layout.row_project_list, projectList);
				prjListView.setAdapter(adp);

				findViewById(R.id.add_project).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent it = new Intent(thisActivity,
										NewProjectActivity.class);
								startActivityWithBusyView(it);
								// The flag is set after the screen is launched, so the reload
								// happens when this activity resumes.
								bNeedReloadAppointments = true;
							}
						});

				findViewById(R.id.left_tab).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tab switches are ignored while the details popup is open, and
								// they act only when the tapped tab is not already selected.
								if (findViewById(R.id.popup_project_details)
										.getVisibility() == View.GONE) {
									if (findViewById(R.id.left_tab_ul)
											.getVisibility() == View.GONE) {
										findViewById(R.id.left_tab_ul)
												.setVisibility(View.VISIBLE);
										findViewById(R.id.right_tab_ul)
												.setVisibility(View.GONE);
										prjListView.setVisibility(View.VISIBLE);
										endListView.setVisibility(View.GONE);
										if (projectList.size() > 0) {
											// The adapter is invalidated here because a load may
											// have changed this list while the other tab was
											// showing.
											adp.notifyDataSetInvalidated();
											findViewById(R.id.empty_message)
													.setVisibility(View.GONE);
										} else {
											findViewById(R.id.empty_message)
													.setVisibility(
															View.VISIBLE);
										}
									}
								}
							}
						});
				findViewById(R.id.right_tab).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (findViewById(R.id.popup_project_details)
										.getVisibility() == View.GONE) {
									if (findViewById(R.id.right_tab_ul)
											.getVisibility() == View.GONE) {
										findViewById(R.id.left_tab_ul)
												.setVisibility(View.GONE);
										findViewById(R.id.right_tab_ul)
												.setVisibility(View.VISIBLE);
										prjListView.setVisibility(View.GONE);
										endListView.setVisibility(View.VISIBLE);
										if (endList.size() > 0) {
											adp1.notifyDataSetInvalidated();
											findViewById(R.id.empty_message)
													.setVisibility(View.GONE);
										} else {
											findViewById(R.id.empty_message)
													.setVisibility(
															View.VISIBLE);
										}
									}
								}
							}
						});

				// Only the current list gets an item listener, so rows in the ended tab open
				// nothing.
				prjListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> a, View v,
									int position, long id) {
								// position indexes projectList directly, which matches because adp
								// is built over that list.
								JSONObject item = projectList.get(position);
								currTaskPosition = position;
								currentTask = item;
								setupPopupDetails(item);
								findViewById(R.id.popup_project_details)
										.setVisibility(View.VISIBLE);
							}
						});

				// Setup popup-details
				findViewById(R.id.popup_project_details)
						.findViewById(R.id.close_button)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								findViewById(R.id.popup_project_details)
										.setVisibility(View.GONE);
							}
						});

				findViewById(R.id.popup_project_details)
						.findViewById(R.id.show_all_button)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								try {
									// Uses the last task row tapped, or task 0 if none was tapped,
									// and opens the accepted list only when that task's accepted
									// count parses above 0.
									JSONObject t = currentTask.getJSONArray(
											"tasks").getJSONObject(
											clickTaskPos);
									if (Integer.parseInt(t
											.getString("accepted")) > 0) {
										Intent it = new Intent(thisActivity,
												ProjectAppliedListActivity.class);
										it.putExtra("project_id",
												currentTask
														.getString("project_id"));
										it.putExtra("project_name",
												currentTask
														.getString("project_name"));
										startActivityWithBusyView(it);
									}
								} catch (Exception e) {
									// A project without "tasks" or with a non-numeric count lands
									// here and the tap does nothing.
									e.printStackTrace();
								}
							}
						});

				// Certification popup
				findViewById(R.id.popup_user_cert)
						.findViewById(R.id.close_button)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								findViewById(R.id.popup_user_cert).setVisibility(View.GONE);
							}
						});

				// Common cert
				findViewById(R.id.popup_user_common_cert)
						.findViewById(R.id.close_button)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								findViewById(R.id.popup_user_common_cert).setVisibility(View.GONE);
							}
						});
				
				// Button listeners
				int[] ids = { R.id.close_button, R.id.accept_button,
						R.id.reject_button, R.id.cert_desc, R.id.user_avator,
						R.id.previous_btn, R.id.next_btn };
				// A single listener serves all seven controls of the applications popup and
				// dispatches on the view id.
				assignOnClick(findViewById(R.id.popup_applied_list), ids,
						appliListClickButton);
				// The busy cover is shown before loading, and loadProjectList hides it on both its
				// success and failure paths.
				showBusyCover();
				new Thread(new loadProjectList()).start();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		if (bNeedReloadAppointments) {
			showBusyCover();

			// new_apply is cleared together with this reload, so refreshTimer does not start a
			// second load for the same flag.
			SharedPreferences.Editor ed = pref.edit();
			ed.remove("new_apply");
			ed.commit();

			new Thread(new loadProjectList()).start();
			bNeedReloadAppointments = false;
		}
		
		bActivityInFg = true;
		// A new polling thread starts on each resume. The one from before exits within about 500
		// ms after onPause clears bActivityInFg.
		new Thread(new refreshTimer()).start();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		bActivityInFg = false;
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost popup first, in the order common cert, cert, applications,
		// details, and leaves the screen only when none is visible.
		if (findViewById(R.id.popup_user_common_cert).getVisibility() == View.VISIBLE) {
			findViewById(R.id.popup_user_common_cert).setVisibility(View.GONE);
		}
		else if (findViewById(R.id.popup_user_cert).getVisibility() == View.VISIBLE) {
			findViewById(R.id.popup_user_cert).setVisibility(View.GONE);
		}
		else if (findViewById(R.id.popup_applied_list).getVisibility() == View.VISIBLE) {
			findViewById(R.id.popup_applied_list).setVisibility(View.GONE);
		}
		else if (findViewById(R.id.popup_project_details).getVisibility() == View.VISIBLE) {
			findViewById(R.id.popup_project_details).setVisibility(View.GONE);
		}
		else {
			super.onBackPressed();
		}
	}
	
	
	// A value counts as empty when missing, blank or a zero date
	private boolean isEmpty(JSONObject o, String key) {
		try {
			if (o.has(key) && o.getString(key).length() > 0 && !o.getString(key).startsWith("0000-00-00")) {
				return false;
			}
		} catch (Exception e) { }
		return true;
	}

	/**
	 * Runs on the UI thread after a successful accept (true) or reject (false). It hides both
	 * buttons and marks the application finished so paging back to it keeps them hidden. On accept
	 * it raises the task's accepted count in currentTask, for example from 2 to 3, which the
	 * details rebuild and the show-all check then read.
	 */
	private void removeWorker(boolean bAddWorker) {
		ViewGroup root = (ViewGroup) findViewById(R.id.popup_applied_list);
		root.findViewById(R.id.accept_button).setVisibility(View.GONE);
		root.findViewById(R.id.reject_button).setVisibility(View.GONE);

		try {
			JSONObject appli = appliList.get(currentAppli);
			JSONObject t = currentTask.getJSONArray("tasks").getJSONObject(
					clickTaskPos);
			int cnt = t.getInt("accepted");
			if (bAddWorker) {
				cnt++;
				t.put("accepted", cnt);
				bNeedReload = true;
				((TextView) root.findViewById(R.id.accepted_count)).setText(Integer
						.toString(cnt));
			}

			appli.put("finished", true);
		} catch (Exception e) {
		}
	}

	/**
	 * Clears every field before applications load, so the previous task's applicant is not shown
	 * while the request runs.
	 */
	private void emptyPopupApplied() {
		ViewGroup root = (ViewGroup) findViewById(R.id.popup_applied_list);
		((TextView) root.findViewById(R.id.task_name)).setText("");
		((TextView) root.findViewById(R.id.page_ind)).setText("");
		((TextView) root.findViewById(R.id.task_remarks)).setText("");
		((TextView) root.findViewById(R.id.user_name)).setText("");
		((TextView) root.findViewById(R.id.cert_desc)).setText("");
		((TextView) root.findViewById(R.id.head_count)).setText("");
		((TextView) root.findViewById(R.id.applied_count)).setText("");
		((TextView) root.findViewById(R.id.accepted_count)).setText("");
		((TextView) root.findViewById(R.id.task_salary)).setText("");
		((ImageView) root.findViewById(R.id.user_avator))
				.setImageResource(R.drawable.project_got_hero);
	}

	/**
	 * Renders appliList[currentAppli]. With three applications, index 0 hides previous and shows
	 * next, and index 2 shows previous and hides next. With an empty list, get(0) throws and is
	 * caught, so the popup stays as emptyPopupApplied left it.
	 */
	private void setupApplicationPopup() {
		ViewGroup root = (ViewGroup) findViewById(R.id.popup_applied_list);
		try {
			if (appliList.size() > 0) {
				((ImageView) root.findViewById(R.id.previous_btn))
						.setVisibility((currentAppli == 0) ? View.GONE
								: View.VISIBLE);
				((ImageView) root.findViewById(R.id.next_btn))
						.setVisibility((currentAppli + 1 >= appliList.size()) ? View.GONE
								: View.VISIBLE);
			} else {
				((ImageView) root.findViewById(R.id.previous_btn))
						.setVisibility(View.GONE);
				((ImageView) root.findViewById(R.id.next_btn))
						.setVisibility(View.GONE);
			}
			JSONObject o = appliList.get(currentAppli);
			JSONObject t = currentTask.getJSONArray("tasks").getJSONObject(
					clickTaskPos);

			// isParawan decides whether the task title is prefixed with main_cat.
			if (isParawan(t.getString("job_req_code"))) {
				((TextView) root.findViewById(R.id.task_name)).setText(Integer
						.toString(clickTaskPos + 1)
						+ ". "
						+ t.getString("main_cat")
						+ " "
						+ t.getString("cat_name"));
			} else {
				((TextView) root.findViewById(R.id.task_name)).setText(Integer
						.toString(clickTaskPos + 1)
						+ ". " + t.getString("cat_name"));
			}
			((TextView) root.findViewById(R.id.page_ind)).setText(Integer
					.toString(currentAppli + 1)
					+ "/"
					+ Integer.toString(appliList.size()));
			((TextView) root.findViewById(R.id.task_remarks))
					.setText(t.getString("job_remarks"));
			((TextView) root.findViewById(R.id.user_name)).setText(o
					.getString("picker_name"));
			((TextView) root.findViewById(R.id.cert_desc))
					.setText("已有認證" + t.getString("job_req_code") + "註冊證");
			((TextView) root.findViewById(R.id.head_count)).setText(t
					.getString("head_count"));
			((TextView) root.findViewById(R.id.applied_count)).setText(t
					.getString("applied"));
			((TextView) root.findViewById(R.id.accepted_count)).setText(t
					.getString("accepted"));
			((TextView) root.findViewById(R.id.task_salary)).setText(t
					.getString("price"));

			// The avatar is decoded from the cache when the file is there. Otherwise waitImage is
			// started on the view, and the default picture is shown unless a decode succeeded.
			boolean bSetted = false;
			if (o.has("picker_avator")) {
				String uri = o.getString("picker_avator");
				if (cacheTools.fileExist(thisActivity,
						cacheTools.getCachedFileName(uri))) {
					try {
						((ImageView) root.findViewById(R.id.user_avator))
								.setImageBitmap(BitmapFactory
										.decodeStream(cacheTools.getFileInputStream(
												thisActivity,
												cacheTools.getCachedFileName(uri))));
						bSetted = true;
					} catch (Exception e) {
					}
				} else {
					new Thread(new waitImage(root.findViewById(R.id.user_avator), uri)).start();
				}
			}
			if (!bSetted) {
				((ImageView) root.findViewById(R.id.user_avator))
						.setImageResource(R.drawable.project_got_hero);
			}

			// An application without "finished" has not been handled yet, so both buttons are
			// shown.
			if (o.has("finished")) {
				if (!o.getBoolean("finished")) {
					root.findViewById(R.id.accept_button).setVisibility(
							View.VISIBLE);
					root.findViewById(R.id.reject_button).setVisibility(
							View.VISIBLE);
				} else {
					root.findViewById(R.id.accept_button).setVisibility(
							View.GONE);
					root.findViewById(R.id.reject_button).setVisibility(
							View.GONE);
				}
			} else {
				root.findViewById(R.id.accept_button).setVisibility(
						View.VISIBLE);
				root.findViewById(R.id.reject_button).setVisibility(
						View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the details popup for one project and rebuilds one row per task. Each row's tag is its
	 * index as a string, which clickTask parses back, and only rows with applied > 0 get the click
	 * listener. A missing key stops the build quietly and keeps the rows added so far.
	 */
	private void setupPopupDetails(JSONObject item) {
		ViewGroup root = (ViewGroup) findViewById(R.id.popup_project_details);

		try {
			((TextView) root.findViewById(R.id.project_name)).setText(item.getString("project_name"));
			// The end date is appended only when present and not a zero date.
			String s = CommonUtil.convertSQLDateToChineseDate(item.getString("start_date"));
			// The end date is added only when present and not a zero date, so an open-ended
			// project shows just its start date.
			if (item.has("end_date")
					&& !item.getString("end_date").startsWith("0000-00-00")) {
				s += " 至 " + CommonUtil.convertSQLDateToChineseDate(item.getString("end_date"));
			}
			((TextView) root.findViewById(R.id.project_period)).setText(s);
			((TextView) root.findViewById(R.id.project_address)).setText(item.getString("project_address"));

			LinearLayout taskview = (LinearLayout) root.findViewById(R.id.task_list);
			// Rows are cleared first, because this runs again for each project tap and after
			// accepts.
			taskview.removeAllViews();
			JSONArray tasks = item.getJSONArray("tasks");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			for (int i = 0; i < tasks.length(); i++) {
				JSONObject t = tasks.getJSONObject(i);
				LinearLayout rows = (LinearLayout) getLayoutInflater().inflate(
						R.layout.row_project_tasks, null);

				// The tag is a String, and clickTask casts it back to String before parsing.
				rows.setTag(Integer.toString(i));
				if (t.getInt("applied") > 0) {
					rows.setOnClickListener(clickTask);
				}

				if (isParawan(t.getString("job_req_code"))) {
					s = Integer.toString(i + 1) + ". "
							+ t.getString("main_cat") + " "
							+ t.getString("cat_name");
				} else {
					s = Integer.toString(i + 1) + ". "
							+ t.getString("cat_name");
				}

				((TextView) rows.findViewById(R.id.task_name)).setText(s);
				((TextView) rows.findViewById(R.id.task_remarks)).setText(t
						.getString("job_remarks"));
				((TextView) rows.findViewById(R.id.head_count)).setText(t
						.getString("head_count"));
				((TextView) rows.findViewById(R.id.applied_count)).setText(t
						.getString("applied"));
				((TextView) rows.findViewById(R.id.accepted_count)).setText(t
						.getString("accepted"));
				((TextView) rows.findViewById(R.id.task_salary)).setText(t
						.getString("price"));

				taskview.addView(rows, lp);
			}
		} catch (Exception e) {
		}
	}

	private View.OnClickListener appliListClickButton = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.close_button:
				findViewById(R.id.popup_applied_list).setVisibility(View.GONE);
				// After an accept, the rows are rebuilt so the popup shows the new accepted count.
				if (bNeedReload) {
					setupPopupDetails(currentTask);
				}
				break;

			case R.id.accept_button:
				// Accept and reject run on worker threads that read currentTask, clickTaskPos and
				// currentAppli when they start, so these must not change until the request
				// finishes.
				showBusyCover();
				new Thread(new acceptWorker()).start();
				break;

			case R.id.reject_button:
				showBusyCover();
				new Thread(new rejectWorker()).start();
				break;

			case R.id.cert_desc:
				try {
					JSONObject o = appliList.get(currentAppli);
					ViewGroup root = (ViewGroup) findViewById(R.id.popup_user_cert);

					((TextView) root.findViewById(R.id.cert_no)).setText(o.getString("picker_cert_no"));
					((TextView) root.findViewById(R.id.cert_expiry)).setText(CommonUtil.convertSQLDateToChineseDate(o.getString("picker_cert_expiry")));
					((ImageView) root.findViewById(R.id.cert_copy)).setImageBitmap(null);
					if (o.has("picker_cert_copy")) {
						String uri = o.getString("picker_cert_copy");
						if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(uri))) {
							try {
								((ImageView) root.findViewById(R.id.cert_copy)).setImageBitmap(
										BitmapFactory.decodeStream(cacheTools.getFileInputStream(thisActivity, cacheTools.getCachedFileName(uri))));
							} catch (Exception e) {
							}
						}
					}
					root.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
				break;

			case R.id.user_avator:
				try {
					JSONObject o = appliList.get(currentAppli);
					ViewGroup root = (ViewGroup) findViewById(R.id.popup_user_common_cert);
					
					
					// Each of the three card panels is hidden only when its number, expiry and
					// copy are all empty by isEmpty. An uncached copy is fetched through
					// waitImage.
					if (isEmpty(o, "picker_wcard_cert_no") &&
					isEmpty(o, "picker_wcard_cert_expiry") &&
					isEmpty(o, "picker_wcard_cert_copy")) {
						root.findViewById(R.id.wcard_panel).setVisibility(View.GONE);
					} else {
						root.findViewById(R.id.wcard_panel).setVisibility(View.VISIBLE);
						
						((TextView) root.findViewById(R.id.wcard_cert_no)).setText(o.getString("picker_wcard_cert_no"));
						((TextView) root.findViewById(R.id.wcard_cert_expiry)).setText(CommonUtil.convertSQLDateToChineseDate(o.getString("picker_wcard_cert_expiry")));
						((ImageView) root.findViewById(R.id.wcard_cert_copy)).setImageBitmap(null);
						if (!isEmpty(o, "picker_wcard_cert_copy")) {
							String uri = o.getString("picker_wcard_cert_copy");
							if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(uri))) {
								try {
									((ImageView) root.findViewById(R.id.wcard_cert_copy)).setImageBitmap(
											BitmapFactory.decodeStream(cacheTools.getFileInputStream(thisActivity, cacheTools.getCachedFileName(uri))));
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								new Thread(new waitImage(root.findViewById(R.id.wcard_cert_copy), uri)).start();
							}
						}
					}

					if (isEmpty(o, "picker_gcard_cert_no") &&
					isEmpty(o, "picker_gcard_cert_expiry") &&
					isEmpty(o, "picker_gcard_cert_copy")) {
						root.findViewById(R.id.gcard_panel).setVisibility(View.GONE);
					} else {
						root.findViewById(R.id.gcard_panel).setVisibility(View.VISIBLE);
						
						((TextView) root.findViewById(R.id.gcard_cert_no)).setText(o.getString("picker_gcard_cert_no"));
						((TextView) root.findViewById(R.id.gcard_cert_expiry)).setText(CommonUtil.convertSQLDateToChineseDate(o.getString("picker_gcard_cert_expiry")));
						((ImageView) root.findViewById(R.id.gcard_cert_copy)).setImageBitmap(null);
						if (!isEmpty(o, "picker_gcard_cert_copy")) {
							String uri = o.getString("picker_gcard_cert_copy");
							if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(uri))) {
								try {
									((ImageView) root.findViewById(R.id.gcard_cert_copy)).setImageBitmap(
											BitmapFactory.decodeStream(cacheTools.getFileInputStream(thisActivity, cacheTools.getCachedFileName(uri))));
								} catch (Exception e) {
								}
							} else {
								new Thread(new waitImage(root.findViewById(R.id.gcard_cert_copy), uri)).start();
							}
						}
					}

					if (isEmpty(o, "picker_scard_cert_no") &&
					isEmpty(o, "picker_scard_cert_expiry") &&
					isEmpty(o, "picker_scard_cert_copy")) {
						root.findViewById(R.id.scard_panel).setVisibility(View.GONE);
					} else {
						root.findViewById(R.id.scard_panel).setVisibility(View.VISIBLE);
						
						((TextView) root.findViewById(R.id.scard_cert_no)).setText(o.getString("picker_scard_cert_no"));
						((TextView) root.findViewById(R.id.scard_cert_expiry)).setText(CommonUtil.convertSQLDateToChineseDate(o.getString("picker_scard_cert_expiry")));
						((ImageView) root.findViewById(R.id.scard_cert_copy)).setImageBitmap(null);
						if (!isEmpty(o, "picker_scard_cert_copy")) {
							String uri = o.getString("picker_scard_cert_copy");
							if (cacheTools.fileExist(thisActivity, cacheTools.getCachedFileName(uri))) {
								try {
									((ImageView) root.findViewById(R.id.scard_cert_copy)).setImageBitmap(
											BitmapFactory.decodeStream(cacheTools.getFileInputStream(thisActivity, cacheTools.getCachedFileName(uri))));
								} catch (Exception e) {
								}
							} else {
								new Thread(new waitImage(root.findViewById(R.id.scard_cert_copy), uri)).start();
							}
						}
					}
					
					// The popup is shown only after all three panels are filled. An exception
					// before this line leaves it hidden.
					root.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case R.id.previous_btn:
				// The bounds checks repeat the button-visibility rule, so a stray tap cannot move
				// the index out of range.
				if (currentAppli > 0) {
					currentAppli--;
					setupApplicationPopup();
				}
				break;

			case R.id.next_btn:
				if (currentAppli + 1 < appliList.size()) {
					currentAppli++;
					setupApplicationPopup();
				}
				break;
			}
		}
	};

	/**
	 * Opens the applications popup only when applied exceeds accepted: with 3 applied and 3
	 * accepted nothing happens. The popup is cleared and shown before the request so the busy
	 * cover sits over it.
	 */
	private View.OnClickListener clickTask = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				clickTaskPos = Integer.parseInt((String) view.getTag());
				JSONObject t = currentTask.getJSONArray("tasks").getJSONObject(clickTaskPos);
				if (t.getInt("applied") > t.getInt("accepted")) {
					emptyPopupApplied();
					findViewById(R.id.popup_applied_list).setVisibility(View.VISIBLE);
					showBusyCover();
					new Thread(new loadApplications(t.getString("job_id"))).start();
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Loads the applications for one job id on a background thread. It fills appliList and asks
	 * doCacheImage for each avatar and certificate image that isEmpty does not reject, so the
	 * popup can later find them in the cache.
	 */
	private class loadApplications implements Runnable {
		private String task_id = "";

		public loadApplications(String id) {
			task_id = id;
		}

		@Override
		public void run() {
			try {
				List<String> p = new ArrayList<String>();
				p.add("id=" + pref.getString("UserID", ""));
				p.add("session=" + pref.getString("loginSession", ""));
				p.add("job_id=" + task_id);
				String result = doPost("https://service.example/api/get_applications/", p);
				Log.v("HERE", "load appt=" + result);
				if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equals("success")) {
						JSONArray ary = o.getJSONArray("appli");
						// appliList is cleared on this background thread, before the UI thread is
						// told to redraw.
						appliList.clear();
						for (int i = 0; i < ary.length(); i++) {
							JSONObject o1 = ary.getJSONObject(i);
							appliList.add(o1);

							if (!isEmpty(o1, "picker_avator")) {
								doCacheImage(o1.getString("picker_avator"));
							}
							
							if (!isEmpty(o1, "picker_wcard_cert_copy")) {
								doCacheImage(o1.getString("picker_wcard_cert_copy"));
							}

							if (!isEmpty(o1, "picker_gcard_cert_copy")) {
								doCacheImage(o1.getString("picker_gcard_cert_copy"));
							}
							
							if (!isEmpty(o1, "picker_scard_cert_copy")) {
								doCacheImage(o1.getString("picker_scard_cert_copy"));
							}

							if (!isEmpty(o1, "picker_cert_copy")) {
								doCacheImage(o1.getString("picker_cert_copy"));
							}
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// currentAppli is reset here, on the UI thread, just before the
								// first application is rendered.
								currentAppli = 0;
								hideBusyCover();
								setupApplicationPopup();
							}
						});
						// The return skips the failure message below, which is reached on an empty
						// response, a non-success status or any exception.
						return;
					}
				}
			} catch (Exception e) {
			}

			hideBusyCover();
			showSystemMessage("不能完成，請檢查網絡連線。");
		}
	}

	/**
	 * Loads all projects, sorts them into current and ended, then makes a second request for the
	 * current projects' tasks. An empty response, a failed status or any exception goes to the
	 * shared failure message at the end.
	 */
	private class loadProjectList implements Runnable {
		@Override
		public void run() {
			try {
				List<String> p = new ArrayList<String>();
				p.add("id=" + pref.getString("UserID", ""));
				p.add("session=" + pref.getString("loginSession", ""));
				String result = doPost("https://service.example/api/projectlist/", p);
				Log.v("HERE", "project_list=" + result);
				if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
					final List<JSONObject> projects = new ArrayList<JSONObject>();
					final List<JSONObject> ended = new ArrayList<JSONObject>();
					if (o.getString("status").equals("success")) {
						if (o.has("projects")) {
							JSONArray ary = o.getJSONArray("projects");
							String proj_ids = "";
							
							// The format reads only the date part, and parse ignores any time that
							// follows it.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							Date currDate = new Date();

							for (int i = 0; i < ary.length(); i++) {
								JSONObject item = ary.getJSONObject(i);
								boolean bEnd = false;
								boolean bChecked = false;

									// A non-empty end date other than a zero date ("0000-00-00",
									// with or without a time) decides the tab on its own. bChecked
									// stops the start-date rule from also running.
									if ((item.getString("end_date").length() > 0)) {
										String endDate = item.getString("end_date");
										if (!endDate.startsWith("0000-00-00")) {
											// The end date parses to midnight at its start, so a
											// project whose end date is today already counts as
											// ended.
											if (sdf.parse(endDate).getTime() < currDate.getTime()) {
												bEnd = true;
											}
											// bChecked is set only for a real end date, so the
											// start-date rule runs only when there is none.
											bChecked = true;
										}
									}
									if (!bChecked){
										String startDate = item.getString("start_date");
										// The 1000l makes the product a long: 90 days is
										// 7,776,000,000 ms, which would overflow an int. A project
										// with no end date that started 91 days ago is ended, and
										// one from 89 days ago is current.
										if (sdf.parse(startDate).getTime() + (1000l*86400*90) < currDate.getTime()) {
											bEnd = true;
									}
								}

								if (bEnd) {
									ended.add(item);
								} else {
									// Not end above 90 days
									projects.add(item);
									if (proj_ids.length() > 0) {
										proj_ids += ",";
									}
									// Ids are joined with commas, for example "12" then "12,15".
									proj_ids += item.getString("project_id");
								}
							}

							if (projects.size() > 0) {
								// p is reused, so the task request carries the id, the session and
								// project_ids.
								p.add("project_ids=" + proj_ids);
								result = doPost("https://service.example/api/proj_task_list/", p);
								Log.v("HERE", "tasks=" + result);
								if (result.length() > 0) {
									JSONObject o1 = new JSONObject(result);
									if (o1.getString("status").equals("success")) {
										JSONArray ary1 = o1.getJSONArray("jobs");
										JSONArray taskList = new JSONArray();
										String prevProjectID = "";
										long unread=0;
										
										// Jobs are expected grouped by project
										for (int i = 0; i < ary1.length(); i++) {
											JSONObject item = ary1.getJSONObject(i);
											long itemUnread = 0;
											// pickers_id is a comma list. Each id is parsed as a
											// long, so a non-numeric entry throws and the whole
											// load ends in the failure path.
											if (item.has("pickers_id") && (item.getString("pickers_id").length() >0)) {
												String[] pickerIds = item.getString("pickers_id").split(",");
												for (int y =  0; y < pickerIds.length ; y++) {								
													itemUnread += msgDB.getUnreadCount(0 , Long.parseLong(pickerIds[y]));
												}
											}
											// Jobs are grouped by runs of the same project_id.
											// When the id changes, the finished run is attached to
											// its project, so jobs for A, A, B give A two tasks. A
											// project whose jobs appear in two separate runs ends
											// up with only the later run, because put replaces
											// "tasks".
											if (prevProjectID.length() == 0 || prevProjectID.equals(item.getString("project_id"))) {
												if (prevProjectID.length() == 0)
													prevProjectID = item.getString("project_id");
												taskList.put(item);
												unread += itemUnread;
												continue;
											}
											
											for (int j = 0; j < projects.size(); j++) {
												JSONObject p1 = projects.get(j);
												if (p1.getString("project_id").equals(prevProjectID)) {
													p1.put("tasks", taskList);
													p1.put("unread", unread);
													unread = 0;
													projects.set(j, p1);
													break;
												}
											}
											prevProjectID = item.getString("project_id");
											taskList = new JSONArray();
											taskList.put(item);
											unread += itemUnread;
										}
										
										// The last run is flushed here, since the loop attaches a
										// run only when the next project id starts.
										if (taskList.length() > 0) {
											for (int j = 0; j < projects.size(); j++) {
												JSONObject p1 = projects.get(j);
												if (p1.getString("project_id").equals(prevProjectID)) {
													p1.put("tasks", taskList);
													p1.put("unread", unread);
													projects.set(j, p1);
													break;
												}
											}
											
										}
									}
								}
							}
						}

						// The lists are built off the UI thread and swapped in here. Only the
						// visible tab's adapter is notified, and the other tab refreshes when it
						// is selected.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideBusyCover();
								projectList.clear();
								projectList.addAll(projects);
								endList.clear();
								endList.addAll(ended);
								if (findViewById(R.id.left_tab_ul).getVisibility() == View.VISIBLE) {
									adp.notifyDataSetChanged();
									if (projectList.size() > 0) {
										findViewById(R.id.empty_message)
												.setVisibility(View.GONE);
									} else {
										findViewById(R.id.empty_message)
												.setVisibility(View.VISIBLE);
									}

								} else {

									adp1.notifyDataSetChanged();
									if (endList.size() > 0) {
										findViewById(R.id.empty_message)
												.setVisibility(View.GONE);
									} else {
										findViewById(R.id.empty_message)
												.setVisibility(View.VISIBLE);
									}
								}
							}
						});
						return;
					}
				}
			} catch (Exception e) {
			}

			hideBusyCover();
			showSystemMessage("不能完成，請檢查網絡連線。");
		}
	}

	/**
	 * Posts the accept for the current application's picker on the current task. On success,
	 * removeWorker(true) updates the counts on the UI thread, and any failure shows a toast.
	 */
	private class acceptWorker implements Runnable {
		@Override
		public void run() {
			try {
				JSONObject t = currentTask.getJSONArray("tasks").getJSONObject(clickTaskPos);
				JSONObject appli = appliList.get(currentAppli);
				List<String> p = new ArrayList<String>();
				p.add("id=" + pref.getString("UserID", ""));
				p.add("session=" + pref.getString("loginSession", ""));
				p.add("job_id=" + t.getString("job_id"));
				p.add("picker_id=" + appli.getString("picker_id"));
				String result = doPost("https://service.example/api/creatoraccept/", p);
				Log.v("HERE", "accept " + result);
				if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equals("success")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideBusyCover();
								removeWorker(true);
							}
						});
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyCover();
					Toast.makeText(thisActivity, "不能完成，請檢查網絡連線。", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Same request flow as acceptWorker against the reject endpoint. On success,
	 * removeWorker(false) only hides the buttons and marks the application finished.
	 */
	private class rejectWorker implements Runnable {
		@Override
		public void run() {
			try {
				JSONObject t = currentTask.getJSONArray("tasks").getJSONObject(clickTaskPos);
				JSONObject appli = appliList.get(currentAppli);
				List<String> p = new ArrayList<String>();
				p.add("id=" + pref.getString("UserID", ""));
				p.add("session=" + pref.getString("loginSession", ""));
				p.add("job_id=" + t.getString("job_id"));
				p.add("picker_id=" + appli.getString("picker_id"));
				String result = doPost("https://service.example/api/creatorreject/", p);
				Log.v("HERE", "reject " + result);
				if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equals("success")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideBusyCover();
								removeWorker(false);
							}
						});
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyCover();
					Toast.makeText(thisActivity, "不能完成，請檢查網絡連線。", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	
	/**
	 * Polls every 500 ms while the activity is in the foreground. A set new_apply starts a reload
	 * and is then removed. Every 12th pass, about 6 seconds, a non-zero new_messages cancels all
	 * of the app's notifications on the UI thread.
	 */
	private class refreshTimer implements Runnable {
		@Override
		public void run() {
			
			int cnt = 0;
			while(bActivityInFg) {
				try {
					Thread.sleep(500);
				}
				catch (Exception e) { }
						
				// The flag is checked again after the sleep, so no reload starts once onPause has
				// run.
				if (bActivityInFg) {
					if (pref.getBoolean("new_apply", false)) {
						new Thread(new loadProjectList()).start();
						
						SharedPreferences.Editor ed = pref.edit();
						ed.remove("new_apply");
						ed.commit();
					}
				}
				
				cnt++;
				if (cnt >= 12) {
					cnt = 0;
					if (pref.getLong("new_messages", 0) != 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								NotificationManager notifyManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
								notifyManager.cancelAll();
							}
						});
					}
				}
			}
			
		}
	}
	
	
}
