/*
 * Collects a new project's details, a list of jobs and a payment, using three tab panels: project
 * details, the job form with its list, and a confirm page. One shared click listener drives every
 * button, and partial job choices live in fields (mainCat, subCat, subIdx, techcode,
 * req_head_count) until insertAndNew copies them into a JobRec and resets them. Pressing pay opens
 * PaymentActivity, and its token comes back through baseOnActivityResult. That starts
 * processPayment on a worker thread; when the charge is paid, uploadProject posts the project and
 * then each job. The worker threads change the UI only through runOnUiThread: success finishes the
 * activity, and failure hides the busy cover and shows a toast.
 */
package com.veldatec.renohero;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class NewProjectActivity extends BaseActivity {

	/**
	 * Private preferences named after the package; uploadProject reads UserID and loginSession
	 * from them for every request.
	 */
	private SharedPreferences pref;
	
	/**
	 * Project details entered on the first tab; projectdistrict keeps its int default 0 until a
	 * district is picked, and next_button rejects values of 0 or below.
	 */
	private class ProjectRec {
		String projectName;
		String projectBrief;
		String projectAddress;
		int projecttype;
		int projectdistrict;
		String districtText;
		Date startDate;
		Date endDate;
	}
	
	/**
	 * One confirmed job row; mainCat indexes job_main, subCat holds the jobtype_id sent as
	 * job_cat, and salary stays the raw text of the salary field.
	 */
	private class JobRec {
		int mainCat;
		int subCat;
		String techcode;
		int headcount;
		String salary;
		String catName;
		String remarks;
	}
	
	/**
	 * Both are filled on the UI thread and read by the upload thread only after payment, so the
	 * task list is final by then.
	 */
	private ProjectRec thisProject = new ProjectRec();
	private List<JobRec> taskList = new ArrayList<JobRec>();
	
	/**
	 * Id of the view whose popup or date dialog is open; popupSelect and datePickListener use it
	 * to know which field the choice belongs to.
	 */
	private int currentPopup = -1;
	/**
	 * -1 (or an empty techcode) marks a job-form field as unset; task_empty, valid_task and
	 * insertAndNew all test these same sentinels.
	 */
	private int mainCat = -1;
	private int subCat = -1;
	private int subIdx = -1;
	private int req_head_count = -1;
	private String techcode = "";
	private String currentToken = "";
	/**
	 * Set by startPurchase just before PaymentActivity opens, then read on the worker thread by
	 * processPayment.
	 */
	private long projectSum = 0;
	private String thisToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_project);

		baseSetup();
		
		pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		// Load districts and job types in another thread.
		new Thread(new loadDistrictAndJobType()).start();
		
		// onCreate already runs on the UI thread, so this runnable runs at once rather than later.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.topMenuButton).setVisibility(View.GONE);
				
				int btnIds[] = {R.id.start_button, R.id.next_button,
						R.id.district_select, 
						R.id.project_start, R.id.project_end,
						R.id.main_cat_select, R.id.sub_cat_select, R.id.tech_code_select,
						R.id.head_select, R.id.add_task_button,
						R.id.checkout_button, R.id.save_task_button, R.id.payment_button};
				// Every listed button goes to the single buttonClick listener, which branches on
				// the view id.
				assignOnClick(findViewById(android.R.id.content), btnIds, buttonClick);
				
				EditText ed = (EditText)findViewById(R.id.salary);
				// Any editor action on non-empty salary text means the form holds an unsaved job,
				// so save replaces checkout and payment; returning false lets the default action
				// still run.
				ed.setOnEditorActionListener (new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
						if (tv.getText().length() > 0) {
							findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
							findViewById(R.id.checkout_button).setVisibility(View.GONE);
							findViewById(R.id.payment_button).setVisibility(View.GONE);
						}
						return false;
					}
				});
			}

		});
		
	}

	private View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The keyboard is hidden first so the popups and dialogs it opens are not covered.
			CommonUtil.hideKeyboard(thisActivity);
			
			switch (v.getId()) {
			// Builds a two-level menu: a new submenu opens each time main_area differs from the
			// previous entry, so districts must arrive grouped by main_area or one area gets
			// several submenus. A row that throws is skipped.
			case R.id.district_select: {
					PopupMenu menu = new PopupMenu(getApplicationContext(), v);
					String maind = "";
					SubMenu currSubMenu = null;
					for (int i = 0; i < district.size(); i++) {
						try {
							JSONObject o = district.get(i);
							if (!o.getString("main_area").equals(maind)) {
								currSubMenu = menu.getMenu().addSubMenu(o.getString("main_area"));
								maind = o.getString("main_area");
							}
							// The item id is the district_id that popupSelect stores, and the
							// order i + 1 keeps the list order.
							currSubMenu.add(0, o.getInt("district_id"), i + 1, o.getString("sub_area"));
						} catch (Exception e1) {
						}
					}
					menu.setOnMenuItemClickListener(popupSelect);
					currentPopup = v.getId();
					menu.show();
				
				} break;
			
			case R.id.project_start:
			case R.id.project_end: {
					// The dialog opens on the date already chosen for that field, or on today.
					Calendar c = Calendar.getInstance();
					if (v.getId() == R.id.project_start) {
						if (thisProject.startDate != null)
							c.setTime(thisProject.startDate);
					} else {
						if (thisProject.endDate != null)
							c.setTime(thisProject.endDate);
					}
					currentPopup = v.getId();
					new DatePickerDialog(thisActivity, R.style.AlertDialogCustom, datePickListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DAY_OF_MONTH)).show();
				}
				break;

			case R.id.next_button:
				// Leaving the first tab needs a start date and a district; the end date, name,
				// brief and address may stay empty.
				if (thisProject.startDate != null && thisProject.projectdistrict > 0) {
					EditText ed = (EditText) findViewById(R.id.project_name);
					thisProject.projectName = ed.getText().toString();
					ed = (EditText) findViewById(R.id.project_breif);
					thisProject.projectBrief = ed.getText().toString();
					ed = (EditText) findViewById(R.id.project_address);
					thisProject.projectAddress = ed.getText().toString();
					findViewById(R.id.left_tab_ul).setVisibility(View.GONE);
					findViewById(R.id.mid_tab_ul).setVisibility(View.VISIBLE);
					findViewById(R.id.left_tab_content).setVisibility(View.GONE);
					findViewById(R.id.mid_tab_content).setVisibility(View.VISIBLE);
					findViewById(R.id.footerBar).setVisibility(View.VISIBLE);
					// Save is offered only when jobs exist and the form is empty; otherwise
					// checkout shows.
					if (taskList.size() > 0 && task_empty()) {
						findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
						findViewById(R.id.checkout_button).setVisibility(View.GONE);						
					} else {
						findViewById(R.id.save_task_button).setVisibility(View.GONE);
						findViewById(R.id.checkout_button).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.payment_button).setVisibility(View.GONE);
				} else {
					if (thisProject.startDate == null)
						Toast.makeText(thisActivity, "請選擇開始日期", Toast.LENGTH_LONG).show();
					else if (thisProject.projectdistrict <= 0)
						Toast.makeText(thisActivity, "請選擇地區", Toast.LENGTH_LONG).show();
				}
				break;
			
			// Menu item ids are indices into job_main. Picking a different main category clears
			// the sub category, subIdx and tech code, since they belong to the old category.
			case R.id.main_cat_select: {
					PopupMenu menu = new PopupMenu(thisActivity, v);
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (mainCat != item.getItemId()) {
									subCat = -1;
									subIdx = -1;
									techcode = "";
									((TextView)findViewById(R.id.sub_cat_label)).setText("請選擇");
									((TextView)findViewById(R.id.tech_code_label)).setText("請選擇");
								}
								mainCat = item.getItemId();
								JobMainClass o = job_main.get(mainCat);
								// A main category covering only one job_type entry (fromIdx ==
								// toIdx) selects that entry at once, so sub_cat_select later has
								// nothing to offer.
								if (o.fromIdx == o.toIdx) {
									subIdx = o.fromIdx;
									try {
										JSONObject jo = job_type.get(subIdx);
										subCat = jo.getInt("jobtype_id");
										((TextView)findViewById(R.id.sub_cat_label)).setText(jo.getString("sub_cat"));
										// If one of master_code and normal_code is empty, the
										// other is taken as the tech code with no prompt. For
										// example, master "" and normal "N1" gives "N1"; when both
										// are set, the user must choose through tech_code_select.
										if (jo.getString("master_code").length() == 0 || 
												jo.getString("normal_code").length() == 0) {
											if (jo.getString("master_code").length() == 0)
												techcode = jo.getString("normal_code");
											else
												techcode = jo.getString("master_code");
											((TextView)findViewById(R.id.tech_code_label)).setText(techcode);
										}
									} catch (Exception e) {
									}
								}
								((TextView)findViewById(R.id.main_cat_label)).setText(item.getTitle());
								findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
								findViewById(R.id.checkout_button).setVisibility(View.GONE);						
								findViewById(R.id.payment_button).setVisibility(View.GONE);
								return false;
							}
					});
					for (int i = 0; i < job_main.size(); i++) {
						JobMainClass o = job_main.get(i);
						menu.getMenu().add(0, i, i+1, o.mainName);
					}
					menu.show();
				}
				break;
			
			// Does nothing until a main category is chosen, or when that category has a single sub
			// category already filled in.
			case R.id.sub_cat_select: {
					if (mainCat == -1)
						break;
					JobMainClass mc = job_main.get(mainCat);
					if (mc.fromIdx == mc.toIdx)
						break;
					PopupMenu menu = new PopupMenu(thisActivity, v);
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								if (subCat != item.getItemId()) {
									techcode = "";
									((TextView)findViewById(R.id.tech_code_label)).setText("請選擇");
								}
								// Item ids are job_type indices from fromIdx to toIdx; the menu
								// order subtracts fromIdx so items are numbered from 1.
								subIdx = item.getItemId();
								((TextView)findViewById(R.id.sub_cat_label)).setText(item.getTitle());
								try {
									JSONObject o = job_type.get(subIdx);
									subCat = o.getInt("jobtype_id");
									// Same rule as for a one-entry main category: an empty code
									// forces the other, and otherwise techcode stays empty until
									// chosen.
									if (o.getString("master_code").length() == 0 ||
											o.getString("normal_code").length() == 0) {
										if (o.getString("master_code").length() == 0)
											techcode = o.getString("normal_code");
										else
											techcode = o.getString("master_code");
										((TextView)findViewById(R.id.tech_code_label)).setText(techcode);
										findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
										findViewById(R.id.checkout_button).setVisibility(View.GONE);						
										findViewById(R.id.payment_button).setVisibility(View.GONE);
									}									
								} catch (Exception e) {
								}								
								return false;
							}
					});
					for (int i = mc.fromIdx; i <= mc.toIdx; i++) {
						try {
							JSONObject o = job_type.get(i);
							menu.getMenu().add(0, i, i-mc.fromIdx+1, o.getString("sub_cat"));
						} catch (Exception e) {
						} 
					}
					menu.show();
				}
				break;
			
			// The menu only opens when a sub category is set and both codes are non-empty; in
			// every other case the tech code was already filled in automatically.
			case R.id.tech_code_select: {
					if (subIdx == -1)
						break;
					try {
						JSONObject so = job_type.get(subIdx);
						if (so.getString("master_code").length() == 0 ||
								so.getString("normal_code").length() == 0) {
							break;
						}
						
						PopupMenu menu = new PopupMenu(thisActivity, v);
						menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								// Both items share id 1, so the choice is read from the item
								// title, which is the code text itself.
								techcode = item.getTitle().toString();
								((TextView)findViewById(R.id.tech_code_label)).setText(item.getTitle());
								findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
								findViewById(R.id.checkout_button).setVisibility(View.GONE);						
								findViewById(R.id.payment_button).setVisibility(View.GONE);
								return false;
							}
						});
						menu.getMenu().add(0, 1, 1, so.getString("master_code"));
						menu.getMenu().add(0, 1, 1, so.getString("normal_code"));
						menu.show();
					} catch (Exception e) {
					}
				}
				break;
			
			// Offers head counts 1 to 50; the item id equals the count, so it is stored directly.
			case R.id.head_select: {
					PopupMenu menu = new PopupMenu(thisActivity, v);
					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								req_head_count = item.getItemId();
								((TextView)findViewById(R.id.head_label)).setText(item.getTitle());
								findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
								findViewById(R.id.checkout_button).setVisibility(View.GONE);						
								findViewById(R.id.payment_button).setVisibility(View.GONE);
								return false;
							}
					});
					for (int i = 1; i <= 50; i++) {
						menu.getMenu().add(0, i, i, Integer.toString(i));
					}
					menu.show();
				}
				break;
			
			case R.id.add_task_button:
				insertAndNew();
				break;
				
			case R.id.save_task_button: {
					// An empty form goes straight to checkout, a complete form is added first, and
					// a partly filled form leaves the buttons unchanged so the user must finish or
					// clear it.
					boolean bGoNext = false;
					if (task_empty()) {
						Log.v("HERE", "task empty");
						bGoNext = true;
					} else if (valid_task()) {
						Log.v("HERE", "Is Valid going to add");
						insertAndNew();
						bGoNext = true;
					}
					if (bGoNext) {
						findViewById(R.id.save_task_button).setVisibility(View.GONE);
						findViewById(R.id.checkout_button).setVisibility(View.VISIBLE);						
						findViewById(R.id.payment_button).setVisibility(View.GONE);
					}
				}
				break;
				
			case R.id.checkout_button:
				findViewById(R.id.mid_tab_ul).setVisibility(View.GONE);
				findViewById(R.id.right_tab_ul).setVisibility(View.VISIBLE);
				findViewById(R.id.mid_tab_content).setVisibility(View.GONE);
				findViewById(R.id.right_tab_content).setVisibility(View.VISIBLE);
				findViewById(R.id.checkout_button).setVisibility(View.GONE);
				findViewById(R.id.payment_button).setVisibility(View.VISIBLE);
				// The confirm list is rebuilt from taskList each time, so earlier visits leave no
				// duplicate rows.
				setupConfirmPage();
				break;
			
			case R.id.payment_button:
				startPurchase();
				break;
			
			case R.id.start_button:
				findViewById(R.id.introduction).setVisibility(View.GONE);
				break;
			}
			
		}
	};
	
	private DatePickerDialog.OnDateSetListener datePickListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Now is taken first: c keeps a later time of day, so today itself is not before it.
			Date currDate = new Date();
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			// Only a date earlier than the moment the dialog closed is rejected, with a toast that
			// the date has passed; that keeps today valid. Nothing checks that the end date is
			// after the start date.
			if (c.getTime().getTime() < currDate.getTime()) {
				Toast.makeText(thisActivity, "不接受逾期日子", Toast.LENGTH_LONG).show();
			} else {
				if (currentPopup == R.id.project_start)
					thisProject.startDate = c.getTime();
				else
					thisProject.endDate = c.getTime();
				// The label shows the picked date; the fields keep full Date values for later
				// formatting.
				SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy");
				((TextView)findViewById(currentPopup)).setText(sdf.format(c.getTime()));
			}

		}
	};
	
	private PopupMenu.OnMenuItemClickListener popupSelect = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (currentPopup) {
			case R.id.district_select: {
					// Submenu headers are added without an id and report 0, so tapping an area
					// heading keeps the earlier district.
					if (item.getItemId() != 0) {
						thisProject.projectdistrict = item.getItemId();
						((TextView)findViewById(R.id.district_label)).setText(item.getTitle().toString());
						thisProject.districtText = item.getTitle().toString();
					}
				}
				// Returns true only for the district popup, which is currentPopup's only case
				// here.
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Back from the confirm page; save shows if the form still holds partial input, otherwise
	 * checkout.
	 */
	private void showMidTab() {
		if (!task_empty()) {
			findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
			findViewById(R.id.checkout_button).setVisibility(View.GONE);						
		} else {
			findViewById(R.id.save_task_button).setVisibility(View.GONE);
			findViewById(R.id.checkout_button).setVisibility(View.VISIBLE);						
		}
		findViewById(R.id.payment_button).setVisibility(View.GONE);
		findViewById(R.id.mid_tab_content).setVisibility(View.VISIBLE);
		findViewById(R.id.right_tab_content).setVisibility(View.GONE);
		findViewById(R.id.right_tab_ul).setVisibility(View.GONE);
		findViewById(R.id.mid_tab_ul).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Back to the details tab also hides the footer bar, which next_button shows again.
	 */
	private void showLeftTab() {
		if (!task_empty()) {
			findViewById(R.id.save_task_button).setVisibility(View.VISIBLE);
			findViewById(R.id.checkout_button).setVisibility(View.GONE);						
		} else {
			findViewById(R.id.save_task_button).setVisibility(View.GONE);
			findViewById(R.id.checkout_button).setVisibility(View.VISIBLE);						
		}
		findViewById(R.id.payment_button).setVisibility(View.GONE);
		findViewById(R.id.left_tab_content).setVisibility(View.VISIBLE);
		findViewById(R.id.mid_tab_content).setVisibility(View.GONE);
		findViewById(R.id.mid_tab_ul).setVisibility(View.GONE);
		findViewById(R.id.left_tab_ul).setVisibility(View.VISIBLE);
		findViewById(R.id.footerBar).setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Back steps right tab to middle tab to left tab, and only leaves the activity from the
		// left tab.
		if (findViewById(R.id.right_tab_content).getVisibility() == View.VISIBLE) {
			showMidTab();
		} else if (findViewById(R.id.mid_tab_content).getVisibility() == View.VISIBLE) {
			showLeftTab();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void baseOnActivityResult(int requestCode, int resultCode, Intent data) {
		// 16385 is the request code that startPurchase uses for PaymentActivity.
		if (requestCode == 16385) {
			if (resultCode == RESULT_OK) {
				// The returned token becomes the charge source; the busy cover stays up until
				// processPayment or uploadProject removes it.
				thisToken = data.getStringExtra("token");
				showBusyCover();
				new Thread(new processPayment()).start();
			} else {
				thisToken = "";
				hideBusyCover();
			}
		} else {
			super.baseOnActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Each job adds its head count plus 20, the same rule insertAndNew uses for the total label.
	 * For example, jobs with 3 and 5 heads give 23 + 25 = 48.
	 */
	private void startPurchase() {
		long totalAmount = 0;
		for (int i = 0; i < taskList.size(); i++) {
			JobRec r = taskList.get(i);
			totalAmount += (r.headcount + 20);
		}
		projectSum = totalAmount;
		Intent it = new Intent(thisActivity, PaymentActivity.class);
		startActivityForResult(it, 16385);
	}
	
	private class processPayment implements Runnable {
		@Override
		public void run() {
			try {
				List<String> p = new ArrayList<String>();
				
				// The sum is sent in hundredths of the currency: 48 becomes amount=4800 in hkd.
				p.add("amount=" + Math.round(projectSum * 100.0));
				p.add("currency=hkd");
				p.add("description=ExampleApp Job placement");
				p.add("source=" + thisToken);
					
				// Charge the card.
				String result = CommonUtil.doPostWithAuth(thisActivity, "https://api.stripe.com/v1/charges", "STRIPE_SECRET_KEY_PLACEHOLDER:", p);
				Log.v("HERE", "payment="+result);
				if (result.length() != 0) {
					JSONObject o = new JSONObject(result);
					// A charge counts only when the reply has both "id" and "paid" and paid is
					// true; the charge id is passed to uploadProject as txn_code.
					if (o.has("paid") && o.has("id") && o.getBoolean("paid")) {
						new Thread(new uploadProject(o.getString("id"))).start();
						// On success the busy cover stays up; uploadProject hides it when it
						// finishes.
						return;
					}
				}
			} catch (Exception e) {
			}
			// An empty reply, an unpaid charge or any exception, JSON parsing included, all end
			// here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyCover();
					Toast.makeText(thisActivity, "付款不成功，請檢查網絡連線再試", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * True only when every job field is unset and the salary is empty; remarks alone do not count
	 * as input.
	 */
	private boolean task_empty() {
		EditText ed = (EditText)findViewById(R.id.salary);
		if (mainCat == -1 && subCat == -1 && req_head_count == -1 && techcode.length() == 0 &&
				ed.getText().length() == 0)
			return true;
		return false;
	}
	
	/**
	 * True only when every field is set, so a partly filled form is neither empty nor valid.
	 */
	private boolean valid_task() {
		EditText ed = (EditText)findViewById(R.id.salary);
		if (mainCat != -1 && subCat != -1 && req_head_count != -1 && techcode.length() != 0 &&
				ed.getText().length() != 0)
			return true;
		return false;
	}

	private void insertAndNew() {
		EditText ed = (EditText)findViewById(R.id.salary);
		// Applies the same test as valid_task; when it fails, nothing is added and the form stays
		// as it is.
		if (mainCat != -1 && subCat != -1 && req_head_count != -1 && techcode.length() != 0 &&
				ed.getText().length() != 0) {
			if (findViewById(R.id.task_list_header).getVisibility() == View.GONE)
				findViewById(R.id.task_list_header).setVisibility(View.VISIBLE);
			JobRec r = new JobRec();
			r.headcount = req_head_count;
			r.salary = ed.getText().toString();
			r.mainCat = mainCat;
			r.subCat = subCat;
			// When isParawan accepts the tech code, the job title joins the main and sub category
			// labels; otherwise it uses the sub category label alone.
			if (isParawan(techcode)) {
				r.catName = ((TextView)findViewById(R.id.main_cat_label)).getText().toString() +
						" " + ((TextView)findViewById(R.id.sub_cat_label)).getText().toString(); 
			} else
				r.catName = ((TextView)findViewById(R.id.sub_cat_label)).getText().toString();
			r.techcode = techcode;
			ed = (EditText)findViewById(R.id.job_remark);
			r.remarks = ed.getText().toString();
			taskList.add(r);
			// The row number is the new list size, so the first job shows "1.".
			LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.row_position, null);
			((TextView)row.findViewById(R.id.row_number)).setText(Integer.toString(taskList.size()) + ".");
			((TextView)row.findViewById(R.id.job_title)).setText(r.catName);
			((TextView)row.findViewById(R.id.head_count)).setText(Integer.toString(req_head_count));
			((TextView)row.findViewById(R.id.daily_salary)).setText(r.salary);
			((TextView)row.findViewById(R.id.job_row_remark)).setText(r.remarks);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			((LinearLayout) findViewById(R.id.task_list)).addView(row, lp);
			// The total is summed again over all jobs rather than added to, using the headcount +
			// 20 rule from startPurchase.
			long totalAmount = 0;
			for (int i = 0; i < taskList.size(); i++) {
				JobRec r1 = taskList.get(i);
				totalAmount += (r1.headcount + 20);
			}
			((TextView)findViewById(R.id.total_value)).setText("$"+totalAmount);
			// Resets the fields so the form reads as empty to task_empty; subIdx is left as it
			// was.
			mainCat = -1;
			subCat = -1;
			techcode = "";
			req_head_count = -1;
			((TextView)findViewById(R.id.main_cat_label)).setText("請選譯");
			((TextView)findViewById(R.id.sub_cat_label)).setText("請選譯");
			((TextView)findViewById(R.id.tech_code_label)).setText("請選譯");
			((TextView)findViewById(R.id.head_label)).setText("請選譯");
			((EditText)findViewById(R.id.salary)).setText("");
			ed = (EditText)findViewById(R.id.job_remark);
			ed.setText("");
		}
	}
	
	private void setupConfirmPage() {
		((LinearLayout)findViewById(R.id.confirm_job_list)).removeAllViews();
		for (int i = 0; i < taskList.size(); i++) {
			JobRec r = taskList.get(i);
			LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.row_position, null);
			((TextView)row.findViewById(R.id.row_number)).setText(Integer.toString(i + 1) + ".");
			((TextView)row.findViewById(R.id.job_title)).setText(r.catName);
			((TextView)row.findViewById(R.id.head_count)).setText(Integer.toString(r.headcount));
			((TextView)row.findViewById(R.id.daily_salary)).setText(r.salary);
			((TextView)row.findViewById(R.id.job_row_remark)).setText(r.remarks);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			((LinearLayout) findViewById(R.id.confirm_job_list)).addView(row, lp);
		}
		SimpleDateFormat sdp = new SimpleDateFormat("dd/MM/yyyy");
		((TextView)findViewById(R.id.confirm_project_name)).setText(thisProject.projectName);
		((TextView)findViewById(R.id.confirm_address)).setText(thisProject.projectAddress);
		// startDate is never null here, because next_button must pass before the checkout tab can
		// be reached.
		if (thisProject.endDate != null)
			((TextView)findViewById(R.id.confirm_period)).setText(sdp.format(thisProject.startDate) + " - " + sdp.format(thisProject.endDate));
		else
			((TextView)findViewById(R.id.confirm_period)).setText(sdp.format(thisProject.startDate));
	}
	
	/**
	 * Runs after a paid charge with its id: it posts the project, then posts each job under the
	 * project_id the server returns.
	 */
	private class uploadProject implements Runnable {
		
		private String txn_id = "";
		
		public uploadProject(String payid) {
			txn_id = payid;
		}
		
		@Override
		public void run() {
			try {
				SimpleDateFormat sdp = new SimpleDateFormat("yyyy-MM-dd");
				List<String> p = new ArrayList<String>();
				p.add("id=" + pref.getString("UserID", ""));
				p.add("session=" + pref.getString("loginSession", ""));
				p.add("name=" + thisProject.projectName);
				p.add("brief=" + thisProject.projectBrief);
				p.add("address=" + thisProject.projectAddress);
				// The type is always sent as 0; projecttype is never read.
				p.add("type=0");
				p.add("district=" + thisProject.projectdistrict);
				p.add("start_date=" + sdp.format(thisProject.startDate));
				// end_date is optional and left out when no end date was picked.
				if (thisProject.endDate != null)
					p.add("end_date=" + sdp.format(thisProject.endDate));
				p.add("txn_code=" + txn_id);
					
				// Post the project to the server.
				String result = doPost("https://app-server.example//reno/newproject/", p);
				Log.v("HERE", "newProject="+result);
				// Unless the reply is non-empty JSON with status "success", the code falls through
				// to the failure toast.
				if (result.length() > 0) {
					JSONObject o = new JSONObject(result);
					if (o.getString("status").equals("success")) {
						String pid = o.getString("project_id");
						// Each job is posted again while no reply comes; a rejected job ends the
						// upload as failed.
						int i = 0;
						while (i < taskList.size()) {
							JobRec jr = taskList.get(i);
							p.clear();
							p.add("id=" + pref.getString("UserID", ""));
							p.add("session=" + pref.getString("loginSession", ""));
							p.add("project_id=" + pid); 
							p.add("head_count=" + jr.headcount);
							p.add("price=" + jr.salary);
							p.add("job_cat=" + jr.subCat);
							if (jr.remarks.length() > 0)
								p.add("job_remarks=" + jr.remarks);
							p.add("tech_code="+jr.techcode);
							String r = doPost("https://app-server.example//reno/newjob/", p);
							Log.v("HERE", "newJob="+r);
							if (r.length() > 0) {
								JSONObject jobReply = new JSONObject(r);
								if (jobReply.getString("status").equals("success"))
									i++;
								else
									throw new Exception("job rejected: " + r);
							}
						}
						// Only after every job is accepted does the activity hide the cover and
						// close itself.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideBusyCover();
								finish();
							}
						});
						return;
					}
				}				
			} catch (Exception e) {
			}
			// Reached on a failed project post, a rejected job or any exception; the charge made
			// by processPayment is not undone here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyCover();
					Toast.makeText(thisActivity, "上傳不成功，請檢查網絡連線後再試", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
