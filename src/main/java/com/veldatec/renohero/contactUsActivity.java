/*
 * Screen for sending a problem report made of a message plus up to three screenshots placed in
 * image slots. Tapping a slot records its view id and asks BaseActivity.selectImage for a picture,
 * which comes back through returnImageBitmap into that slot. Submit shows the busy cover and hands
 * the text and the filled slots' bitmaps to submitReports on a background thread. That thread
 * opens a report, uploads each image, then closes the report with the message and finishes the
 * screen on success.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class contactUsActivity extends BaseActivity {
    SharedPreferences pref = null;
    /**
     * View id of the slot tapped last; returnImageBitmap puts the chosen picture there.
     */
    private int image_id = 0;


    View.OnClickListener selectScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.read_faq_button) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help.example/faq/")));
            } else if (v.getId() == R.id.submit_button) {
                showBusyCover();
                String textMsg = ((EditText) findViewById(R.id.message_text)).getText().toString();
                List<Bitmap> b = new ArrayList<Bitmap>();
                int[] ids = {R.id.screen_caps_1, R.id.screen_caps_2, R.id.screen_caps_3};
                for (int i = 0; i < ids.length; i++) {
                    ImageView iv = (ImageView) findViewById(ids[i]);
                    // Empty slots are skipped, so the list holds only the filled ones, in slot
                    // order.
                    if (iv.getDrawable() != null) {
                        Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                        b.add(bmp);
                    }
                }
                new Thread(new submitReports(textMsg, b)).start();
            } else {
                // Any other wired id is one of the three image slots.
                image_id = v.getId();
                selectImage("Get Screenshot", "SCREENCAPS");
            }
        }
    };

    @Override
    public void returnImageBitmap(String tag, Bitmap bmp) {
        ((ImageView) findViewById(image_id)).setImageBitmap(bmp);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        baseSetup();
        setupHeaderBackButton(this.getString(R.string.otherinfo_text_04));
        pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        int[] ids = {R.id.screen_caps_1, R.id.screen_caps_2, R.id.screen_caps_3, R.id.submit_button, R.id.read_faq_button};
        assignOnClick(findViewById(android.R.id.content), ids, selectScreen);
    }

    /**
     * Runs the three-step report exchange: begin returns a report id, each image is uploaded
     * against that id, and end sends the message.
     */
    private class submitReports implements Runnable {
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        String msg = "";

        public submitReports(String txtMsg, List<Bitmap> bitmaplist) {
            msg = txtMsg;
            // The bitmaps are copied into this runnable's own list when it is created.
            bitmaps.addAll(bitmaplist);
        }

        @Override
        public void run() {
            String URL = "https://api.example//reportbugs/";
            List<String> p = new ArrayList<String>();
            p.add("logid=" + pref.getString("UserID", ""));
            p.add("session=" + pref.getString("loginSession", ""));
            p.add("cmd=begin");
            try {
                String result = doPost(URL, p);
                Log.v("HERE", "report : " + result);
                if (result.length() > 0) {
                    JSONObject o = new JSONObject(result);
                    // Only a success status with an id moves on; anything else falls through to
                    // the error display after the try.
                    if (o.getString("status").equalsIgnoreCase("success")) {
                        String rid = o.getString("id");
                        URL = "https://api.example//uploadreport/";
                        for (int i = 0; i < bitmaps.size(); i++) {
                            p.clear();
                            p.add("logid=" + pref.getString("UserID", ""));
                            p.add("session=" + pref.getString("loginSession", ""));
                            p.add("reportid=" + rid);
                            // Images are numbered by position in the list, not by slot, so with
                            // only slots 2 and 3 filled they upload as image 1 and image 2.
                            p.add("image=" + (i + 1));
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            Bitmap b = bitmaps.get(i);
                            // Each bitmap is sent as JPEG at quality 90 under the form field
                            // image1, image2 or image3.
                            b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                            byte[] data = bos.toByteArray();
                            result = doPostUpload(URL, p, "image" + (i + 1), data);
                            // Upload replies are only logged, so a failed image upload does not
                            // stop the report from being closed.
                            Log.v("HERE", "image " + i + " : " + result);
                        }
                        p.clear();
                        p.add("logid=" + pref.getString("UserID", ""));
                        p.add("session=" + pref.getString("loginSession", ""));
                        p.add("reportid=" + rid);
                        p.add("message=" + msg);
                        p.add("cmd=end");
                        URL = "https://api.example//reportbugs/";
                        result = doPost(URL, p);
                        Log.v("HERE", "send report : " + result);
                        // An empty or non-JSON end reply throws here and ends up in the error
                        // display.
                        if (new JSONObject(result).getString("status").equalsIgnoreCase("success")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideBusyCover();
                                    finish();
                                }
                            });
                            // Returning here skips the error display that follows the try.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // no reply, a refusal or a reply that is not the expected answer: the report was not sent
            hideBusyCover();
            showNetworkError(getString(R.string.otherinfo_text_04));
        }
    }
}
