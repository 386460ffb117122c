/*
 * Lets a user add, edit or delete one skill entry made of a main category, a sub category, a trade
 * code and years of experience, plus a certificate number, expiry date and photo when the code
 * does not start with "RENO". Popup menus are built from the job_main and job_type lists, where
 * each job_main entry covers the inclusive job_type index range fromIdx..toIdx, and the user's
 * picks are kept in this activity's fields. When started with an "update" extra, the fields are
 * read from that JSON; a worker thread then waits for the lists, finds the matching indices and
 * fills the labels on the UI thread. Submit and delete send their requests on worker threads while
 * a busy cover is shown. They close the activity on a "success" status and show an error
 * otherwise.
 */
package com.veldatec.renohero;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AddTechCodeActivity extends BaseActivity {
    private SharedPreferences pref;
    /**
     * Index into job_main of the chosen main category, or -1 when none is chosen; it is also the
     * item id used in the main category menu.
     */
    private int mainCat = -1;
    /**
     * jobtype_id of the chosen sub category (a server id, not a list index), or -1 when none is
     * chosen; checkValid treats -1 as not chosen.
     */
    private int subCat = -1;
    /**
     * Absolute index into job_type of the chosen sub category, or -1; tech_code_select does
     * nothing while it is -1.
     */
    private int subIdx = -1;
    /**
     * Chosen trade code, empty when none is chosen; its first four characters decide whether
     * certificate details are required.
     */
    private String techcode = "";
    /**
     * Years of experience taken from the 1 to 50 menu, or -1 when unset.
     */
    private int year_exp = -1;
    /**
     * Name of an already stored certificate photo, set only in edit mode; it is used as the cache
     * key, and a non-empty value satisfies the photo check in checkValid.
     */
    private String cert_copy = "";
    private String cert_no = "";
    /**
     * Expiry date in yyyy-MM-dd form as sent to the server; it stays empty until a date today or
     * later is picked, or one is loaded for editing.
     */
    private String cert_expiry = "";
    /**
     * tech_id of the entry being edited, sent by the update and delete requests.
     */
    private String editID = "";
    /**
     * True when started with an "update" extra; submit then updates instead of adding, and the
     * delete button is shown.
     */
    private boolean bEditMode = false;
    /**
     * Newly picked certificate photo after resizing; when set it is uploaded as a JPEG with the
     * request, otherwise the request is posted without a file.
     */
    private Bitmap newCertCopy = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_techcode);

        baseSetup();

        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // bEditMode is set before parsing, so if a key is missing the activity still stays in edit
        // mode, holding only the fields read before the exception.
        if(getIntent().hasExtra("update")) {
            String updateJson = getIntent().getStringExtra("update");
            Log.v("HERE", "s="+updateJson);
            bEditMode = true;
            try {
                JSONObject json = new JSONObject(updateJson);
                editID = json.getString("tech_id");
                year_exp = json.getInt("exp_year");
                // job_type here is the jobtype_id, so only subCat is known at this point;
                // loadMainCat later derives mainCat and subIdx from it.
                subCat = json.getInt("job_type");
                techcode = json.getString("techcode");
                cert_no = json.getString("cert_no");
                cert_expiry = json.getString("cert_expiry");
                cert_copy = json.getString("cert_copy");
                // Shows or hides the certificate inputs for the loaded code even before the
                // category lists arrive.
                checkTechCodeCertDisplay();
                findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.submit_button)).setText("儲存");
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // In edit mode the cover stays up until setupEditCat hides it after the stored jobtype_id
        // has been matched.
        if(bEditMode) {
            showBusyCover();
        }
        // loadMainCat polls district until this background load has filled it.
        new Thread(new loadDistrictAndJobType()).start();
        if(bEditMode) {
            // Only edit mode needs the stored jobtype_id mapped back to menu positions.
            new Thread(new loadMainCat()).start();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onCreate already runs on the UI thread, so this runs at once and wires the same
                // listener to every id listed here.
                int[] buttons = new int[] { R.id.main_cat_select, R.id.sub_cat_select, R.id.tech_code_select,
                    R.id.exp_select, R.id.submit_button, R.id.close_button, R.id.add_cert_button, R.id.expiry_date,
                    R.id.delete_button};
                assignOnClick(findViewById(android.R.id.content), buttons, buttonClick);
            }
        });
    }
    /**
     * One shared listener for all the ids wired in onCreate; it dispatches on the view id.
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.close_button:
                    finish();
                    break;
                case R.id.main_cat_select:
                {
                    // Menu item ids are job_main indices, so the picked id can be stored directly
                    // as mainCat.
                    PopupMenu pop = new PopupMenu(thisActivity, v);
                    pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Picking a different main category clears the sub category and code,
                            // because they belong to the old range; picking the same one keeps
                            // them.
                            if(mainCat != menuItem.getItemId()) {
                                subCat = -1;
                                techcode = "";
                                ((TextView) findViewById(R.id.sub_cat_label)).setText("請選擇");
                                ((TextView) findViewById(R.id.tech_code_label)).setText("請選擇");
                            }
                            mainCat = menuItem.getItemId();
                            JobMainClass item = job_main.get(mainCat);
                            // A main category with a single sub category selects it directly
                            if(item.fromIdx == item.toIdx) {
                                try {
                                    JSONObject jobType = job_type.get(item.fromIdx);
                                    subIdx = item.fromIdx;
                                    subCat = jobType.getInt("jobtype_id");
                                    ((TextView) findViewById(R.id.sub_cat_label)).setText(jobType.getString("sub_cat"));
                                    // When either code is empty the other one is taken, so master
                                    // "" and normal "N1" gives techcode N1; when both are present
                                    // the label keeps its prompt until the user picks one through
                                    // tech_code_select.
                                    if(jobType.getString("master_code").length() == 0 || jobType.getString("normal_code").length() == 0) {
                                        if(jobType.getString("master_code").length() == 0)
                                            techcode = jobType.getString("normal_code");
                                        else
                                            techcode = jobType.getString("master_code");
                                        ((TextView)findViewById(R.id.tech_code_label)).setText(techcode);
                                        checkTechCodeCertDisplay();
                                    }
                                } catch(Exception e) {
                                }

                            }
                            ((TextView) findViewById(R.id.main_cat_label)).setText(menuItem.getTitle());
                            return false;
                        }
                    });
                    for(int i=0;i<job_main.size();i++) {
                        JobMainClass item = job_main.get(i);
                        // The order value i + 1 keeps the items in job_main order.
                        pop.getMenu().add(Menu.NONE, i, i + 1, item.mainName);
                    }

                    pop.show();
                    break;
                }
                case R.id.sub_cat_select:
                    // Does nothing until a main category is chosen, or when that category has one
                    // sub category, which was already selected automatically.
                    if(mainCat == -1)
                        return;
                    final JobMainClass item = job_main.get(mainCat);
                    if(item.fromIdx == item.toIdx)
                        return;

                    PopupMenu pop = new PopupMenu(thisActivity, v);
                    pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Item ids are job_type indices, so this compares absolute indices and
                            // clears the code only when a different row is picked.
                            if(subIdx != menuItem.getItemId()) {
                                techcode = "";
                                ((TextView) findViewById(R.id.tech_code_label)).setText("請選擇");
                            }
                            ((TextView)findViewById(R.id.sub_cat_label)).setText(menuItem.getTitle());
                            subIdx = menuItem.getItemId();
                            try {
                                JSONObject jobType = job_type.get(subIdx);
                                // subCat is the jobtype_id read from the picked row, not the menu
                                // position.
                                subCat = jobType.getInt("jobtype_id");
                                if(jobType.getString("master_code").length() == 0 || jobType.getString("normal_code").length() == 0) {
                                    if(jobType.getString("master_code").length() == 0)
                                        techcode = jobType.getString("normal_code");
                                    else
                                        techcode = jobType.getString("master_code");
                                    ((TextView)findViewById(R.id.tech_code_label)).setText(techcode);
                                    checkTechCodeCertDisplay();
                                }
                            } catch(Exception e) {
                            }
                            return false;
                        }
                    });
                    // The range is inclusive: fromIdx 4 and toIdx 6 give item ids 4, 5 and 6 with
                    // orders 1, 2 and 3. A row that fails to read is left out of the menu.
                    for(int i=item.fromIdx;i<=item.toIdx;i++) {
                        try {
                            JSONObject jobType = job_type.get(i);
                            pop.getMenu().add(Menu.NONE, i, i - item.fromIdx + 1, jobType.getString("sub_cat"));
                        } catch(Exception e) {

                        }
                    }
                    pop.show();
                    break;
                case R.id.tech_code_select:
                    if(subIdx == -1)
                        return;
                    try {
                        JSONObject sub = job_type.get(subIdx);
                        // Only offer a choice when both master and normal codes exist
                        if(sub.getString("master_code").length() == 0 || sub.getString("normal_code").length() == 0)
                            return;
                        PopupMenu pop2 = new PopupMenu(thisActivity, v);
                        pop2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Both items below share id 1, so the picked code is taken from
                                // the item title rather than the id.
                                techcode = menuItem.getTitle().toString();
                                ((TextView)findViewById(R.id.tech_code_label)).setText(menuItem.getTitle());
                                checkTechCodeCertDisplay();
                                return false;
                            }
                        });
                        pop2.getMenu().add(Menu.NONE, 1, 1, sub.getString("master_code"));
                        pop2.getMenu().add(Menu.NONE, 1, 1, sub.getString("normal_code"));
                        pop2.show();
                    } catch(Exception e) {

                    }
                    break;
                case R.id.exp_select:
                    PopupMenu pop3 = new PopupMenu(thisActivity, v);
                    pop3.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Each item id equals the number shown, so year_exp becomes that count
                            // of years.
                            year_exp = menuItem.getItemId();
                            ((TextView)findViewById(R.id.exp_label)).setText(menuItem.getTitle());
                            return false;
                        }
                    });
                    for(int i=1;i<=50;i++) {
                        pop3.getMenu().add(Menu.NONE, i, i, Integer.toString(i));
                    }
                    pop3.show();
                    break;
                case R.id.submit_button:
                    // checkValid shows its own message on failure; on success the busy cover goes
                    // up here, and the worker thread takes it down.
                    if(checkValid()) {
                        showBusyCover();
                        if(bEditMode)
                            new Thread(new updateTechCode()).start();
                        else
                            new Thread(new addNewTech()).start();
                    }
                    break;
                case R.id.add_cert_button:
                    // A photo can be added only after a trade code is set; the picked image comes
                    // back through returnImageBitmap with the tag "Cert".
                    if(techcode.length() > 0) {
                        CommonUtil.hideKeyboard(thisActivity);
                        selectImage("註冊證相片", "Cert");
                    }
                    break;
                case R.id.expiry_date:
                    Calendar cal = Calendar.getInstance();
                    // The picker opens on today's date; datePickListener rejects earlier days.
                    DatePickerDialog picker = new DatePickerDialog(thisActivity, R.style.AlertDialogCustom, datePickListener,
                            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    picker.show();
                    break;
                case R.id.delete_button:
                    // The id 1000 passed here is the one dialogResponse checks to start the
                    // delete.
                    setupDialog("是否確定刪除？", 1000, 0, 0);
                    break;

            }
        }
    };
    private DatePickerDialog.OnDateSetListener datePickListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // d is taken before the calendar, and the calendar keeps the current time of day, so
            // picking today gives a time not earlier than d and is accepted, while yesterday is
            // rejected.
            Date d = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            if(calendar.getTime().getTime() < d.getTime()) {
                showSystemMessage("不接受逾期日子");
            } else {
                try {
                    // The server gets yyyy-MM-dd, while the label shows the date converted by
                    // CommonUtil.
                    cert_expiry = format.format(calendar.getTime());
                    ((TextView)findViewById(R.id.expiry_date)).setText(CommonUtil.convertDateToChineseDate(calendar.getTime()));
                } catch(Exception e) {
                }
            }
        }
    };

    @Override
    public void dialogResponse(int id, int action) {
        // Only the delete confirmation id 1000 leads to a request, and only in edit mode, where a
        // tech_id exists.
        if(id == 1000) {
            showBusyCover();
            if(bEditMode)
                new Thread(new deleteTechCode()).start();
        }
    }
    /**
     * Runs on a worker thread. It builds form fields from the stored UserID and loginSession plus
     * the current picks, posts them, and counts only a JSON reply whose status is "success" as
     * success.
     */
    private class addNewTech implements Runnable {
        public void run() {
            try {
                List<String> params = new ArrayList();
                params.add("id="+pref.getString("UserID", ""));
                params.add("session="+pref.getString("loginSession", ""));
                params.add("job_type="+subCat);
                params.add("techcode="+techcode);
                params.add("year_exp="+year_exp);
                EditText no = findViewById(R.id.cert_no);
                // cert_no is read from the input at send time, not from the cert_no field, so
                // edits typed by the user are sent.
                params.add("cert_no="+no.getText().toString());
                params.add("cert_expiry="+cert_expiry);
                String result = "";
                if(newCertCopy != null) {
                    ByteArrayOutputStream st = new ByteArrayOutputStream();
                    // The resized bitmap is encoded as a JPEG at quality 90 and sent as the
                    // cert_copy file part.
                    newCertCopy.compress(Bitmap.CompressFormat.JPEG, 90, st);
                    byte[] bytes = st.toByteArray();
                    result = doPostUpload("https://app.example//user/addtechcode/", params, "cert_copy", bytes);
                } else
                    result = doPost("https://app.example//user/addtechcode/", params);
                boolean bSuccess = false;
                // An empty reply, invalid JSON or a missing status all count as failure.
                if(result.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if(json.getString("status").equals("success"))
                            bSuccess = true;
                    }  catch(Exception e) { }
                }
                if(bSuccess) {
                    // Closing the activity and hiding the cover are UI work, so they are posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideBusyCover();
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNetworkError("新增技能");
                            hideBusyCover();
                        }
                    });
                }
            } catch(Exception e) {

            }
        }
    }
    /**
     * Works like addNewTech, but also sends tech_id so the server changes the stored entry, and
     * reports a different error label on failure.
     */
    private class updateTechCode implements Runnable {
        public void run() {
            try {
                List<String> params = new ArrayList();
                params.add("id="+pref.getString("UserID", ""));
                params.add("session="+pref.getString("loginSession", ""));
                params.add("tech_id="+editID);
                params.add("job_type="+subCat);
                params.add("techcode="+techcode);
                params.add("year_exp="+year_exp);
                EditText no = findViewById(R.id.cert_no);
                params.add("cert_no="+no.getText().toString());
                params.add("cert_expiry="+cert_expiry);
                String result = "";
                if(newCertCopy != null) {
                    ByteArrayOutputStream st = new ByteArrayOutputStream();
                    newCertCopy.compress(Bitmap.CompressFormat.JPEG, 90, st);
                    byte[] bytes = st.toByteArray();
                    // With no new photo the plain post is used, so the stored cert_copy is left as
                    // it is on the server side.
                    result = doPostUpload("https://app.example//user/updatetechcode/", params, "cert_copy", bytes);
                } else
                    result = doPost("https://app.example//user/updatetechcode/", params);
                boolean bSuccess = false;
                if(result.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if(json.getString("status").equals("success"))
                            bSuccess = true;
                    }  catch(Exception e) { }
                }
                if(bSuccess) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideBusyCover();
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNetworkError("更新技能");
                            hideBusyCover();
                        }
                    });
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    private class deleteTechCode implements Runnable {
        public void run() {
            try {
                List<String> params = new ArrayList();
                params.add("id="+pref.getString("UserID", ""));
                params.add("session="+pref.getString("loginSession", ""));
                params.add("tech_id="+editID);
                // The delete request carries only the user, the session and the tech_id.
                String result = doPost("https://app.example//user/deletetechcode/", params);
                // The length check stops an empty reply from being parsed; a parse error jumps to
                // the catch and then to the error path below.
                if(result.length() > 0 && new JSONObject(result).getString("status").equals("success")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideBusyCover();
                            finish();
                        }
                    });
                    // Returning skips the error message; every other outcome, including any
                    // exception, reaches the error message below.
                    return;
                }
            } catch(Exception e) {

            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNetworkError("刪除技能");
                    hideBusyCover();
                }
            });
        }
    }

    private class loadMainCat implements Runnable {
        public void run() {
            // Wait until the district and job type lists have been loaded
            while(district.size() == 0) {
                try {
                    Thread.sleep(1000);
                } catch(Exception e) {

                }
            }
            // Each main category's range is scanned for the row whose jobtype_id equals the stored
            // subCat. The first match sets subIdx and mainCat and passes that row to setupEditCat.
            for(int i=0;i<job_main.size();i++) {
                JobMainClass item = job_main.get(i);
                for(int j=item.fromIdx;j<=item.toIdx;j++) {
                    try {
                        JSONObject jobType = job_type.get(j);
                        Log.v("HERE", "jobtype_id="+jobType.getInt("jobtype_id")+", subCat="+subCat);
                        if(jobType.getInt("jobtype_id") == subCat) {
                            subIdx = j;
                            mainCat = i;
                            runOnUiThread(new setupEditCat(jobType));
                            return;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Runs on the UI thread with the matched job_type row. It fills every edit-mode label from
     * that row and the fields loaded in onCreate.
     */
    private class setupEditCat implements Runnable {
        private JSONObject item;
        public setupEditCat(JSONObject o) {
            item = o;
        }
        public void run() {
            try {
                ((TextView)findViewById(R.id.sub_cat_label)).setText(item.getString("sub_cat"));
                ((TextView)findViewById(R.id.main_cat_label)).setText(item.getString("main_cat"));
                ((TextView)findViewById(R.id.tech_code_label)).setText(techcode);
                ((TextView)findViewById(R.id.exp_label)).setText(Integer.toString(year_exp));
                ((EditText)findViewById(R.id.cert_no)).setText(cert_no);
                // An empty expiry shows the prompt text; a stored one is in SQL date form and is
                // converted for display.
                if(cert_expiry.length() == 0)
                    ((TextView)findViewById(R.id.expiry_date)).setText("請選擇註冊證限期日");
                else
                    ((TextView)findViewById(R.id.expiry_date)).setText(CommonUtil.convertSQLDateToChineseDate(cert_expiry));
                if(cert_copy.length() > 0) {
                    // Starts caching the stored photo by name, then loadCertCopy polls the cache
                    // until the file appears.
                    doCacheImage(cert_copy);
                    new Thread(new loadCertCopy()).start();
                }
                // This hides the cover raised in onCreate for edit mode.
                hideBusyCover();
            } catch(Exception e) {

            }
        }
    }
    private class loadCertCopy implements Runnable {
        public void run() {
            try {
                // Poll until the cached certificate image is available
                while(findViewById(R.id.cert_copy) != null) {
                    String fn = cacheTools.getCachedFileName(cert_copy);
                    if(cacheTools.fileExist(thisActivity, fn)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String fn = cacheTools.getCachedFileName(cert_copy);
                                    // Decoding and setting the image happen on the UI thread,
                                    // inside the posted Runnable.
                                    Bitmap bmp = BitmapFactory.decodeStream(cacheTools.getFileInputStream(thisActivity, fn));
                                    ImageView cert = findViewById(R.id.cert_copy);
                                    cert.setImageBitmap(bmp);
                                } catch(Exception e) {

                                }
                            }
                        });
                        return;
                    }
                    Log.v("HERE", "HERE "+cert_copy);
                    try { Thread.sleep(1000); } catch(Exception e) { }
                }
            } catch(Exception e) {

            }
        }
    }
    // RENO codes need no registration certificate details
    private void checkTechCodeCertDisplay() {
        // For non-RENO codes the rows holding the certificate number and expiry date (the inputs'
        // parents, so labels go with them) and the add button are shown, and warm_greeting is
        // hidden. RENO codes get the reverse.
        if(!techcode.substring(0, 4).equals("RENO")) {
            ((View)findViewById(R.id.cert_no).getParent()).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.expiry_date).getParent()).setVisibility(View.VISIBLE);
            findViewById(R.id.add_cert_button).setVisibility(View.VISIBLE);
            findViewById(R.id.warm_greeting).setVisibility(View.GONE);
        } else {
            ((View)findViewById(R.id.cert_no).getParent()).setVisibility(View.GONE);
            ((View)findViewById(R.id.expiry_date).getParent()).setVisibility(View.GONE);
            findViewById(R.id.add_cert_button).setVisibility(View.GONE);
            findViewById(R.id.warm_greeting).setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void returnImageBitmap(String tag, Bitmap bmpIn) {
        // Only the tag passed to selectImage for the certificate is handled.
        if(tag.equals("Cert")) {
            // The image passes through CommonUtil.resizeBitmap with 1024 and 768 before it is
            // shown. That same bitmap is what the submit threads upload.
            newCertCopy = CommonUtil.resizeBitmap(bmpIn, 1024, 768);
            ImageView cert = findViewById(R.id.cert_copy);
            cert.setImageBitmap(newCertCopy);
        }
    }
    /**
     * Checks the fields in order and shows a message only for the first one missing. For non-RENO
     * codes it then needs a number, an expiry date and a photo, where a stored cert_copy from edit
     * mode counts as the photo.
     */
    private boolean checkValid() {
        boolean bRet = true;
        if(mainCat == -1) {
            showSystemMessage("請選擇工種");
            bRet = false;
        } else if(subCat == -1) {
            showSystemMessage("請選擇分頸");
            bRet = false;
        } else if(techcode.length() == 0) {
            showSystemMessage("請選擇技工牌照");
            bRet = false;
        } else if(year_exp == -1) {
            showSystemMessage("請選擇年資");
            bRet = false;
        } else if(!techcode.substring(0, 4).equals("RENO")) {
            EditText no = findViewById(R.id.cert_no);
            if(no.getText().length() <= 0) {
                showSystemMessage("請選註冊證編號");
                bRet=  false;
                // Focus moves to the empty number field so the user can type at once.
                no.requestFocus();
            } else {
                if(cert_expiry.length() <= 0) {
                    showSystemMessage("請選註冊證限期");
                    bRet = false;
                } else {
                    if(cert_copy.length() <= 0 && newCertCopy == null) {
                        showSystemMessage("請選擇註冊證相片");
                        bRet = false;
                    }
                }
            }
        }
        return bRet;
    }
}
