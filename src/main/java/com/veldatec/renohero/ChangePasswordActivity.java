/*
 * Lets a user change the account password. The submit handler checks three fields on the UI
 * thread, then a background runnable verifies the current password against a check endpoint and,
 * on success, posts the new one to an update endpoint. User id and session token come from the
 * app's private SharedPreferences. On success, the UI thread removes the login entries from those
 * preferences, sets an appKill flag and finishes. Every other outcome hides the busy cover and
 * reports "Invalid password".
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
    /**
     * Set in onCreate and read later by the background runnable for the user id and session.
     */
    private SharedPreferences pref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        baseSetup();

        // setup tool bar
        setupHeaderBackButton(getString(R.string.account_setting_00));

        // get global preference
        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // button submit
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String pwd=((TextView)findViewById(R.id.user_password)).getText().toString();
                String npwd=((TextView)findViewById(R.id.new_password)).getText().toString();
                String nrpwd=((TextView)findViewById(R.id.user_repassword)).getText().toString();

                // Checks run in order (current, new, retyped); the first empty field gets a
                // message and focus.
                if (pwd.length()==0) {
                    showSystemMessage("Please enter your current password");
                    ((TextView)findViewById(R.id.user_password)).requestFocus();
                    return;
                }

                if (npwd.length()==0) {
                    showSystemMessage("Please enter new password");
                    ((TextView)findViewById(R.id.new_password)).requestFocus();
                    return;
                }

                if (nrpwd.length()==0) {
                    showSystemMessage("Please retype new password");
                    ((TextView)findViewById(R.id.user_repassword)).requestFocus();
                    return;
                }

                // The comparison is exact and case-sensitive; apart from being non-empty, the new
                // password has no length or content rule.
                if (!nrpwd.equals(npwd)) {
                    showSystemMessage("Retype new password mismatch");
                    ((TextView)findViewById(R.id.user_repassword)).requestFocus();
                    return;
                }

                // verify old password and send new password
                showBusyCover();
                // The busy cover stays up until the runnable either finishes the activity or hides
                // it on failure.
                new Thread(new CheckPasswordAndSetPassword(pwd, npwd)).start();
            }
        });
    }

    /**
     * Runs off the UI thread because doPost blocks; holds the old and new passwords captured at
     * click time.
     */
    private class CheckPasswordAndSetPassword implements Runnable {

        private String opwd="";
        private String npwd="";

        public CheckPasswordAndSetPassword(String o, String n) {
            opwd=o;
            npwd=n;
        }

        @Override
        public void run() {
            // check old password
            String URL = "https://api.example//user/chk_pwd/";
            // id, session and the current password form the check request as key=value strings.
            List<String> p = new ArrayList<String>();
            p.add("id="+pref.getString("UserID",""));
            p.add("session="+pref.getString("loginSession",""));
            p.add("password="+opwd);
            try {
                String result=doPost(URL,p);
                Log.v("HERE","change password="+result);
                if (result.length()>0) {
                    JSONObject obj=new JSONObject(result);
                    String status=obj.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // password is valid
                        // update new password
                        p.add("new_password="+npwd);
                        URL = "https://api.example//user/update_password/";
                        result=doPost(URL,p);
                        Log.v("HERE","new password="+result);
                        if (result.length()>0) {
                            obj=new JSONObject(result);
                            status=obj.getString("status");
                            if (status.equalsIgnoreCase("success")) {

                                // success, clear login status
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSystemMessage("Password updated");
                                        // Waits one second on the UI thread before the login data
                                        // is cleared.
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception e) {}

                                        // clear login data and set the app kill flag
                                        SharedPreferences sh=getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
                                        SharedPreferences.Editor ed=sh.edit();
                                        // Removing UserID, loginSession and DisplayName means the
                                        // user must sign in again; UserEmail and other keys
                                        // remain.
                                        ed.remove("UserID");
                                        ed.remove("loginSession");
                                        ed.remove("DisplayName");
                                        // appKill is written in the same commit as the removals,
                                        // so both changes land together.
                                        ed.putBoolean("appKill", true);
                                        ed.commit();
                                        finish();
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) { }

            // Any outcome short of both successes lands here, so a rejected new password is also
            // reported as "Invalid password", with focus on the current-password field.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyCover();
                    showSystemMessage("Invalid password");
                    ((TextView)findViewById(R.id.user_password)).requestFocus();
                }
            });
        }
    }

}
