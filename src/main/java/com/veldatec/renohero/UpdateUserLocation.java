/*
 * Runnable that posts the user's coordinates and city to the server's location endpoint, together
 * with the user id and login session, through CommonUtil.doPost. The constructor formats the
 * coordinates and run() sends them. Exceptions in either step are caught and dropped.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UpdateUserLocation implements Runnable {
    String latitude="";
    String longitude="";
    String currentCity="";
    String userID = "";
    String loginSession="";
    Context myContext=null;

    public UpdateUserLocation(Context c,String uid,String sess,double la, double lo, String city) {
        super();
        try {
            myContext=c;
            // %14.7f pads to width 14 with 7 decimals, e.g. 35.6812362 gives four spaces plus
            // "35.6812362" (a point whatever the device locale). run() trims the padding.
            latitude = String.format(Locale.US, "%14.7f", la);
            longitude = String.format(Locale.US, "%14.7f", lo);
            loginSession = sess;
            currentCity = city;
            userID = uid;
        } catch (Exception e) {

        }
    }

    @Override
    public void run() {
        try {
            String url = "https://app-server.example//user/update_location/";
            List<String> p = new ArrayList<>();
            // trim() removes the padding from the %14.7f format, leaving for example "35.6812362".
            p.add("latitude=" + latitude.trim());
            p.add("longitude=" + longitude.trim());
            p.add("city=" + currentCity);
            p.add("id=" + userID);
            p.add("session=" + loginSession);
            // Sent with every request as a fixed value.
            p.add("device=android");

            Log.v("HERE","update location "+currentCity);

            // Any exception from the post is caught below and dropped.
            CommonUtil.doPost(myContext, url, p);
        } catch (Exception e) {
        }
    }
}
