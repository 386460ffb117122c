/*
 * Shows a worker's jobs in two tabs: open tasks they can apply for or reject, and jobs they have
 * already applied for. Each list is fetched by POSTing the stored UserID and loginSession on a
 * background thread with doPost, then refilled into the shared joblist on the UI thread. Tapping a
 * row opens one of three overlay popups, and the apply and reject calls read the job id that
 * setupPopupApply leaves in currJobID. Confirmations the worker has already seen are kept as
 * comma-separated ids in preferences, so later taps open the contacts popup directly. While the
 * activity is in the foreground, a polling thread reloads on the "new_task" flag and clears
 * notifications when "new_messages" is non-zero.
 */
package com.veldatec.renohero;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members used here but not declared here, such as thisActivity, doPost, showBusyCover,
 * hideBusyCover, assignOnClick, showSystemMessage and isParawan, come from BaseActivity or its
 * ancestors.
 */
public class WorkerJobListActivity extends BaseActivity {



    /**
     * Preferences file named after the package; it holds UserID, loginSession, readed_confirm,
     * new_task and new_messages as read and written below.
     */
    private SharedPreferences pref;
    /**
     * Both tabs share this one list, which the adapter wraps directly; loaders clear it and add
     * the new rows on the UI thread, then call notifyDataSetChanged so the list view picks up the
     * change.
     */
    private List<JSONObject> joblist = new ArrayList<JSONObject>();
    /**
     * Created inside the runnable in onCreate; every loader and remover calls notifyDataSetChanged
     * on it after changing joblist.
     */
    private WorkerJobListAdaptor adp = null;
    private ListView jobListView = null;

    /**
     * True while the open-tasks tab is active. The row click handler uses it to pick a popup, and
     * updateUnreadCount only runs when it is false.
     */
    private boolean bLeftTab = true;
    /**
     * Written by setupPopupApply when a left-tab row is tapped; ApplyJob and RejectJob send it as
     * job_id and use it to find the row to remove.
     */
    private String currJobID = "";
    /**
     * The right-tab row last tapped; the contacts popup buttons and the status popup's OK button
     * read their data from it.
     */
    private JSONObject jobItem = null;

    // comma separated job ids whose confirmation has already been shown
    private String confirmedList = "";

    /**
     * Filled by setupPopupContact from creator_id and creator_name, then passed to
     * MessageViewActivity by the chat button.
     */
    private String currCreator="",currCreatorName="";

    /**
     * Set true in onResume and false in onPause; refreshTimer loops only while it is true.
     */
    private boolean bActivityInFg = false;
    /**
     * Local message store, queried for the unread count of each job's creator.
     */
    private MessageDB msgDB = null;

