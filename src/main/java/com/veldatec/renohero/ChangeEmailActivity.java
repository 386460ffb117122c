/*
 * Lets a signed-in user change the account email address. The submit handler checks the password
 * and new address on the UI thread, then starts a background runnable. That runnable posts the
 * password to a check endpoint and, only if that reports success, posts the new email to an update
 * endpoint. User id, session token and current email are read from the app's private
 * SharedPreferences through the shared pref field. Outcomes return to the UI thread via
 * runOnUiThread: success stores the email and closes the screen, and each failure hides the busy
 * cover and shows a message.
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

public class ChangeEmailActivity extends BaseActivity {
    /**
     * Assigned in onCreate before the click listener is registered, so the handler and the
     * runnable it starts can use it without a null check.
     */
    private SharedPreferences pref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeemail);
        baseSetup();

        // setup tool bar
        setupHeaderBackButton(getString(R.string.account_setting_01));

        // get global preference
        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // button submit
        findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read fresh on every click, so edits made after a failed attempt
                // are picked up.
                String pwd=((TextView)findViewById(R.id.user_password)).getText().toString();
                String emailaddr=((TextView)findViewById(R.id.new_email)).getText().toString();

                // Checks run in order (password present, email present, email format, email
                // differs), and the first one that fails shows a message, focuses the field and
                // stops the submit.
                if (pwd.length()==0) {
                    showSystemMessage("Please enter your password");
                    ((TextView)findViewById(R.id.user_password)).requestFocus();
                    return;
                }

                if (emailaddr.length()==0) {
                    showSystemMessage("Please enter new email address");
                    ((TextView)findViewById(R.id.new_email)).requestFocus();
                    return;
                }

                if (!emailaddr.matches("^[A-Za-z0-9](([_\\.\\-]?[a-zA-Z0-9]+)*)@([A-Za-z0-9]+)(([\\.\\-]?[a-zA-Z0-9]+)*)\\.([A-Za-z]{2,})$")) {
                    showSystemMessage("Please enter a valid email address");
                    ((TextView)findViewById(R.id.new_email)).requestFocus();
                    return;
                }

                if (emailaddr.equalsIgnoreCase(pref.getString("UserEmail",""))) {
                    showSystemMessage("Please enter new email address");
                    ((TextView)findViewById(R.id.new_email)).requestFocus();
                    return;
                }

                // submit change
                showBusyCover();
                // The busy cover is shown before the thread starts, because doPost blocks and must
                // run off the UI thread.
                new Thread(new CheckPasswordOrSubmitEmail(pwd,emailaddr)).start();
            }
        });
    }

    /**
     * Runs off the UI thread and carries the password and new email captured at click time.
     */
    private class CheckPasswordOrSubmitEmail implements Runnable {
        private String pwd = "";
        private String email = "";

        public CheckPasswordOrSubmitEmail(String p,String e) {
            pwd=p;
            email=e;
        }

        @Override
        public void run() {
            // The password check sends the user id, session and password as key=value strings.
            String URL = "https://api.example//user/chk_pwd/";
            List<String> p = new ArrayList<String>();
            p.add("id="+pref.getString("UserID",""));
            p.add("session="+pref.getString("loginSession",""));
            p.add("password="+pwd);
            try {
                String result=doPost(URL,p);
                Log.v("HERE","chkpwd="+result);
                // An empty reply or a status other than success skips to the "Invalid password!"
                // message at the end.
                if (result.length()>0) {
                    JSONObject obj=new JSONObject(result);
                    String status=obj.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // password is valid
                        // update email
                        URL = "https://api.example//user/update_email/";
                        // The list is cleared so that only id, session and email go to the update
                        // endpoint, without the password.
                        p.clear();
                        p.add("id="+pref.getString("UserID",""));
                        p.add("session="+pref.getString("loginSession",""));
                        p.add("email="+email);
                        result=doPost(URL,p);
                        Log.v("HERE","updateemail="+result);
                        if (result.length()>0) {
                            obj=new JSONObject(result);
                            status=obj.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                //success
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // commit writes synchronously, so the click handler's
                                        // same-address check sees the new email at once.
                                        pref.edit().putString("UserEmail", email).commit();
                                        showSystemMessage("Email Change Success");
                                        // Waits 1.5 seconds on the UI thread before finish closes
                                        // the activity.
                                        try {
                                            Thread.sleep(1500);
                                        } catch (Exception e) {}
                                        finish();
                                    }
                                });
                                // Returning here skips both failure messages below.
                                return;
                            }
                        }

                        // update failed
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideBusyCover();
                                showSystemMessage("Invalid email address");
                                ((TextView)findViewById(R.id.new_email)).requestFocus();
                            }
                        });

                        return;
                    }
                }
            } catch (Exception e) { }

            // Shown after an empty or unsuccessful password check, or after any caught exception.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideBusyCover();
                    showSystemMessage("Invalid password!");
                    ((TextView)findViewById(R.id.user_password)).requestFocus();
                }
            });
        }
    }

}
