/*
 * Collects a certificate number, an expiry date and a photo for the tech code passed in the
 * launching intent, then uploads them. One click listener handles every tap. The expiry field
 * opens a date picker whose callback stores expDate. The photo tile calls selectImage, whose
 * result returns through returnImageBitmap. Submit runs checkValid and then starts the addCert
 * worker thread. That worker reads techcode, expDate and certImage, posts them, and returns to the
 * UI thread to close the screen or show an error.
 */
package com.veldatec.renohero;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AddCertActivity extends BaseActivity {
	private SharedPreferences pref;
	private String techcode = "";
	private Date expDate = null;
	private Bitmap certImage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_cert);
		baseSetup();
		
		pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE); // Get preference

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without this extra, techcode stays empty and is still sent as an empty parameter
				// on submit.
				if (getIntent().hasExtra("techcode")) {
					techcode = getIntent().getStringExtra("techcode");
				}
				((TextView) findViewById(R.id.tech_code)).setText(techcode);
				((TextView) findViewById(R.id.expiry_date)).setText("請選擇");
				
				// Every listed view, including the input panel used to dismiss the keyboard, goes
				// to the same buttonClick listener.
				int[] ids = new int[]{R.id.cert_photo, R.id.expiry_date, R.id.submit_button, R.id.back_button, R.id.input_panel};
				assignOnClick(findViewById(android.R.id.content), ids, buttonClick);
			}
		});
	}

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            	case R.id.back_button:
            		finish();
            		break;
            	case R.id.input_panel:
            		CommonUtil.hideKeyboard(thisActivity);
            		break;
            	case R.id.expiry_date:
            		CommonUtil.hideKeyboard(thisActivity);
            		Calendar c = Calendar.getInstance();
            		// The picker opens on today's date, and the chosen date only reaches expDate
            		// through datePickListener.
            		new DatePickerDialog(thisActivity, R.style.AlertDialogCustom,
                  		datePickListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            		break;
            	case R.id.cert_photo:
            		CommonUtil.hideKeyboard(thisActivity);
            		// "Cert" is the name returnImageBitmap checks, so both must match for the
            		// photo to be kept.
            		selectImage("註冊證相片", "Cert");
            		break;
                case R.id.submit_button:
               		CommonUtil.hideKeyboard(thisActivity);
               		if (checkValid()) {
               			showBusyCover();
               			new Thread(new addCert()).start();
               		}
               		break;
            }
        }
    };


    private DatePickerDialog.OnDateSetListener datePickListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            expDate = c.getTime();
            // This format is for display only, day first. The worker formats the same Date as
            // year-month-day for the server.
            SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy");
    		((TextView) findViewById(R.id.expiry_date)).setText(sdf.format(expDate));
		}
    };

    public void returnImageBitmap(String name, Bitmap sourceBitmap) {
		// Bitmaps returned under any other name are ignored.
		if (name.equals("Cert")) {
			certImage = sourceBitmap;
			((ImageView) findViewById(R.id.cert_photo)).setImageBitmap(certImage);
		}
    }
    
    
    /**
     * Checks run in order and stop at the first failure, so only one message shows, and only a
     * missing certificate number moves focus.
     */
    private boolean checkValid() {
    	boolean valid = false;
		EditText ed = (EditText) findViewById(R.id.cert_no);
		
		if (ed.getText().length() == 0) {
			showSystemMessage("請輸入註冊證號碼");
			ed.requestFocus();
		} else if (expDate == null) {
   			showSystemMessage("請選擇限期");
		} else if (certImage == null) {
   			showSystemMessage("請放入註冊證相片");
		} else {
			valid = true;
		}
		
    	return valid;
    }

    private class addCert implements Runnable{
        public void run() {
        	try {
	    		EditText ed = (EditText) findViewById(R.id.cert_no);
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    		List<String> params = new ArrayList<String>();
	    		// The user ID and session come from preferences stored under this package's name,
	    		// and missing keys are sent as empty strings.
	    		params.add("id=" + pref.getString("UserID", ""));
	    		params.add("session=" + pref.getString("loginSession", ""));
	    		params.add("certid=" + ed.getText().toString());
	    		params.add("techcode=" + techcode);
	    		params.add("expiry=" + sdf.format(expDate));

		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        // The photo is sent as JPEG at quality 90 in the upload_doc field, alongside the
		        // form params.
		        certImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		        byte[] data = bos.toByteArray();
	    		// Skips the first two params, so the user ID and session are left out of the log.
	    		Log.v("HERE", "insert Cert " + params.subList(2, params.size()).toString());
		        String result = doPostUpload("https://api.example//user/addcert/", params, "upload_doc", data);
				Log.v("HERE", "insert Cert result=" + result);
				
		        // Only a non-empty reply whose status is success closes the screen, and the return
		        // skips the error path below.
		        if (result.length() > 0) {
		        	JSONObject json = new JSONObject(result);
		        	if (json.getString("status").equals("success")) {
		        		runOnUiThread(new Runnable() {
		                    public void run() { 
		            			hideBusyCover();
		            			finish();
		                    }
		                });
		        		return;
		        	} 
		        }
        	} catch (Exception e) {}

        	runOnUiThread(new Runnable() {
                public void run() { 
                	showNetworkError("新增註冊證");
        			hideBusyCover();
                }
            });
        }
    }
}
