/*
 * Shows the user's skill entries as a tappable list, along with a count of the entries and of
 * those carrying a certificate copy, and opens AddTechCodeActivity to add or edit one. On create
 * it starts the district and job-type load and a cache read; the cache read draws the last saved
 * list at once and then starts a network fetch, and every resume starts another fetch. Both the
 * fetch and the cache read build their rows off the UI thread and hand them to InsertTechCodes on
 * the UI thread, which replaces techcodes and certCount and rebuilds the views. A successful fetch
 * rewrites the "techcode" cache entry that the next launch reads.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTechActivity extends BaseActivity {
    private SharedPreferences pref;
    /**
     * Rows of the list on screen, in display order. View tags hold indexes into it, so it is
     * replaced only on the UI thread, at the same time as the views.
     */
    private List<JSONObject> techcodes = new ArrayList<JSONObject>();
    private List<JSONObject> certlist = new ArrayList<JSONObject>();
    /**
     * Number of rows whose cert_copy is non-empty. It is set together with techcodes.
     */
    private int certCount = 0;
    /**
     * Set while a tech_list fetch runs. A fetch started in the meantime, such as the one from the
     * cache read overlapping the one from onResume, returns without doing anything.
     */
    private boolean bLoading = false;

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All four add buttons open the same add screen with no extra, and skip and close both
            // just finish. add_promo and add_design are wired in onCreate but match no case here,
            // so tapping them does nothing.
            switch (v.getId()) {
                case R.id.insert_tech_code:
                case R.id.insert_cert:
                case R.id.add_tech_code:
                case R.id.add_tech_cert: {
                    Intent it = new Intent(thisActivity, AddTechCodeActivity.class);
                    UserTechActivity.this.startActivityWithBusyView(it);
                    break;
                }
                case R.id.skip_button:
                case R.id.close_button: {
                    UserTechActivity.this.finish();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        baseSetup();
        pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // The hints and the skip button belong to the registration flow; without a true "register"
        // extra they are hidden.
        if (!this.getIntent().getBooleanExtra("register", false)) {
            findViewById(R.id.register_hints).setVisibility(View.GONE);
            findViewById(R.id.skip_button).setVisibility(View.GONE);
        }

        int[] buttons = {R.id.insert_cert, R.id.insert_tech_code, R.id.add_promo, R.id.add_design,
                R.id.add_tech_cert, R.id.add_tech_code,
                R.id.skip_button, R.id.close_button};
        assignOnClick(findViewById(android.R.id.content), buttons, buttonClick);
        // This runs on its own thread alongside the cache read, so there is no set order between
        // the two loads.
        new Thread(new BaseActivity.loadDistrictAndJobType()).start();
        new Thread(new loadCachedTechList()).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so the list is reloaded after returning from
        // AddTechCodeActivity.
        new Thread(new loadTechCode()).start();
    }

    private void setTechCountText() {
        TextView tv = (TextView) findViewById(R.id.tech_count_text);
        // The text shows the row count and the certificate count; for example, three rows of which
        // two have a cert_copy read 3 and 2. fromHtml renders the red font tags.
        tv.setText(fromHtml("你已成功新增 <font color=#ff0000>" + techcodes.size() + "</font> 項技能和 <font color=#ff0000>" + certCount + "</font> 張註冊證："));
    }

    private class loadTechCert implements Runnable {
        @Override
        public void run() {
            try {
                List<String> p = new ArrayList<String>();
                p.add("id=" + pref.getString("UserID", ""));
                p.add("session=" + pref.getString("loginSession", ""));
                p.add("userid=" + pref.getString("UserID", ""));
                String result = doPost("https://api.example//user/cert_list/", p);
                Log.v("HERE", "techcert=" + result);
                if (result.length() > 0) {
                    JSONObject o = new JSONObject(result);
                    if (o.getString("status").equals("success")) {
                        JSONArray a = o.getJSONArray("docs");
                        certlist.clear();
                        for (int i = 0; i < a.length(); i++) {
                            JSONObject o1 = a.getJSONObject(i);
                            certlist.add(o1);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setTechCountText();
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Fetches tech_list for the stored user ID and session, caches the raw reply, counts the rows
     * with a non-empty cert_copy, and passes the rows and the count to InsertTechCodes on the UI
     * thread.
     */
    private class loadTechCode implements Runnable {
        @Override
        public void run() {
            try {
                if (!bLoading) {
                    bLoading = true;
                    List<String> p = new ArrayList<String>();
                    p.add("id=" + pref.getString("UserID", ""));
                    p.add("session=" + pref.getString("loginSession", ""));
                    p.add("userid=" + pref.getString("UserID", ""));
                    String result = doPost("https://api.example//user/tech_list/", p);
                    Log.v("HERE", "techcode=" + result);
                    // An empty reply, or a status other than success, leaves both the list and the
                    // cache as they are.
                    if (result.length() > 0) {
                        JSONObject o = new JSONObject(result);
                        if (o.getString("status").equals("success")) {
                            // The whole reply is cached before docs is parsed, so
                            // loadCachedTechList can parse it the same way next time.
                            cacheTools.writeFile(thisActivity, result, "techcode");
                            JSONArray a = o.getJSONArray("docs");
                            // Rows are collected in a new list rather than in techcodes, because
                            // only the UI thread changes techcodes while its views index into it.
                            List<JSONObject> rows = new ArrayList<JSONObject>();
                            int certs = 0;
                            for (int i = 0; i < a.length(); i++) {
                                JSONObject o1 = a.getJSONObject(i);
                                // getString throws for a row without cert_copy, which drops the
                                // whole reply and clears bLoading in the catch.
                                if (o1.getString("cert_copy").length() > 0) {
                                    certs += 1;
                                }
                                rows.add(o1);
                            }
                            runOnUiThread(new InsertTechCodes(rows, certs));
                        }
                    }
                    bLoading = false;
                }
            } catch (Exception e) {
                // Clearing the flag on failure lets the next resume try again.
                bLoading = false;
            }
        }
    }

    /**
     * Shows the list saved by the last successful fetch before the network answers. With no cache
     * file, nothing is drawn and no fetch starts here, which leaves onResume's fetch to fill the
     * list.
     */
    private class loadCachedTechList implements Runnable {
        @Override
        public void run() {
            try {
                if (cacheTools.fileExist(thisActivity, "techcode")) {
                    JSONObject o = new JSONObject(cacheTools.readFile(thisActivity, "techcode"));
                    List<JSONObject> rows = new ArrayList<JSONObject>();
                    int certs = 0;
                    JSONArray a = o.getJSONArray("docs");
                    for (int i = 0; i < a.length(); i++) {
                        JSONObject o1 = a.getJSONObject(i);
                        if (o1.getString("cert_copy").length() > 0) {
                            certs += 1;
                        }
                        rows.add(o1);
                    }
                    runOnUiThread(new InsertTechCodes(rows, certs));
                    // Started after the cached rows are posted, so the fresh reply replaces them.
                    // If onResume's fetch is still running, bLoading makes this one skip.
                    new Thread(new loadTechCode()).start();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies a row list on the UI thread: it replaces techcodes and certCount, then rebuilds
     * tech_list with one centred text view, showing main and sub category, for each row whose
     * job_type matches a jobtype_id in job_type.
     */
    private class InsertTechCodes implements Runnable {
        private List<JSONObject> rows;
        private int certs;

        public InsertTechCodes(List<JSONObject> r, int c) {
            rows = r;
            certs = c;
        }

        @Override
        public void run() {
            techcodes.clear();
            techcodes.addAll(rows);
            certCount = certs;
            ((LinearLayout) findViewById(R.id.tech_list)).removeAllViews();
            // A row with no matching job type gets no view but still counts in both totals.
            for (int i = 0; i < techcodes.size(); i++) {
                try {
                    JSONObject o = techcodes.get(i);
                    for (int j = 0; j < job_type.size(); j++) {
                        JSONObject o1 = job_type.get(j);
                        if (o.getInt("job_type") == o1.getInt("jobtype_id")) {
                            String s = o1.getString("main_cat") + ", " + o1.getString("sub_cat");

                            TextView tv = new TextView(thisActivity);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.setMargins(0, 2, 0, 2);
                            tv.setBackgroundResource(R.drawable.white_btn);
                            tv.setPadding(5, 10, 5, 10);
                            tv.setText(s);
                            tv.setTextSize(18);
                            tv.setTextColor(0xFF000000);
                            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            tv.setBackgroundResource(R.drawable.white_btn);
                            ((LinearLayout) findViewById(R.id.tech_list)).addView(tv, lp);
                            // The tag keeps the row index, not the JSON, so the click reads the
                            // row from techcodes when it happens.
                            tv.setTag(Integer.toString(i));
                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        int pos = Integer.parseInt((String) v.getTag());
                                        JSONObject o = techcodes.get(pos);
                                        Intent it = new Intent(thisActivity, AddTechCodeActivity.class);
                                        // The row's JSON goes along as the "update" extra, whereas
                                        // the add buttons send no extra.
                                        it.putExtra("update", o.toString());
                                        startActivityWithBusyView(it);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            // Stopping at the first matching job type draws each row at most once.
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
            setTechCountText();

        }
    }

}
