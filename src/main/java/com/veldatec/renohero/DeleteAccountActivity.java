/*
 * Deletes the signed-in account after checking the credentials again. Submit requires both fields
 * to be filled and the user name to match the stored UserName, ignoring case. CheckUserPassword
 * then posts the password on a worker thread and, on success, shows a confirmation dialog on the
 * UI thread. Confirming runs ClearAllData, which starts RemoveUser to ask the server to drop the
 * account, wipes the local message and contact databases, cache and downloads, and removes the
 * login keys while setting appKill.
 */
package com.veldatec.renohero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeleteAccountActivity extends BaseActivity {
    private SharedPreferences pref = null;
    /**
     * Set as the last step of ClearAllData; RemoveUser's UI-thread callback checks it before
     * finishing.
     */
    private boolean bRemoveCompleted = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deleteaccount);
        baseSetup();
        setupHeaderBackButton("Delete account");
        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        findViewById(R.id.submit_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        String username = ((EditText) findViewById(R.id.user_name)).getText().toString();
                        String password = ((EditText) findViewById(R.id.user_password)).getText().toString();
                        if (username.length() == 0) {
                            showSystemMessage("Please enter user name");
                            ((EditText) findViewById(R.id.user_name)).requestFocus();
                            return;
                        }
                        if (password.length() == 0) {
                            showSystemMessage("Please enter password");
                            ((EditText) findViewById(R.id.user_password)).requestFocus();
                            return;
                        }
                        // Only the stored user name is accepted, so the screen cannot be used for
                        // a different account.
                        if ( username.equalsIgnoreCase( pref.getString("UserName","") ) == false )
                        {
                            showSystemMessage("Please enter your user name");
                            ((EditText) findViewById(R.id.user_name)).requestFocus();
                            return;
                        }

                        showBusyCover();
                        new Thread( new CheckUserPassword( password) ).start();
                    }
                }
        );
    }

    /**
     * Started on its own thread. Any outcome other than a success status, including a network
     * error or an unparsable reply, ends in the same invalid-login message with focus on the
     * password field.
     */
    private class CheckUserPassword implements Runnable
    {
        private String password = "";

        public CheckUserPassword( String pwd)
        {
            password = pwd;
        }

        public void run() {
            String URL = "https://api.example//user/chk_pwd/";

            List<String> params = new ArrayList<String>();
            params.add("id="+pref.getString("UserID",""));
            params.add("session="+pref.getString("loginSession",""));
            params.add("password="+password);

            try {
                String result = doPost( URL, params );
                Log.v("HERE", "delete=" + result );
                if ( result.length() > 0 ) {
                    JSONObject o = new JSONObject(result);
                    if (o.getString("status").equalsIgnoreCase("success") )
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideBusyCover();
                                showDeleteDialog();
                            }
                        });
                        return;
                    }
                }
            }
            catch( Exception e)
            {}

            runOnUiThread(new Runnable() {
                public void run() {
                    hideBusyCover();
                    showSystemMessage("Invalid Login name and/or password");
                    ((EditText) findViewById(R.id.user_password)).requestFocus();
                }
            });
        }
    }

    /**
     * Order matters: RemoveUser is built before the preference keys are removed, so it captures
     * the id and session first. The local wipe then runs on the UI thread while the server request
     * is in flight. UserName is kept; only UserID, loginSession and DisplayName are removed.
     */
    private void ClearAllData()
    {
        showBusyCover();
        new Thread( new RemoveUser()).start();

        MessageDB msgDB = new MessageDB( thisActivity);
        msgDB.clearDatabase();
        msgDB.close();

        ContactDB contactDB = new ContactDB( thisActivity );
        contactDB.clearDatabase();
        contactDB.close();

        SharedPreferences sh = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE);
        try {
            cacheTools.removeAllCache(thisActivity);
        }catch(Exception e){}
        CommonUtil.removeAllDownload();

        SharedPreferences.Editor ed = sh.edit();
        ed.remove("UserID");
        ed.remove("loginSession");
        ed.remove("DisplayName");
        ed.putBoolean("appKill", true);
        // commit writes synchronously, so the keys are gone before bRemoveCompleted is set.
        ed.commit();

        bRemoveCompleted = true;
    }

    /**
     * setCancelable(false) means back or an outside tap cannot dismiss it; only Yes or No closes
     * it. Yes wipes local data and finishes the activity at once.
     */
    private void showDeleteDialog(){
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(thisActivity);
        alt_bld.setMessage("Are you sure to delete your account from this device?");
        alt_bld.setCancelable(false).setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ClearAllData();
                        finish();
                    }
                }).setNegativeButton("No", null);
        AlertDialog alert = alt_bld.create();
        alert.show();
        // The custom panel background is applied only from API level 20 on.
        if (Build.VERSION.SDK_INT >= 20)
            alert.getWindow().setBackgroundDrawableResource(R.drawable.dlg_panel);
    }

    /**
     * Posts the captured id and session. Only a success status counts as removed; anything else,
     * an exception included, is treated as failure.
     */
    private class RemoveUser implements Runnable
    {
        // read when created, before ClearAllData removes them from the prefs
        private String id = pref.getString("UserID",""), session = pref.getString("loginSession","");

        public void run() {
            String URL = "https://api.example//user/remove/";

            List<String> params = new ArrayList<String>();
            params.add("id="+id);
            params.add("session="+session);
            boolean removed = false;
            try {
                removed = new JSONObject(doPost( URL, params )).getString("status").equalsIgnoreCase("success");
            }
            catch( Exception e)
            {}
            final boolean bRemoved = removed;
            runOnUiThread(new Runnable() {
                public void run() {
                    // the local data is gone already; the user is told the account is still on the server
                    if (!bRemoved)
                        showNetworkError("Delete account");
                    while (bRemoveCompleted == false) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ee) {
                        }
                    }
                    finish();
                }
            });
        }
    }
}
