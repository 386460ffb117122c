/*
 * Runs the login screen and its forgot-password panel. Button taps check the input on the UI
 * thread, show the busy cover, and hand the network request to a worker thread: doLogin or
 * TrySendForgotPassword. Each worker sends key=value pairs through doPost and reads a JSON reply.
 * It then reports back with runOnUiThread or setupDialog. A successful login stores the profile in
 * the package-named preferences, starts background image downloads, and closes the screen. The
 * forgot-password outcome uses dialog IDs 1000 and 1001, the same values dialogResponse switches
 * on.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity 
{
	/**
	 * Opened in onCreate under the package name, the same store MainActivity reads. doLogin fills
	 * it after a successful login.
	 */
	SharedPreferences prefs = null;
	
	/**
	 * Handles the close and send buttons inside the forgot-password panel, as wired in onCreate.
	 */
	private View.OnClickListener dialog_click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId())	{
				
				case R.id.close_button:
					// Hiding both the panel and its cover returns the user to the login form.
					findViewById(R.id.forgot_pwd_dialog).setVisibility(View.GONE);
					findViewById(R.id.dialog_cover).setVisibility(View.GONE);
					break;
				
				case R.id.send_button:
					// The lookup is scoped to the panel's view, so it finds the email field inside
					// the dialog.
					EditText ed = (EditText) findViewById(R.id.forgot_pwd_dialog).findViewById(R.id.user_email);					
					if (ed.getText().length() == 0)
					{
						showSystemMessage("請輸入電郵地址");
						ed.requestFocus();
						
						break;
					}
					
					String email = ed.getText().toString();
					
					/* check if it is in email format */
					String emailRegPattern = "^[A-Za-z0-9](([_\\.\\-]?[a-zA-Z0-9]+)*)@([A-Za-z0-9]+)(([\\.\\-]?[a-zA-Z0-9]+)*)\\.([A-Za-z]{2,})$";
					if (email.matches(emailRegPattern) == false)
					{
						showSystemMessage("請輸入正確電郵地址");
						ed.requestFocus();
						break;
					}
					
					// The cover stays up until the worker thread reports back.
					showBusyCover();
					new Thread(new TrySendForgotPassword(email)).start();
					
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Handles the buttons of the main login form.
	 */
	private View.OnClickListener button_click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId())	{
				
				case R.id.forgot_pwd_button:
					findViewById(R.id.dialog_cover).setVisibility(View.VISIBLE);
					findViewById(R.id.forgot_pwd_dialog).setVisibility(View.VISIBLE);
					break;
					
				case R.id.login_button:
					// On false, checkLogin has already shown a message and focused the empty
					// field, so nothing more is done here.
					if (checkLogin())
					{
						showBusyCover();
						new Thread(new doLogin()).start();
					}
					break;
				
				case R.id.register_button:
					showBusyCover();
					Intent it = new Intent(getApplicationContext(), RegisterActivity.class);
					startActivity(it);
					
					// Registration replaces this screen, so Back does not return to the login
					// form.
					finish();
					break;
					
				case R.id.close_button:
					finish();
					break;
					
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The theme is set before the layout is inflated, so the inflated views use it.
		setTheme(R.style.fullScreenDialog);
		setContentView(R.layout.activity_login);
		
		baseSetup();
		
		prefs = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
		 
		runOnUiThread(new Runnable() {
			public void run() {
				((TextView) findViewById(R.id.dialog_title)).setText("登入");
				int[] ids = {
						R.id.close_button,
						R.id.login_button,
						R.id.forgot_pwd_button,
						R.id.register_button,
					};
				
				int[] dids = {
						R.id.close_button,
						R.id.send_button,
					};
				
				// close_button is in both lists. The panel's set is assigned after the page's,
				// against the panel's own root view.
				assignOnClick(findViewById(android.R.id.content), ids, button_click);
				assignOnClick(findViewById(R.id.forgot_pwd_dialog), dids, dialog_click);
			}
		});
	}
	
	/**
     * Called when a dialog exits
     * @param dlgId dialog ID
     * @param btnId button pushed
     */
	public void dialogResponse(final int dlgId, final int btnId)
    {
		Log.v("HERE", "dialog ID" + btnId);
		// Only dlgId decides the action. A success closes the screen, and a failure just clears
		// the cover so the user can retry.
		switch (dlgId)
		{
			case 1000: // forgot password mail sent
				finish();
				break;
				
			case 1001: // forgot password request failed
				hideBusyCover();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Checks the name first, then the password, and stops at the first empty field. The result is
	 * true only when both have text. Text is not trimmed, so a single space counts as filled.
	 */
	private boolean checkLogin()
	{
		boolean valid = false;
		
		EditText ed = (EditText) findViewById(R.id.login_name);
		if (ed.getText().length() == 0)
		{
			showSystemMessage("請輸入帳戶名稱或電郵");
			ed.requestFocus();
		}
		else
		{
			EditText passwordEdit = (EditText) findViewById(R.id.user_password);
			if (passwordEdit.getText().length() == 0)
			{
				showSystemMessage("請輪入密碼");
				passwordEdit.requestFocus();
			}
			else
			{
				valid = true;
			}
		}
		
		return valid;
	}
	
	private class doLogin implements Runnable
	{
		public void run()
		{
			EditText nameEdit = (EditText) findViewById(R.id.login_name);
			final String user_name = nameEdit.getText().toString();
			
			EditText passwordEdit = (EditText) findViewById(R.id.user_password);
			final String passwd = passwordEdit.getText().toString();
			
			try
			{
				String url;
				List<String> params;
				params = new ArrayList<String>();
				params.add("user_name" + "=" + user_name);
				params.add("password" + "=" + passwd);
				// Each parameter is a ready-made "key=value" string for doPost.
				params.add("device" + "=" + "A");
				
				url = "https://app.example//user/signin/";
				// An empty result is treated below as a connection failure.
				final String result = doPost(url, params);
				
				// the response carries the session token, so only its size is logged
				Log.v("HERE", "login " + result.length());
				
				if (result.length() > 0)
				{
					// getString and getInt throw when a key is missing, and the catch then reports
					// it like a connection failure.
					JSONObject json = new JSONObject(result);
					
					if (json.getString("status").equals("success"))
					{
						SharedPreferences.Editor ed = prefs.edit();
						// The editor applies clear() at commit, before the puts. So reading
						// INTERESTS from prefs still sees the old value, and it survives the wipe.
						ed.clear();
						ed.putString("INTERESTS", prefs.getString("INTERESTS", ""));
						ed.putString("UserID", json.getString("id"));
						ed.putString("loginSession", json.getString("session"));
						ed.putString("UserName", json.getString("name"));
						ed.putString("UserEmail", json.getString("email"));
						ed.putString("DisplayName", json.getString("fullname"));
						ed.putString("UserCompany", json.getString("co"));
						ed.putString("UserAddress", json.getString("address"));
						ed.putInt("UserDistrict", json.getInt("district"));
						ed.putString("UserPhone", json.getString("phone"));
						ed.putInt("UserType", json.getInt("type"));
						// The card fields are optional. Because of the clear, a field absent from
						// this reply stays removed.
						if (json.has("wc_cardno"))
						{
							ed.putString("UserWCardNo", json.getString("wc_cardno"));
						}
						if (json.has("gc_cardno"))
						{
							ed.putString("UserGCardNo", json.getString("gc_cardno"));
						}
						if (json.has("sc_cardno"))
						{
							ed.putString("UserSCardNo", json.getString("sc_cardno"));
						}
						if (json.has("wc_expiry"))
						{
							ed.putString("UserWCardExpiry", json.getString("wc_expiry"));
						}
						if (json.has("gc_expiry"))
						{
							ed.putString("UserGCardExpiry", json.getString("gc_expiry"));
						}
						if (json.has("sc_expiry"))
						{
							ed.putString("UserSCardExpiry", json.getString("sc_expiry"));
						}
						if (json.has("wc_copy_photo"))
						{
							ed.putString("UserWCardImage", json.getString("wc_copy_photo"));
							if (json.getString("wc_copy_photo").length() > 0)
							{
								// Each non-empty image starts its own thread, which runs on after
								// this screen closes.
								new Thread(new DownloadUserAvator(thisActivity.getApplicationContext(), json.getString("wc_copy_photo"), "white_card")).start();
							}
						}
						if (json.has("gc_copy_photo"))
						{
							ed.putString("UserGCardImage", json.getString("gc_copy_photo"));
							if (json.getString("gc_copy_photo").length() > 0)
							{
								new Thread(new DownloadUserAvator(thisActivity.getApplicationContext(), json.getString("gc_copy_photo"), "green_card")).start();
							}
						}
						if (json.has("sc_copy_photo"))
						{
							ed.putString("UserSCardImage", json.getString("sc_copy_photo"));
							if (json.getString("sc_copy_photo").length() > 0)
							{
								new Thread(new DownloadUserAvator(thisActivity.getApplicationContext(), json.getString("sc_copy_photo"), "spec_card")).start();
							}
						}
						// avator is required, so a reply without it fails the whole login.
						ed.putString("UserAvator", json.getString("avator"));
						if (json.getString("avator").length() > 0)
						{
							new Thread(new DownloadUserAvator(thisActivity.getApplicationContext(), json.getString("avator"))).start();
						}
						ed.putBoolean("needRestore", true);
						// commit writes synchronously, so the profile is saved before the screen
						// finishes.
						ed.commit();
						
						runOnUiThread(new Runnable() {
							public void run() {
								showSystemMessage("成功登入");
								finish();
							}
						});
					}
					else
					{
						// A reply with any status other than success means the name or password
						// was rejected.
						runOnUiThread(new Runnable() {
							public void run() {
								hideBusyCover();
								showSystemMessage("登入不成功，帳戶或密碼不符");
							}
						});
					}
				}
				else
				{
					runOnUiThread(new Runnable() {
						public void run() {
							hideBusyCover();
							showSystemMessage("登入不成功，請檢查網絡連線");
						}
					});
				}
			}
			catch (Exception e) 
			{
				// a reply that is not the expected answer fails like no reply
				hideBusyCover();
				showSystemMessage("登入不成功，請檢查網絡連線");
			}
		}
	}
	
	/**
	 * Carries the email already checked on the UI thread into the worker thread.
	 */
	private class TrySendForgotPassword implements Runnable
	{
		private String thisEmail = "";
		
		public TrySendForgotPassword(String email)
		{
			thisEmail = email;
		}
		
		public void run()
		{
			try
			{
				final String url = "https://app.example//user/forgot/";
				List<String> params = new ArrayList<String>();
				params.add("user_email=" + thisEmail.trim());
				
				final String result = doPost(url, params);
				
				Log.v("HERE", "forgotten=" + result);
				if (result.length() > 0)
				{
					JSONObject json = new JSONObject(result);

					// Status is compared ignoring case here.
					if (json.getString("status").equalsIgnoreCase("success"))
					{
						runOnUiThread(new Runnable() {
							public void run() {
								// Dialog ID 1000 makes dialogResponse close the screen.
								setupDialog("忘記密碼電郵己經發出，請跟隨電郵上的指示", 1000, 1, 0);
							}
						});
						
						// Returns so the failure dialog below is skipped.
						return;
					}
				}
				
				// no response or the server refused the request
				runOnUiThread(new Runnable() {
					public void run() {
						setupDialog("請儉查網絡連線，重新再試!", 1001, 1, 1);
					}
				});
			}
			catch (Exception e)
			{
				// a reply that is not the expected answer fails like no reply
				setupDialog("請儉查網絡連線，重新再試!", 1001, 1, 1);
			}
		}
	}
	
}
