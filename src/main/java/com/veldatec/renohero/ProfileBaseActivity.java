/*
 * Runs a profile form that either registers a new account or edits the saved one, depending on the
 * flag passed to profileBaseSetup. Focus-loss listeners start background threads that ask the
 * server whether the user name, email or phone is free, and they record the answers in the boolean
 * flags that formValid later reads. Pressing save validates the form and then runs
 * UserProfileUpload on a worker thread. That thread posts the fields, plus the avatar if one was
 * picked, then uploads each card photo, writes the profile to SharedPreferences, and reports the
 * outcome through SaveProfileResult. Images come back through returnImageBitmap, keyed by tag,
 * while expiry dates and the district are set by pickers; the UI thread and the workers share all
 * of this state through the fields.
 */
package com.veldatec.renohero;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Base screen for the registration and profile-editing layouts; profileBaseSetup must be called
 * after a layout holding every view id used here is in place.
 */
public class ProfileBaseActivity extends BaseActivity {

    private String countryID = "";
    private int    genderID  = -1;
    /**
     * District id chosen in the popup or loaded from preferences; -1 means none has been chosen,
     * and formValid rejects that only for user type 2.
     */
    private int    districtID = -1;
    /**
     * User type 2 keeps the hints visible and makes company name, company address and district
     * required; the value is sent to the server only when registering.
     */
    private int	   userType = 0;
    private int	   age_range = 0;
    /**
     * Availability flags: each is cleared when its field loses focus and set to true only by its
     * background check, when the server answers status success and result ok.
     */
    private boolean bUserNameOK = false;
    private boolean bEmailOK = false;
    private boolean bPhoneOK = false;
    private String professionID = "";
    private String interestsID = "";
    /**
     * View id of the popup currently open, so popupSelect can tell which picker an item came from.
     */
    private int	   currentPopup = -1;

    private List<JSONObject> interestsList = new ArrayList<JSONObject>();
    private List<String> professionList = new ArrayList<String>();


    /**
     * Avatar picked in this session; it is uploaded only when the flag is true and the bitmap is
     * non-null.
     */
    private boolean    bAvatorLoaded = false;
    private Bitmap	   avatorBitmap = null;
    /**
     * Card photos, each stored after being resized by returnImageBitmap and uploaded separately
     * once the profile itself has been saved.
     */
    private boolean    bWCardLoaded = false;
    private Bitmap	   wcardBitmap = null;
    private boolean    bGCardLoaded = false;
    private Bitmap	   gcardBitmap = null;

    private Bitmap	   specBitmap = null;
    private boolean    bSpecCardLoaded = false;

    /**
     * True in edit mode, set by profileBaseSetup as the inverse of its bNew argument.
     */
    private boolean    bEditProfile = false;
    /**
     * In registration mode, chooses whether the picked avatar preview appears on the library
     * button or the camera button.
     */
    private boolean    showOnLibrarayButton = false;

    /**
     * Expiry dates stay null until picked or loaded from preferences; only non-null ones are sent
     * and stored.
     */
    private Date       wcardExpiry = null;
    private Date       gcardExpiry = null;
    private Date       scardExpiry = null;

    /**
     * Year-month-day pattern with zero-padded month and day, used both for server fields and for
     * the preference strings that setupFields parses back.
     */
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    public ProfileBaseActivity() {
    }