    /**
     * Handles the four buttons of the contacts popup, all of which act on jobItem.
     */
    private View.OnClickListener contactButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close_button:  {
                    findViewById(R.id.popup_job_contacts).setVisibility(View.GONE);
                }
                break;
                case R.id.add_cal_button: {
                    // With the pattern "yyyy-MM-dd", parse reads only the leading date and ignores
                    // any trailing time text, so each event falls on midnight local time of that
                    // day.
                    try {  SimpleDateFormat sdp = new SimpleDateFormat("yyyy-MM-dd");
                        Date endDate = null;
                        // endDate stays null when end_date is absent or holds the all-zero
                        // sentinel, and the helper receives that null.
                        if (jobItem.has("end_date") && !jobItem.getString("end_date").equals("0000-00-00 00:00:00")) endDate = sdp.parse(jobItem.getString("end_date"));
                        String jobCatName = jobItem.getString("job_cat_name");
                        // When isParawan accepts job_req_code, the category shown is job_main_cat
                        // followed by job_cat_name, as in the two popups.
                        if (isParawan(jobItem.getString("job_req_code"))) jobCatName = jobItem.getString("job_main_cat") + " " + jobItem.getString("job_cat_name");
                        // The event title is the project name plus the category, and the
                        // description is the location plus the job remarks.
                        Intent it  = CommonUtil.prepareIntentForAddCalendarEvent(thisActivity,
                                                                                 jobItem.getString("project_name") + " " + jobCatName,
                                                                                 jobItem.getString("location") + ", " + jobItem.getString("job_remarks"),
                                                                                 sdp.parse(jobItem.getString("start_date")),
                                                                                 endDate );
                        startActivity(it);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                break;
                case R.id.go_chat_button: {
                    try {

                        Intent it = new Intent(thisActivity, MessageViewActivity.class);
                        Log.v("HERE","ID=" + currCreator + ", name" + currCreatorName);
                        it.putExtra("ID", currCreator);
                        it.putExtra("displayName", currCreatorName);
                        startActivity(it);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                break;
                case R.id.phone_call_button: {
                    try {
                        // Dials only when creator_phone exists and is non-empty. ACTION_VIEW on a
                        // tel: URI opens the dialer with the number filled in rather than placing
                        // the call.
                        if (jobItem.has("creator_phone") && jobItem.getString("creator_phone").length() > 0) {
                            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + jobItem.getString("creator_phone")));
                            startActivity(it);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            }
        }
    };


    /**
     * Yes and No of the apply confirmation dialog; Yes puts up the busy cover and runs ApplyJob on
     * a new thread, and ApplyJob hides the cover again.
     */
    private View.OnClickListener dialogButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_no_button:
                    findViewById(R.id.popup_dialog).setVisibility(View.GONE);
                    break;
                case R.id.dialog_yes_button:
                    showBusyCover();
                    new Thread(new ApplyJob()).start();
                    break;
            }
        }
    };

    /**
     * Buttons of the open-task popup. Reject posts at once with no confirmation, while Apply only
     * opens the confirmation dialog.
     */
    private View.OnClickListener popupButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close_button:
                    findViewById(R.id.popup_apply_task).setVisibility(View.GONE);
                    break;
                case R.id.reject_button:
                    showBusyCover();
                    new Thread(new RejectJob()).start();
                    break;
                case R.id.apply_button:
                    findViewById(R.id.popup_dialog).setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    /**
     * Tab switch: it moves the underline, sets bLeftTab and reloads the list for that tab behind
     * the busy cover.
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_tab: {
                    findViewById(R.id.left_tab_ul).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_tab_ul).setVisibility(View.GONE);
                    bLeftTab = true;
                    showBusyCover();
                    new Thread(new loadJobList()).start();
                }
                break;
                case R.id.right_tab: {
                    findViewById(R.id.left_tab_ul).setVisibility(View.GONE);
                    findViewById(R.id.right_tab_ul).setVisibility(View.VISIBLE);
                    bLeftTab = false;
                    showBusyCover();
                    new Thread(new loadApplyList()).start();
                }
                break;
            }
        }
    };


    /**
     * Restores the persisted confirmation list, then builds the adapter and wires every click
     * handler.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);

        baseSetup();

        pref = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        msgDB = new MessageDB(thisActivity);

        // Restores the ids whose confirmation popup has already been dismissed, kept as
        // comma-separated text such as "12,7".
        confirmedList = pref.getString("readed_confirm","");

        findViewById(R.id.topMenuButton).setVisibility(View.GONE);

        // onCreate already runs on the UI thread, so Activity.runOnUiThread runs this block at
        // once rather than queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.left_tab_ul).setVisibility(View.VISIBLE);
                TextView tv = ((TextView) findViewById(R.id.empty_message));
                tv.setText("未有判頭吹雞");
                tv.setVisibility(View.VISIBLE);
                // The adapter is built over joblist itself, so every later change to the list
                // needs a notify call to appear.
                adp = new WorkerJobListAdaptor(thisActivity, R.layout.row_worker_jobs, joblist);
                jobListView = (ListView) findViewById(R.id.job_list);
                jobListView.setAdapter(adp);
                jobListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Left tab: fill the apply popup from the row and show it; currJobID is
                        // set inside setupPopupApply.
                        if (bLeftTab) {
                            JSONObject item = joblist.get(position);
                            setupPopupApply(item);
                            findViewById(R.id.popup_apply_task).setVisibility(View.VISIBLE);
                        } else {
                            JSONObject item = joblist.get(position);
                            boolean bDirect = false;
                            try {
                                // Wrapping both sides in commas matches whole ids only. With
                                // confirmedList "12,7", job 7 checks ",7," inside ",12,7," and is
                                // found, while job 1 checks ",1," and is not, though "1" appears
                                // inside "12".
                                if (item.getInt("confirm_status") == 1) {
                                    if (("," + confirmedList + ",").indexOf("," + item.getString("job_id") + ",") != -1) {
                                        bDirect = true;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            if (bDirect) {
                                setupPopupContact(item);
                                findViewById(R.id.popup_job_contacts).setVisibility(View.VISIBLE);
                            } else {
                                setupPopupApplyStatus(item);
                                findViewById(R.id.popup_apply_status).setVisibility(View.VISIBLE);
                            }
                            // Kept for the contacts buttons and the status popup's OK button,
                            // which read this row later.
                            jobItem = item;

                        }
                    }
                });

                // The tab buttons are found from the content root, so they are searched across the
                // whole layout.
                int[] ids = {R.id.left_tab, R.id.right_tab};
                assignOnClick(findViewById(android.R.id.content), ids, buttonClick);

                // The popups reuse ids such as close_button, so each handler is attached under its
                // own popup root to reach the intended button.
                int[] ids2 = {R.id.apply_button, R.id.reject_button, R.id.close_button};
                assignOnClick(findViewById(R.id.popup_apply_task), ids2, popupButtonClick);


                int[] ids3 = {R.id.dialog_yes_button, R.id.dialog_no_button};
                assignOnClick(findViewById(R.id.popup_dialog), ids3, dialogButtonClick);

                int[] ids4 = {R.id.add_cal_button, R.id.go_chat_button, R.id.phone_call_button, R.id.close_button};
                assignOnClick(findViewById(R.id.popup_job_contacts), ids4, contactButtonClick);

                // OK on the status popup: a confirmed job moves on to the contacts popup and is
                // recorded as seen; otherwise the popup just closes.
                findViewById(R.id.popup_apply_status).findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (jobItem.getInt("confirm_status") == 1) {
                                setupPopupContact(jobItem);
                                // A comma goes in only when the list is non-empty. Starting from
                                // "", job 5 gives "5", and then job 9 gives "5,9".
                                if (confirmedList.length()>0) confirmedList = confirmedList + ",";
                                confirmedList = confirmedList + jobItem.getString("job_id");
                                SharedPreferences.Editor ed  = pref.edit();
                                ed.putString("readed_confirm",confirmedList);
                                // commit writes synchronously, so the id is stored before the
                                // popup switch.
                                ed.commit();
                                // The status popup is hidden before the contacts popup is shown,
                                // so only one of them is visible.
                                findViewById(R.id.popup_apply_status).setVisibility(View.GONE);
                                findViewById(R.id.popup_job_contacts).setVisibility(View.VISIBLE);
                            } else {

                                findViewById(R.id.popup_apply_status).setVisibility(View.GONE);
                            }
                        } catch(Exception e) {    }


                    }
                });

            }
        });



    }



    /**
     * Reloads whichever tab is underlined without the busy cover. It clears new_task because this
     * reload already covers it, marks the activity as foreground, and starts the unread refresh
     * and the polling thread.
     */
    public void onResume() {
        super.onResume();

        if (findViewById(R.id.left_tab_ul).getVisibility()==View.VISIBLE)
            new Thread(new loadJobList()).start();
        else new Thread(new loadApplyList()).start();

        SharedPreferences.Editor ed  = pref.edit();
        // The flag is removed here because the reload just started already serves the pending new
        // task.
        ed.remove("new_task");
        ed.commit();
        // Must be set before refreshTimer starts, since that loop exits at once while the flag is
        // false.
        bActivityInFg = true;
        new Thread(new updateUnreadCount()).start();
        new Thread(new refreshTimer()).start();
    }

    /**
     * Clearing the flag ends the refreshTimer loop at its next check after a sleep.
     */
    public void onPause() {
        super.onPause();
        bActivityInFg = false;
    }

    /**
     * Fills the contacts popup. Server text is HTML-encoded before it is wrapped in bold labels,
     * so characters such as < or & show as text instead of being read as markup.
     */
    private void setupPopupContact(JSONObject item) {
        try {
            ViewGroup root = (ViewGroup) findViewById(R.id.popup_job_contacts);
            ((TextView) root.findViewById(R.id.project_title)).setText(item.getString("project_name"));
            // The project remark is written only when non-empty; the job remark below follows the
            // same rule.
            if (item.getString("project_remark").length() > 0)
                ((TextView) root.findViewById(R.id.project_remark)).setText(Html.fromHtml("<b>工程備註：</b>" + TextUtils.htmlEncode(item.getString("project_remark"))));

            String s = "<b>日期：</b>" + TextUtils.htmlEncode(CommonUtil.convertSQLDateToChineseDate(item.getString("start_date")));
            // The end date is added only when present and not the all-zero sentinel, as in the
            // calendar button.
            if (item.has("end_date") && !item.getString("end_date").equals("0000-00-00 00:00:00"))
                s = s + "  至 " + TextUtils.htmlEncode(CommonUtil.convertSQLDateToChineseDate(item.getString("end_date")));

            String jobCatName = item.getString("job_cat_name");
            if (isParawan(item.getString("job_req_code"))) jobCatName = item.getString("job_main_cat") + " " + item.getString("job_cat_name");

            ((TextView) root.findViewById(R.id.date_range)).setText(Html.fromHtml(s));
            ((TextView) root.findViewById(R.id.job_title)).setText(Html.fromHtml("<b>崗位：</b>" + TextUtils.htmlEncode(jobCatName)));
            ((TextView) root.findViewById(R.id.job_price)).setText(item.getString("price"));
            ((TextView) root.findViewById(R.id.project_address)).setText(Html.fromHtml("<b>地址：</b>" + TextUtils.htmlEncode(item.getString("location"))));
            if (item.getString("job_remarks").length() > 0)
                ((TextView) root.findViewById(R.id.job_remark)).setText(Html.fromHtml("<b>工作備註：</b>" + TextUtils.htmlEncode(item.getString("job_remarks"))));
            ((TextView) root.findViewById(R.id.district)).setText(Html.fromHtml("<b>地區：</b>" + TextUtils.htmlEncode(item.getString("district_name"))));
            ((TextView) root.findViewById(R.id.creator)).setText(Html.fromHtml("<b>判頭：</b>" + TextUtils.htmlEncode(item.getString("creator_name"))));
            // Remembered for the chat button, which opens MessageViewActivity with this id and
            // name.
            currCreator = item.getString("creator_id");
            currCreatorName = item.getString("creator_name");
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Fills the open-task popup as plain text, and the confirmation dialog's title and description
     * as HTML, from one row.
     */
    private void setupPopupApply(JSONObject item) {
        try {
            ViewGroup root = (ViewGroup) findViewById(R.id.popup_apply_task);
            ViewGroup dialog = (ViewGroup) findViewById(R.id.popup_dialog);

            ((TextView) root.findViewById(R.id.project_name)).setText(item.getString("project_name"));
            ((TextView) root.findViewById(R.id.project_remark)).setText(item.getString("project_remark"));

            // The period is the converted start date, with " 至 " and the converted end date added
            // only for a real end date.
            String s = CommonUtil.convertSQLDateToChineseDate(item.getString("start_date"));
            if (item.has("end_date")&& !item.getString("end_date").equals("0000-00-00 00:00:00"))
                s = s + " 至 " + CommonUtil.convertSQLDateToChineseDate(item.getString("end_date"));

            String jobCatName = item.getString("job_cat_name");
            if (isParawan(item.getString("job_req_code"))) jobCatName = item.getString("job_main_cat") + " " + item.getString("job_cat_name");


            ((TextView) root.findViewById(R.id.job_period)).setText(s);
            ((TextView) root.findViewById(R.id.job_name)).setText(jobCatName);

            ((TextView) root.findViewById(R.id.job_price)).setText( item.getString("price") + "" );
            ((TextView) root.findViewById(R.id.project_address)).setText( item.getString("location"));
            ((TextView) root.findViewById(R.id.job_remarks)).setText( item.getString("job_remarks"));
            ((TextView) root.findViewById(R.id.job_district)).setText( item.getString("district_name") );
            ((TextView) root.findViewById(R.id.creator_name)).setText(item.getString("creator_name"));

            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(Html.fromHtml("確認報名加入<span style='color:#1B5297;'>" + TextUtils.htmlEncode(item.getString("project_name")) + "</span>" ));
            ((TextView) dialog.findViewById(R.id.dialog_desp)).setText(Html.fromHtml("<span style='color:#1B5297;'>" + TextUtils.htmlEncode(item.getString("job_cat_name")) + "</span> 崗位？"));
            // Saved for ApplyJob and RejectJob, which run later on their own threads and read this
            // field.
            currJobID = item.getString("job_id");
        } catch (Exception e) {}
    }


    /**
     * Shows the application status popup: the price is prefixed with "$", and the title and
     * description depend on whether confirm_status is 1.
     */
    private void setupPopupApplyStatus(JSONObject item) {
        try {
            ViewGroup root = (ViewGroup) findViewById(R.id.popup_apply_status);
            ((TextView) root.findViewById(R.id.job_price)).setText("$" + item.getString("price"));

            String jobCatName = item.getString("job_cat_name");
            if (isParawan(item.getString("job_req_code"))) jobCatName = item.getString("job_main_cat") + " " + item.getString("job_cat_name");

            // Only confirm_status 1 counts as confirmed; every other value gets the waiting
            // wording.
            if ( item.getInt("confirm_status") == 1) {

                ((TextView) root.findViewById(R.id.dialog_title)).setText(Html.fromHtml("恭喜你！<span style='color:#1B5297;'>" + TextUtils.htmlEncode(item.getString("project_name")) + "</span>"));
                ((TextView) root.findViewById(R.id.dialog_desp)).setText(Html.fromHtml("<span style='color:#1B5297;'>" + TextUtils.htmlEncode(jobCatName) + "</span> 崗位<br/>已被確認！"));

            } else {
                ((TextView) root.findViewById(R.id.dialog_title)).setText(Html.fromHtml("已報名的，<span style='color:#1B5297;'>" + TextUtils.htmlEncode(item.getString("project_name")) + "</span>" ));
                ((TextView) root.findViewById(R.id.dialog_desp)).setText(Html.fromHtml("<span style='color:#1B5297;'>" + TextUtils.htmlEncode(jobCatName) + "</span> 崗位<br/>等待確認中。"));

            }
        } catch (Exception e) {
        }
    }




    /**
     * Loads the applied jobs and adds an "unread" count to each row from msgDB for that row's
     * creator, so the adapter can show it.
     */
    private class loadApplyList implements  Runnable {
        public void run() {
            try {
                List<String> p = new ArrayList<String>();
                p.add("id=" + pref.getString("UserID",""));
                p.add("session=" + pref.getString("loginSession",""));
                String result = doPost("https://app.example//reno/applilist/", p);
                Log.v("HERE", "applyList=" + result);
                // An empty response skips to the failure message at the end.
                if (result.length()>0) {
                    // The clear is posted before the JSON is parsed, so malformed JSON leaves the
                    // list empty and shows the failure message.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            joblist.clear();
                            adp.notifyDataSetChanged();
                        }
                    });
                    JSONObject o = new JSONObject(result);
                    if (o.getString("status").equals("success")) {
                        final List<JSONObject> rows = new ArrayList<JSONObject>();
                        if (o.has("jobs")) {
                            JSONArray ary = o.getJSONArray("jobs");
                            for (int i = 0; i < ary.length(); i++) {
                                JSONObject o1 = ary.getJSONObject(i);
                                // creator_id must parse as a long; a non-numeric id throws and
                                // sends the whole load to the failure path.
                                long cnt = msgDB.getUnreadCount(0, Long.parseLong(o1.getString("creator_id")));
                                o1.put("unread", cnt);
                                rows.add(o1);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBusyCover();
                                // Rows are collected off the UI thread and added here in one step,
                                // followed by a single notify.
                                joblist.addAll(rows);
                                adp.notifyDataSetChanged();

                                TextView tv = (TextView) findViewById(R.id.empty_message);
                                tv.setText("未有已接柯打");
                                if (joblist.size()>0) tv.setVisibility(View.GONE);
                                else tv.setVisibility(View.VISIBLE);
                            }
                        });
                        // Returning here skips the shared failure handling below.
                        return;

                    }

                }
            } catch (Exception e) { }

            // Reached on an empty response, a status other than "success", or any exception.
            hideBusyCover();
            showSystemMessage("不成功，請檢查網絡連線後再試");
        }
    }

    /**
     * On the applied tab, re-reads each row's unread count from msgDB and rewrites "unread". A row
     * whose lookup fails keeps its old count and the others still update.
     */
    private class updateUnreadCount implements Runnable {
        public void run() {
            if (!bLeftTab && joblist.size()>0) {
                for (int i=0;i<joblist.size();i++) try {
                    JSONObject o1 = joblist.get(i);
                    long cnt = msgDB.getUnreadCount(0, Long.parseLong(o1.getString("creator_id")));
                    o1.put("unread", cnt);
                    joblist.set(i,o1);
                } catch (Exception e ){ }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // notifyDataSetInvalidated makes the adapter redraw every row with its new
                        // count.
                        adp.notifyDataSetInvalidated();
                    }
                });
            }

        }
    }



    /**
     * Same request and refill as loadApplyList but against the task list and with no unread
     * counts.
     */
    private class loadJobList implements  Runnable {
        public void run() {
            try {
                List<String> p = new ArrayList<String>();
                p.add("id=" + pref.getString("UserID",""));
                p.add("session=" + pref.getString("loginSession",""));
                String result = doPost("https://app.example//reno/tasklist/", p);
                Log.v("HERE", "taskList=" + result);
                if (result.length()>0) {
                    // Here the JSON is parsed before the clear is posted, so malformed JSON keeps
                    // the old rows and shows the failure message.
                    JSONObject o = new JSONObject(result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            joblist.clear();
                            adp.notifyDataSetChanged();
                        }
                    });
                    if (o.getString("status").equals("success")) {
                        final List<JSONObject> rows = new ArrayList<JSONObject>();
                        if (o.has("jobs")) {
                            JSONArray ary = o.getJSONArray("jobs");
                            for (int i = 0; i < ary.length(); i++) {
                                rows.add(ary.getJSONObject(i));
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBusyCover();
                                joblist.addAll(rows);
                                adp.notifyDataSetChanged();
                                TextView tv = ((TextView) findViewById(R.id.empty_message));
                                tv.setText("未有判頭吹雞");
                                if (joblist.size() > 0) tv.setVisibility(View.GONE);
                                else tv.setVisibility(View.VISIBLE);
                            }
                        });
                        return;
                    }
                }
            } catch (Exception e) { }

            hideBusyCover();
            showSystemMessage("不成功，請檢查網絡連線後再試");
        }
    }

    /**
     * Posts job_id=currJobID to the reject endpoint. On "success" it removes the row and closes
     * the popup; any other status only closes the popup with no message.
     */
    private class RejectJob implements  Runnable {
        public void run() {
            try {
                List<String> p = new ArrayList<String>();
                p.add("id=" + pref.getString("UserID",""));
                p.add("session=" + pref.getString("loginSession",""));
                p.add("job_id=" + currJobID);

                String result = doPost("https://app.example//reno/jobreject/", p);
                Log.v("HERE","reject " +  result);
                if (result.length()>0) {
                    JSONObject o = new JSONObject(result);

                    if (o.getString("status").equals("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBusyCover();
                                // Removes only the first row whose job_id matches; optString gives
                                // "" for a row without job_id, so such rows never match.
                                for (int i=0;i<joblist.size();i++) if (joblist.get(i).optString("job_id").equals(currJobID)) {
                                    joblist.remove(i);
                                    break;
                                }
                                adp.notifyDataSetChanged();
                                findViewById(R.id.popup_apply_task).setVisibility(View.GONE);
                            }
                        });
                        return;

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBusyCover();
                                findViewById(R.id.popup_apply_task).setVisibility(View.GONE);
                            }
                        });
                        return;


                    }
                }
            } catch (Exception e) {}

            // Reached on an empty response or any exception, and shows a long toast on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyCover();
                    Toast.makeText(thisActivity,"不成功，請檢查網絡連線後再試",Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posts job_id=currJobID to the apply endpoint. On "success" it drops the row from the open
     * list and closes both the dialog and the popup.
     */
    private class ApplyJob implements  Runnable {
        public void run() {
            try {

                List<String> p = new ArrayList<String>();
                p.add("id=" + pref.getString("UserID",""));
                p.add("session=" + pref.getString("loginSession",""));
                p.add("job_id=" + currJobID);
                String result = doPost("https://app.example//reno/jobapply/", p);
                Log.v("HERE","apply " +  result);
                if (result.length()>0) {
                    JSONObject o = new JSONObject(result);

                    // Unlike RejectJob, a status other than "success" falls through to the failure
                    // toast.
                    if (o.getString("status").equals("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBusyCover();
                                // The same first-match removal as in RejectJob.
                                for (int i=0;i<joblist.size();i++) if (joblist.get(i).optString("job_id").equals(currJobID)) {
                                    joblist.remove(i);
                                    break;
                                }
                                adp.notifyDataSetChanged();
                                findViewById(R.id.popup_dialog).setVisibility(View.GONE);
                                findViewById(R.id.popup_apply_task).setVisibility(View.GONE);
                            }
                        });
                        return;
                    }

                }
            } catch (Exception e) {
            }
            // Covers an empty response, a non-success status and any exception.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyCover();
                    Toast.makeText(thisActivity,"不成功，請檢查網絡連線後再試",Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // polls while in foreground: reloads on new tasks, clears notifications when messages arrive
    private class refreshTimer implements Runnable {
        /**
         * cnt counts 500 ms ticks, so the notification check runs once every 12 ticks, about every
         * 6 seconds.
         */
        public void run() {
            int cnt = 0;
            while (bActivityInFg) {
                // Sleeps first, so the first check comes half a second after resume; an interrupt
                // only shortens that wait.
                try {  Thread.sleep(500); } catch (Exception e) {}
                // Checked again after the sleep so that a pause during the wait stops all work.
                if (bActivityInFg) {


                    // new_task is set outside this class. The tab currently underlined is reloaded
                    // and the flag is cleared, so each set of the flag causes one reload.
                    if (pref.getBoolean("new_task",false)) {
                        if (findViewById(R.id.left_tab_ul).getVisibility()==View.VISIBLE) new Thread(new loadJobList()).start();
                        else new Thread(new loadApplyList()).start();

                        SharedPreferences.Editor ed = pref.edit();
                        ed.remove("new_task");
                        ed.commit();
                    }

                    // Every twelfth tick the counter resets and the message check runs.
                    if (++cnt>=12) {
                        cnt = 0;


                        // Any non-zero new_messages cancels all of this app's notifications on the
                        // UI thread. The value is not reset here, so the cancel repeats every
                        // cycle while it stays non-zero.
                        if (pref.getLong("new_messages", 0) != 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationManager notifyManager =
                                            (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notifyManager.cancelAll();

                                }
                            });
                        }

                    }
                }
            }
        }
    }
}