    /**
     * Any exception is swallowed, so an id missing from the current layout (findViewById returns
     * null) is silently ignored instead of crashing the screen.
     */
    private void setVisible(int id, boolean bVisible)
    {
        try {
            View v = findViewById(id);
            v.setVisibility((bVisible)?View.VISIBLE:View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Prepares the form: bNew true gives registration with availability checks on name and email,
     * while false gives edit mode with the identity fields locked and the saved values filled in.
     */
    public void profileBaseSetup(boolean bNew)
    {
        bEditProfile = !bNew;
        EditText ed;

        // Fetched before the branch so that edit mode can disable the user-name field further
        // down.
        ed = (EditText)findViewById(R.id.user_name);
        if (!bEditProfile ) {
            ((EditText)findViewById(R.id.user_name)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        // The flag is cleared before the thread starts, so a save made before the
                        // server replies reports the name as taken.
                        bUserNameOK = false;
                        new Thread(new checkExistUserName()).start();
                    }
                }
            });

            ((EditText)findViewById(R.id.user_email)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        bEmailOK = false;
                        new Thread(new checkExistEmail()).start();
                    }
                }
            });
            ((Button)findViewById(R.id.save_button)).setText("註冊");
        } else {
            // In edit mode the saved phone is assumed valid; the phone listener re-checks it only
            // when the number changes.
            bPhoneOK = true;
            setVisible(R.id.avator_container, true);
            boolean bLoaded = false;
            // The cached avatar is decoded at 80 by 80; if it is missing or fails to load, the
            // default drawable is shown instead.
            if (cacheTools.fileExist(thisActivity, "avator")) {
                try {
                    String fName = cacheTools.getCacheAbsFileName(thisActivity, "avator");

                    Bitmap b = CommonUtil.loadBitmapFile(fName, 80, 80);
                    ((RoundImageView)findViewById(R.id.user_avator)).setImageBitmap(b);
                    bLoaded = true;
                } catch (Exception e1) {

                }
            }
            if (!bLoaded) {
                ((RoundImageView)findViewById(R.id.user_avator)).setImageResource(R.drawable.small_hero);
            }
            // In edit mode the photo panel is hidden, and tapping the avatar itself opens the
            // picker, because setButtonClick registers the avatar view only in edit mode.
            setVisible(R.id.photo_panel, false);

            try {
                ((TextView)findViewById(R.id.profile_title)).setText("你的個人資料");
            } catch (Exception e1) {

            }
            // User name and email cannot be changed in edit mode, and the password rows are
            // hidden; UserProfileUpload then sends id and session in place of the user name.
            if (ed != null)
                ed.setEnabled(false);

            ed = (EditText)findViewById(R.id.user_email);
            ed.setEnabled(false);

            setVisible(R.id.password_title, false);
            setVisible(R.id.user_password, false);
            setVisible(R.id.repassword_title, false);
            setVisible(R.id.user_repassword, false);

        }

        ((EditText)findViewById(R.id.user_phone)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    SharedPreferences sh = thisActivity.getSharedPreferences(thisActivity.getPackageName(), Context.MODE_PRIVATE);

                    // When registering, the check always runs; when editing, it runs only if the
                    // number differs, ignoring case, from the saved UserPhone, so an unchanged
                    // number keeps bPhoneOK true.
                    if (!bEditProfile || !sh.getString("UserPhone", "").equalsIgnoreCase(((EditText) findViewById(R.id.user_phone)).getText().toString())) {
                        bPhoneOK = false;
                        new Thread(new checkExistPhone()).start();
                    }
                }
            }
        });
        // Starts the district and job-type loader on its own thread and, in edit mode, queues
        // setupFields onto the UI thread, because it touches views.
        new Thread(new Runnable() {
            public void run() {
                new Thread(new loadDistrictAndJobType()).start();
                if (bEditProfile)
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setupFields();
                        }
                    });
            }
        }).start();
        // Installs the shared click handler and sets cropping as the default for image picks.
        setButtonClick();
        setMediaCrop(true);
    }

    /**
     * For any type other than 2 the hints are hidden; nothing here shows them again.
     */
    public void setUserType(int t)
    {
    	userType = t;
    	if (t != 2) {
            findViewById(R.id.profile_hints).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Fills the form from the preference keys that saveUserProfile writes, and loads any cached
     * avatar and card images.
     */
    private void setupFields()
    {
        SharedPreferences sh = thisActivity.getSharedPreferences(thisActivity.getPackageName(), Context.MODE_PRIVATE);

        ((EditText)findViewById(R.id.user_name)).setText(sh.getString("UserName", ""));
        ((EditText)findViewById(R.id.display_name)).setText(sh.getString("DisplayName", ""));
        ((EditText)findViewById(R.id.user_email)).setText(sh.getString("UserEmail", ""));
        ((EditText)findViewById(R.id.company_address)).setText(sh.getString("UserAddress", ""));
        ((EditText)findViewById(R.id.company_name)).setText(sh.getString("UserCompany", ""));
        if (cacheTools.fileExist(thisActivity, "avator")) {
            try {
                String fName = cacheTools.getCacheAbsFileName(thisActivity, "avator");

                Bitmap b = CommonUtil.loadBitmapFile(fName, 80, 80);
                ((RoundImageView)findViewById(R.id.user_avator)).setImageBitmap(b);
            } catch (Exception e) {

            }
        }

        // A missing UserDistrict reads as 0; the label changes only if some district entry has a
        // matching district_id, otherwise it keeps its layout text.
        int		idx = sh.getInt("UserDistrict", 0);
        districtID = idx;
        for (int i=0; i<district.size(); i++) {
            try {
                JSONObject o = district.get(i);
                int id = o.getInt("district_id");
                if (idx == id) {
                    ((TextView)findViewById(R.id.district_label)).setText(o.getString("sub_area"));
                    break;
                }
            } catch (Exception e) {

            }
        }

        ((EditText)findViewById(R.id.user_phone)).setText(sh.getString("UserPhone", ""));
        // The stored type replaces whatever setUserType set earlier, which matters for the company
        // and district rules in formValid.
        userType = sh.getInt("UserType", 0);

        // Card previews are decoded at 640 by 480, while new picks are resized to 1024 by 768 in
        // returnImageBitmap.
        if (cacheTools.fileExist(thisActivity, "white_card")) {
            try {
                String fName = cacheTools.getCacheAbsFileName(thisActivity, "white_card");

                Bitmap b = CommonUtil.loadBitmapFile(fName, 640,480);
                ((ImageView)findViewById(R.id.white_card_image)).setImageBitmap(b);
            } catch (Exception e) {

            }
        }

        if (cacheTools.fileExist(thisActivity, "green_card")) {
            try {
                String fName = cacheTools.getCacheAbsFileName(thisActivity, "green_card");

                Bitmap b = CommonUtil.loadBitmapFile(fName, 640, 480);
                ((ImageView)findViewById(R.id.green_card_image)).setImageBitmap(b);
            } catch (Exception e) {

            }
        }

        if (cacheTools.fileExist(thisActivity, "spec_card")) {
            try {
                String fName = cacheTools.getCacheAbsFileName(thisActivity, "spec_card");

                Bitmap b = CommonUtil.loadBitmapFile(fName, 640, 480);
                ((ImageView)findViewById(R.id.spec_card_image)).setImageBitmap(b);
            } catch (Exception e) {

            }
        }

        ((EditText)findViewById(R.id.white_card_no)).setText(sh.getString("UserWCardNo", ""));
        ((EditText)findViewById(R.id.green_card_no)).setText(sh.getString("UserGCardNo", ""));
        ((EditText)findViewById(R.id.spec_card_no)).setText(sh.getString("UserSCardNo", ""));

        // The stored string is parsed back into the Date field so that a later save sends it
        // again; if parsing fails, the field stays null and the label is left unchanged.
        if (sh.getString("UserWCardExpiry", "").length() > 0) {
            try {
                wcardExpiry = dbDF.parse(sh.getString("UserWCardExpiry", ""));
                ((TextView)findViewById(R.id.white_card_expiry)).setText(CommonUtil.convertSQLDateToChineseDate(sh.getString("UserWCardExpiry", "")));
            } catch (Exception e) {

            }
        }

        if (sh.getString("UserGCardExpiry", "").length() > 0) {
            try {
                gcardExpiry = dbDF.parse(sh.getString("UserGCardExpiry", ""));
                ((TextView)findViewById(R.id.green_card_expiry)).setText(CommonUtil.convertSQLDateToChineseDate(sh.getString("UserGCardExpiry", "")));
            } catch (Exception e) {

            }
        }

        if (sh.getString("UserSCardExpiry", "").length() > 0) {
            try {
                scardExpiry = dbDF.parse(sh.getString("UserSCardExpiry", ""));
                ((TextView)findViewById(R.id.spec_card_expiry)).setText(CommonUtil.convertSQLDateToChineseDate(sh.getString("UserSCardExpiry", "")));
            } catch (Exception e) {

            }
        }
    }

    /**
     * Restores each title marked by setErrorMessage: its tag holds the original text, and clearing
     * the tag makes a second reset a no-op for that title.
     */
    private void resetErrorMessages()
    {
        int[]  ids = new int[] {
                R.id.username_title, R.id.password_title, R.id.repassword_title,
                R.id.displayname_title, R.id.email_title, R.id.district_title,
                R.id.company_address_title, R.id.company_title, R.id.phone_title,
        };

        for (int i=0; i<ids.length; i++) {
            TextView tv = (TextView)findViewById(ids[i]);
            if (tv.getTag() != null) {
                String s = tv.getTag().toString();
                tv.setText(s);
                tv.setTextColor(getColorResource(android.R.color.black));
                tv.setBackgroundColor(getColorResource(android.R.color.transparent));
    
                tv.setTag(null);
            }
        }
    }

    /**
     * The current title text is saved in the tag before it is overwritten. formValid resets first
     * and marks each title at most once, so the tag always holds the original label.
     */
    private void setErrorMessage(int id, String msg)
    {
        TextView tv = (TextView)findViewById(id);
        tv.setTag(tv.getText().toString());

        tv.setTextColor(getColorResource(android.R.color.white));
        tv.setBackgroundColor(getColorResource(R.color.renored));
        tv.setText(msg);
    }

    /**
     * Checks every field and marks each failure, but moves focus only to the first failing field,
     * because each requestFocus is guarded by bValid while it is still true. The busy cover is
     * hidden on every failure because the save click showed it before this call.
     */
    private boolean formValid()
    {
        boolean        	bValid = true;
        EditText        ed,ed1;

        ed = (EditText)findViewById(R.id.user_name);

        resetErrorMessages();
        // Only registration checks the user name and both password fields.
        if (!bEditProfile) {

            if (ed.getText().length() == 0) {
                hideBusyCover();
                setErrorMessage(R.id.username_title, "請輸入帳戶名稱");

                if (bValid)
                    ed.requestFocus();
                bValid = false;
            } else if (!bUserNameOK) {
                hideBusyCover();
                setErrorMessage(R.id.username_title, "帳戶名稱已經註冊");

                if (bValid)
                    ed.requestFocus();
                bValid = false;
            }

            ed = (EditText)findViewById(R.id.user_password);
            if (ed.getText().length() == 0) {
                hideBusyCover();
                setErrorMessage(R.id.password_title, "請輸入密碼");

                if (bValid)
                    ed.requestFocus();
                bValid = false;
            }
            ed1 = (EditText)findViewById(R.id.user_repassword);
            if (ed1.getText().length() == 0) {
                hideBusyCover();
                setErrorMessage(R.id.repassword_title, "請輸入密碼");

                if (bValid)
                    ed1.requestFocus();
                bValid = false;
            } else {
                if (!ed1.getText().toString().equals(ed.getText().toString())) {
                    hideBusyCover();
                    setErrorMessage(R.id.repassword_title, "確認密碼不符");

                    // A mismatch marks the confirm title, but focus goes to the first password
                    // field.
                    if (bValid)
                        ed.requestFocus();
                    bValid = false;
                }
            }
        }
        ed1 = (EditText)findViewById(R.id.display_name);
        if (ed1.getText().length() == 0) {
            hideBusyCover();
            setErrorMessage(R.id.displayname_title, "請輸入姓名");

            if (bValid)
                ed1.requestFocus();
            bValid = false;
        }
        ed = (EditText)findViewById(R.id.user_phone);
        if (ed.getText().length() == 0) {
            hideBusyCover();
            setErrorMessage(R.id.phone_title, "請輸入電話");

            if (bValid)
                ed.requestFocus();
            bValid = false;
        } else if (!bPhoneOK) {
            hideBusyCover();
            setErrorMessage(R.id.phone_title, "電話號碼已經註冊");

            if (bValid)
                ed.requestFocus();
            bValid = false;
        }
        EditText ed2 = (EditText)findViewById(R.id.company_name);
        if (ed2.getText().length() == 0 && userType == 2) {
            hideBusyCover();
            setErrorMessage(R.id.company_title, "請輸入公司名稱");

            if (bValid)
                ed2.requestFocus();
            bValid = false;
        }
        ed2 = (EditText)findViewById(R.id.company_address);
        if (ed2.getText().length() == 0 && userType == 2) {
            hideBusyCover();
            setErrorMessage(R.id.company_address_title, "請輸入公司地址");

            if (bValid)
                ed2.requestFocus();
            bValid = false;
        }

        // A missing district is marked, but no field receives focus for it.
        if (districtID == -1 && userType == 2) {
            hideBusyCover();
            setErrorMessage(R.id.district_title, "請撰擇區域");
            bValid = false;
        }
        if (!bEditProfile) {
            ed = (EditText)findViewById(R.id.user_email);

            if (ed.getText().length() == 0) {
                hideBusyCover();
                setErrorMessage(R.id.email_title, "請輸入有效電郵");

                if (bValid)
                    ed.requestFocus();
                bValid = false;
            } else {
                if (!ed.getText().toString().matches("^[A-Za-z0-9](([_\\.\\-]?[a-zA-Z0-9]+)*)@([A-Za-z0-9]+)(([\\.\\-]?[a-zA-Z0-9]+)*)\\.([A-Za-z]{2,})$")) {
                    hideBusyCover();
                    setErrorMessage(R.id.email_title, "請輸入有效電郵");

                    if (bValid)
                        ed.requestFocus();
                    bValid = false;
                } else if (!bEmailOK) {
                    hideBusyCover();
                    setErrorMessage(R.id.email_title, "電郵已經註冊");

                    if (bValid)
                        ed.requestFocus();
                    bValid = false;
                }
            }
        }

        return bValid;
    }

    /**
     * Receives a picked image under the tag set by setMediaTag or selectImage; a null bitmap
     * leaves every field unchanged.
     */
    @Override
    public void returnImageBitmap(String tag, Bitmap bmp)
    {
        if (tag.equals("AVATOR")) {
            if (bmp != null) {
                avatorBitmap = bmp;
                bAvatorLoaded = true;

                // Edit mode previews the avatar in the round view; registration shows it on
                // whichever button started the pick.
                if (bEditProfile) {
                    ((RoundImageView)findViewById(R.id.user_avator)).setImageBitmap(bmp);
                } else {
                    if (showOnLibrarayButton) {
                        ((ImageView)findViewById(R.id.photo_button)).setImageBitmap(bmp);
                    } else {
                        ((ImageView) findViewById(R.id.camera_button)).setImageBitmap(bmp);
                    }
                }
            }
        } else if (tag.equals("GREEN_CARD")) {
            if (bmp != null) {
                // Card photos are resized before they are stored, so the later JPEG upload uses
                // the resized bitmap, while the avatar keeps the size it was returned at.
                gcardBitmap = CommonUtil.resizeBitmap(bmp, 1024,768);
                bGCardLoaded = true;

                ((ImageView)findViewById(R.id.green_card_image)).setImageBitmap(gcardBitmap);
            }
        } else if (tag.equals("WHITE_CARD")) {
            if (bmp != null) {
                wcardBitmap = CommonUtil.resizeBitmap(bmp, 1024,768);
                bWCardLoaded = true;

                ((ImageView)findViewById(R.id.white_card_image)).setImageBitmap(wcardBitmap);
            }
        } else if (tag.equals("SPEC_CARD")) {
            if (bmp != null) {
                specBitmap = CommonUtil.resizeBitmap(bmp, 1024, 768);
                bSpecCardLoaded = true;

                ((ImageView)findViewById(R.id.spec_card_image)).setImageBitmap(specBitmap);
            }
        }
    }

    /**
     * Dialog 1000 is the success dialog raised by SaveProfileResult; any button on it opens
     * UserTechActivity with register set to true and closes this screen. Other dialog ids are
     * ignored.
     */
    @Override
    public void dialogResponse(int dlgId, int btnId)
    {
        switch (dlgId) {
        case 1000:
            Intent it = new Intent(thisActivity, UserTechActivity.class);
            it.putExtra("register", true);
            startActivityWithBusyView(it);
            finish();
            break;
        }
    }

    /**
     * Called from the upload thread, so both outcomes are posted to the UI thread, and both hide
     * the busy cover that the save click showed.
     */
    public void SaveProfileResult(boolean bSuccess)
    {
        if (bSuccess) {
            runOnUiThread(new Runnable() {
                public void run() {
                    hideBusyCover();
                    setupDialog("註冊成功", 1000, 1, 0);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    hideBusyCover();
                    AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(thisActivity, R.style.AlertDialogCustom)).setTitle("註冊")
                            .setMessage("註冊不成功，請檢查網絡連線再試。")
                            .show();
                    // The panel background is applied to the dialog window after show returns the
                    // dialog.
                    dlg.getWindow().setBackgroundDrawableResource(R.drawable.dlg_panel);
                }
            });
        }
    }

    /**
     * Runs on a worker thread. An empty reply, a non-JSON reply, missing keys or any network error
     * leaves bUserNameOK false, because exceptions are swallowed.
     */
    private class checkExistUserName implements Runnable {

        @Override
        public void run()
        {
            bUserNameOK = false;
            try {
                String url = "https://api.example//user/usernameexist/";

                EditText ed = ((EditText)findViewById(R.id.user_name));

                // The typed name is URL-encoded as UTF-8 into a query parameter.
                url += "?username="+URLEncoder.encode(ed.getText().toString(), "UTF-8");
                String result = doPost(url);
                Log.v("HERE", url+"="+result);
                if (result.length() > 0) {
                    JSONObject 	o = new JSONObject(result);
                    if (o.getString("status").equalsIgnoreCase("success") && o.getString("result").equalsIgnoreCase("ok")) {
                        bUserNameOK = true;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same protocol as the user-name check, with the saved UserID sent as well; the id is an empty
     * string when none is stored.
     */
    private class checkExistPhone implements Runnable {

        @Override
        public void run()
        {
            bPhoneOK = false;
            try {
                SharedPreferences sh = thisActivity.getSharedPreferences(thisActivity.getPackageName(), Context.MODE_PRIVATE);

                String url = "https://api.example//user/phoneexist/";

                EditText ed = ((EditText)findViewById(R.id.user_phone));

                // Both phone and id are URL-encoded as UTF-8.
                url += "?phone="+URLEncoder.encode(ed.getText().toString(), "UTF-8")+"&id="+URLEncoder.encode(sh.getString("UserID", ""), "UTF-8");
                String result = doPost(url);
                Log.v("HERE", url+"="+result);
                if (result.length() > 0) {
                    JSONObject 	o = new JSONObject(result);
                    if (o.getString("status").equalsIgnoreCase("success") && o.getString("result").equalsIgnoreCase("ok")) {
                        bPhoneOK = true;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same protocol as the user-name check; here a failure prints its stack trace, and bEmailOK
     * stays false.
     */
    private class checkExistEmail implements Runnable {

        @Override
        public void run()
        {
            bEmailOK = false;
            try {
                String url = "https://api.example//user/emailexist/";

                EditText ed = ((EditText)findViewById(R.id.user_email));

                url += "?email="+URLEncoder.encode(ed.getText().toString(), "UTF-8");
                String result = doPost(url);
                Log.v("HERE", url+"="+result);
                if (result.length() > 0) {
                    JSONObject 	o = new JSONObject(result);
                    if (o.getString("status").equalsIgnoreCase("success") && o.getString("result").equalsIgnoreCase("ok")) {
                        bEmailOK = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Worker that saves the profile; the avatar bitmap is captured when save is pressed.
     */
    private class UserProfileUpload implements Runnable {

        Bitmap      tBitmap = null;

        public UserProfileUpload(Bitmap b)
        {
            tBitmap = b;
        }

        /**
         * Writes the profile to preferences only after the server has accepted it. Id, session,
         * user name and email are stored only when registering. Card numbers and expiries are
         * written only when present, so clearing a field keeps the value stored before. commit
         * writes synchronously, and errors are swallowed.
         */
        private void saveUserProfile(String id, String session)
        {
            try {
                SharedPreferences sh = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sh.edit();
                if (!bEditProfile) {
                    ed.putString("UserID", id);
                    ed.putString("loginSession", session);
                    ed.putString("UserName", ((TextView) findViewById(R.id.user_name)).getText().toString());
                }
                ed.putString("DisplayName", ((TextView)findViewById(R.id.display_name)).getText().toString());
                if (!bEditProfile) {
                    ed.putString("UserEmail", ((TextView) findViewById(R.id.user_email)).getText().toString());
                }
                ed.putString("UserCompany", ((TextView)findViewById(R.id.company_name)).getText().toString());
                ed.putString("UserPhone", ((TextView)findViewById(R.id.user_phone)).getText().toString());
                ed.putString("UserAddress", ((TextView)findViewById(R.id.company_address)).getText().toString());

                TextView tv;

                tv = ((TextView)findViewById(R.id.white_card_no));
                if (tv.getText().length() > 0) {
                    ed.putString("UserWCardNo", tv.getText().toString());
                }
                tv = ((TextView)findViewById(R.id.green_card_no));
                if (tv.getText().length() > 0) {
                    ed.putString("UserGCardNo", tv.getText().toString());
                }
                tv = ((TextView)findViewById(R.id.spec_card_no));
                if (tv.getText().length() > 0) {
                    ed.putString("UserSCardNo", tv.getText().toString());
                }

                if (wcardExpiry != null)
                    ed.putString("UserWCardExpiry", dbDF.format(wcardExpiry));
                if (gcardExpiry != null)
                    ed.putString("UserGCardExpiry", dbDF.format(gcardExpiry));
                if (scardExpiry != null)
                    ed.putString("UserSCardExpiry", dbDF.format(scardExpiry));

                ed.putInt("UserType", userType);
                ed.putInt("UserDistrict", districtID);

                // The keys written here are the ones setupFields reads when the screen next opens
                // in edit mode.
                ed.commit();
            } catch (Exception e) {

            }
        }

        /**
         * Sends the profile, then the card photos, then saves locally. Any path that does not
         * reach the success return ends in SaveProfileResult(false).
         */
        @Override
        public void run()
        {
            try {
                SharedPreferences sh = thisActivity.getSharedPreferences(thisActivity.getPackageName(), Context.MODE_PRIVATE);

                String URL = "https://api.example//user/new/";

                // Registration and editing post to different endpoints with the same field layout.
                if (bEditProfile == true)
                    URL = "https://api.example//user/put/";

                // Parameters are collected as name=value strings and passed to doPost or
                // doPostUpload.
                List<String> p = new ArrayList<String>();
                TextView tv;

                tv = (TextView) findViewById(R.id.user_name);
                // Registration identifies the account by the new user name; editing uses the
                // stored id and login session.
                if (!bEditProfile) {
                    p.add("user_name=" + tv.getText().toString());
                } else {
                    p.add("id=" + sh.getString("UserID", ""));
                    p.add("session=" + sh.getString("loginSession", ""));
                }
                tv = (TextView) findViewById(R.id.user_password);
                // The password is hashed with CommonUtil.md5 and is always sent on registration;
                // when editing, it is sent only if the field is non-empty, and edit mode hides
                // that field.
                if (tv.getText().length() > 0 || bEditProfile == false) {
                    p.add("password=" + CommonUtil.md5(tv.getText().toString()));
                }
                tv = ((TextView) findViewById(R.id.display_name));
                p.add("full_name=" + tv.getText().toString());
                // Email and user type are sent only on registration, matching the fields that edit
                // mode locks.
                if (bEditProfile == false) {
                    tv = (TextView) findViewById(R.id.user_email);
                    p.add("email=" + tv.getText().toString());
                    p.add("user_type=" + userType);
                }
                tv = ((TextView) findViewById(R.id.company_name));
                p.add("company=" + tv.getText().toString());

                tv = ((TextView) findViewById(R.id.company_address));
                p.add("address=" + tv.getText().toString());
                tv = ((TextView) findViewById(R.id.user_phone));
                p.add("phone=" + tv.getText().toString());

                // Empty card numbers are left out instead of being sent blank.
                tv = ((TextView) findViewById(R.id.white_card_no));
                if (tv.getText().length() > 0) {
                    p.add("wc_cardno=" + tv.getText().toString());
                }
                tv = ((TextView) findViewById(R.id.green_card_no));
                if (tv.getText().length() > 0) {
                    p.add("gc_cardno=" + tv.getText().toString());
                }
                tv = ((TextView) findViewById(R.id.spec_card_no));
                if (tv.getText().length() > 0) {
                    p.add("sc_cardno=" + tv.getText().toString());
                }

                if (wcardExpiry != null)
                    p.add("wc_expiry=" + dbDF.format(wcardExpiry));
                if (gcardExpiry != null)
                    p.add("gc_expiry=" + dbDF.format(gcardExpiry));
                if (scardExpiry != null)
                    p.add("sc_expiry=" + dbDF.format(scardExpiry));

                // The district is always sent, including -1 when none was chosen and user type 2
                // did not require it.
                p.add("district=" + districtID);
                p.add("device=A");

                String result;

                // The avatar is compressed to JPEG at quality 90, cached under avator before the
                // request, and sent as the file part named avator.
                if (bAvatorLoaded && tBitmap != null) {

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    tBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                    byte[] data = bos.toByteArray();
                    cacheTools.writeFileByte(thisActivity, data, "avator");
                    result = doPostUpload(URL, p, "avator", data);
                } else {
                    result = doPost(URL, p);
                }

                // the response carries the login session, so it is not logged
                Log.v("HERE", "HERE "+URL);

                // Success requires a non-empty JSON reply whose status is success. Otherwise
                // control falls through to the failure report, and malformed JSON reaches it
                // through the catch.
                if (result.length() > 0) {
                    JSONObject o = new JSONObject(result);

                    if (o.getString("status").equalsIgnoreCase("success")) {

                        // Editing keeps the stored id and session, while registration takes both
                        // from the reply; a reply without them throws and is reported as a
                        // failure.
                        String  id = sh.getString("UserID", "");
                        String  lgSess = sh.getString("loginSession", "");

                        if (!bEditProfile) {
                            id = o.getString("id");
                            lgSess = o.getString("session");
                        }

                        // Each card upload is independent: a failed card clears this flag but does
                        // not stop the others or the local save.
                        boolean bCardsSaved = true;
                        if (bGCardLoaded == true && gcardBitmap != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            gcardBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            byte[] data = bos.toByteArray();
                            cacheTools.writeFileByte(thisActivity, data, "green_card");

                            // The parameter list is reused, so it is cleared and refilled with
                            // only id and session before each card upload.
                            p.clear();
                            p.add("id="+id);
                            p.add("session="+lgSess);

                            result = doPostUpload("https://api.example//user/gcard_copy/", p, "image", data);
                            // optString yields an empty string when status is missing, so that
                            // counts as a failure; a reply that is not JSON throws instead and is
                            // reported as an overall failure.
                            if (result.length() == 0 || !new JSONObject(result).optString("status").equalsIgnoreCase("success"))
                                bCardsSaved = false;
                        }
                        if (bWCardLoaded == true && wcardBitmap != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            wcardBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            byte[] data = bos.toByteArray();
                            cacheTools.writeFileByte(thisActivity, data, "white_card");

                            p.clear();
                            p.add("id="+id);
                            p.add("session="+lgSess);

                            result = doPostUpload("https://api.example//user/wcard_copy/", p, "image", data);
                            if (result.length() == 0 || !new JSONObject(result).optString("status").equalsIgnoreCase("success"))
                                bCardsSaved = false;
                        }
                        if (bSpecCardLoaded == true && specBitmap != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            specBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            byte[] data = bos.toByteArray();
                            cacheTools.writeFileByte(thisActivity, data, "spec_card");

                            p.clear();
                            p.add("id="+id);
                            p.add("session="+lgSess);

                            result = doPostUpload("https://api.example//user/scard_copy/", p, "image", data);
                            if (result.length() == 0 || !new JSONObject(result).optString("status").equalsIgnoreCase("success"))
                                bCardsSaved = false;
                        }
                        // Preferences are written only after every card upload has been attempted.
                        saveUserProfile(id, lgSess);

                        SaveProfileResult(true);
                        // the profile is saved either way; a card photo that did not reach the server is reported
                        if (!bCardsSaved)
                            showSystemMessage("上傳不成功，請檢查網絡連線後再試");
                        // Returning here skips the failure report at the end of the method.
                        return;
                    }
                }
            } catch (Exception e) {
                Log.v("HERE", "error=" + e.toString());
            }
            // Reached when the reply is empty or not successful, or when any exception is thrown.
            SaveProfileResult(false);
        }
    }

    /**
     * Routes every control through buttonClick; each listed id must exist in the layout, because
     * findViewById results are not null-checked here.
     */
    public void setButtonClick()
    {
        if (bEditProfile == true) {
            findViewById(R.id.user_avator).setOnClickListener(buttonClick);
        }
        findViewById(R.id.white_card_image).setOnClickListener(buttonClick);
        findViewById(R.id.green_card_image).setOnClickListener(buttonClick);
        findViewById(R.id.white_card_expiry_select).setOnClickListener(buttonClick);
        findViewById(R.id.green_card_expiry_select).setOnClickListener(buttonClick);

        findViewById(R.id.spec_card_image).setOnClickListener(buttonClick);
        findViewById(R.id.spec_card_expiry_select).setOnClickListener(buttonClick);
        findViewById(R.id.district_select).setOnClickListener(buttonClick);

        findViewById(R.id.photo_button).setOnClickListener(buttonClick);
        findViewById(R.id.camera_button).setOnClickListener(buttonClick);

        findViewById(R.id.save_button).setOnClickListener(buttonClick);
        findViewById(R.id.close_button).setOnClickListener(buttonClick);
    }

    /**
     * Handles the district popup: submenu headers created with addSubMenu carry item id 0 and are
     * ignored; any other item sets districtID and the label text.
     */
    private PopupMenu.OnMenuItemClickListener popupSelect = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            boolean        bResult = false;

            switch (currentPopup) {
                case R.id.district_select:
                    if (item.getItemId() != 0) {
                        districtID = item.getItemId();
                        ((TextView)findViewById(R.id.district_label)).setText(item.getTitle().toString());
                    }
                    bResult = true;
                    break;
            }
            return bResult;
        }
    };

    /**
     * Every tap first dismisses the keyboard and then acts according to the id of the tapped view.
     */
    private View.OnClickListener buttonClick = new View.OnClickListener() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onClick(View v)
        {
            InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(INPUT_METHOD_SERVICE);
            View f = thisActivity.getCurrentFocus();
            // Clearing focus from a text field fires its focus listener, so tapping any button
            // after editing the user name, email or phone restarts that field's availability check
            // and clears its flag.
            if (f != null && f.getWindowToken() != null && EditText.class.isAssignableFrom(f.getClass())) {
                imm.hideSoftInputFromWindow(f.getWindowToken(), 0);

                f.clearFocus();
            } else {
                thisActivity.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            switch (v.getId()) {
                // The busy cover is shown before validation; formValid hides it on failure, and
                // SaveProfileResult hides it after the upload.
                case R.id.save_button:
                    showBusyCover();
                    if (formValid()){
                        new Thread(new UserProfileUpload(avatorBitmap)).start();

                    }
                    break;
                // Builds a two-level menu: a new submenu starts whenever main_area changes from
                // the previous entry, so entries must be grouped by main_area. For example, the
                // area order A, A, B, A yields three submenus: A, B and A again.
                case R.id.district_select:
                    {
                        PopupMenu menu = new PopupMenu(getApplicationContext(), v);

                        String		maind = "";
                        SubMenu		currSubMenu = null;
                        for (int i=0; i<district.size(); i++) {
                            try {
                                JSONObject o = district.get(i);
                                if (!o.getString("main_area").equals(maind)) {
                                    currSubMenu = menu.getMenu().addSubMenu(o.getString("main_area"));
                                    maind = o.getString("main_area");
                                }
                                // Each item id is the district_id that popupSelect stores, and
                                // items are ordered by list position.
                                currSubMenu.add(0, o.getInt("district_id"), i+1, o.getString("sub_area"));
                            } catch (Exception e)   {
                            }

                        }
                        menu.setOnMenuItemClickListener(popupSelect);
                        // Recorded so that popupSelect can identify which popup produced the
                        // selection.
                        currentPopup = v.getId();

                        menu.show();
                    }
                    break;
                // The library and camera buttons both crop and tag the result AVATOR; the flag
                // records which button shows the preview.
                case R.id.photo_button:
                    setMediaCrop(true);
                    setMediaTag("AVATOR");
                    showOnLibrarayButton = true;
                    takePhotoFromLibrary();
                    break;

                case R.id.camera_button:
                    setMediaCrop(true);
                    setMediaTag("AVATOR");
                    showOnLibrarayButton = false;
                    takePhotoFromCamera();
                    break;

                // Reachable only in edit mode, where setButtonClick registers the avatar view.
                case R.id.user_avator:
                    setMediaCrop(true);
                    selectImage("請選擇頭像", "AVATOR");
                    break;
                // Card photos are picked without cropping, unlike the avatar.
                case R.id.white_card_image:
                    setMediaCrop(false);
                    selectImage("請選擇白咭副本", "WHITE_CARD");
                    break;

                case R.id.green_card_image:
                    setMediaCrop(false);
                    selectImage("請選擇綠咭副本", "GREEN_CARD");
                    break;

                case R.id.spec_card_image:
                    setMediaCrop(false);
                    selectImage("請選擇幽閉空間工作證副本", "SPEC_CARD");
                    break;

                // Opens on the stored expiry if there is one, otherwise on today.
                case R.id.white_card_expiry_select:
                {
                    Calendar c = Calendar.getInstance();
                    if (wcardExpiry != null)
                        c.setTime(wcardExpiry);

                    DatePickerDialog picker = new DatePickerDialog(thisActivity, R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                            // Month m is zero-based, as Calendar expects. The time of day comes
                            // from getInstance and currDate is taken afterwards, so picking today
                            // almost always lands just before now and is rejected; only later
                            // dates are accepted. A rejected pick keeps the previous expiry.
                            Calendar c = Calendar.getInstance();

                            c.set(Calendar.YEAR, y);
                            c.set(Calendar.MONTH, m);
                            c.set(Calendar.DAY_OF_MONTH, d);

                            Date   currDate = new Date();

                            if (c.getTime().getTime() < currDate.getTime()) {
                                Toast.makeText(thisActivity,"有效日期不接受逾期日子", Toast.LENGTH_LONG).show();
                            } else {
                                wcardExpiry = c.getTime();
                                ((TextView) findViewById(R.id.white_card_expiry)).setText(CommonUtil.convertDateToChineseDate(wcardExpiry));
                            }
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    picker.show();
                }
                    break;
                // Same rules as the white-card picker, applied to the green-card expiry.
                case R.id.green_card_expiry_select:
                {
                    Calendar c = Calendar.getInstance();
                    if (gcardExpiry != null)
                        c.setTime(gcardExpiry);

                    DatePickerDialog picker = new DatePickerDialog(thisActivity, R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                            Calendar c = Calendar.getInstance();

                            c.set(Calendar.YEAR, y);
                            c.set(Calendar.MONTH, m);
                            c.set(Calendar.DAY_OF_MONTH, d);

                            Date   currDate = new Date();

                            if (c.getTime().getTime() < currDate.getTime()) {
                                Toast.makeText(thisActivity,"有效日期不接受逾期日子", Toast.LENGTH_LONG).show();
                            } else {
                                gcardExpiry = c.getTime();
                                ((TextView) findViewById(R.id.green_card_expiry)).setText(CommonUtil.convertDateToChineseDate(gcardExpiry));
                            }
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    picker.show();
                }
                    break;

                // Same rules as the white-card picker, applied to the special-card expiry.
                case R.id.spec_card_expiry_select:
                {
                    Calendar c = Calendar.getInstance();
                    if (scardExpiry != null)
                        c.setTime(scardExpiry);

                    DatePickerDialog picker = new DatePickerDialog(thisActivity, R.style.AlertDialogCustom, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                            Calendar c = Calendar.getInstance();

                            c.set(Calendar.YEAR, y);
                            c.set(Calendar.MONTH, m);
                            c.set(Calendar.DAY_OF_MONTH, d);

                            Date   currDate = new Date();

                            if (c.getTime().getTime() < currDate.getTime()) {
                                Toast.makeText(thisActivity,"有效日期不接受逾期日子", Toast.LENGTH_LONG).show();
                            } else {
                                scardExpiry = c.getTime();
                                ((TextView) findViewById(R.id.spec_card_expiry)).setText(CommonUtil.convertDateToChineseDate(scardExpiry));
                            }
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    picker.show();
                }
                    break;

                // Closes without saving; any picks and edits are discarded.
                case R.id.close_button:
                    finish();
                    break;
            }
        }
    };

}
