/*
 * Shows the signed-in user and nearby users on a Google map, and lets the user open a nearby
 * user's profile card, ask to connect, or start a chat. onResume creates the location listener.
 * Each location fix redraws the user's own pin, and every fix after the first starts loadUserList,
 * which posts to the server and passes the parsed list to updateContact on the UI thread to
 * rebuild the markers. Tapping a marker looks up its contact through mapMarkers and fills
 * contactDetailPopup, whose buttons start SendRequest or open a chat. A checkAndRefresh chain
 * started in onCreate keeps reloading the list, and bClosing, set in onDestroy, stops that chain
 * and any waitAvator threads.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements myLocationChanged so that onResume can register this activity and onLocationChanged
 * receives each fix.
 */
public class MapActivity extends BaseActivity implements myLocationChanged {

    /**
     * Private preferences named after the package; the UserID and loginSession entries are sent
     * with every server post.
     */
    private SharedPreferences pref = null;

    /**
     * Null until onCreate gets the map from the fragment, and it stays null if getMap returns
     * null, so every map call checks it first.
     */
    private GoogleMap tMapView = null;
    /**
     * The user's own pin and accuracy dot are kept so that onLocationChanged can remove them
     * before drawing new ones, leaving only one of each on the map.
     */
    private Marker myMarker = null;
    private Circle myCircle = null;
    /**
     * Replaced with a new instance on every onResume; the click handlers and refresh read
     * whichever instance is current.
     */
    private myLocationListener locationTracker = null;
    /**
     * True until the first usable fix centres the camera; after that, fixes reload the user list
     * instead of moving the camera.
     */
    private boolean         bFirstLocate = true;
    /**
     * Holds the contacts currently on the map. A marker's index in markerList and its value in
     * mapMarkers are both its index here, so all three are rebuilt together in updateContact.
     */
    private List<ContactList> catchedList = new ArrayList<ContactList>();
    private List<Marker> markerList = new ArrayList<Marker>();
    /**
     * Set in onDestroy; checkAndRefresh and waitAvator read it to stop their loops.
     */
    private boolean bClosing = false;
    /**
     * Pin backgrounds decoded once in onCreate: pinBitmap frames other users' avatars and
     * bluePinBitmap frames the user's own.
     */
    private Bitmap pinBitmap = null;
    private Bitmap bluePinBitmap = null;
    // marker id -> index into catchedList (as string)
    private HashMap mapMarkers = new HashMap();
    /**
     * The profile card shown for a tapped marker; popupContact is the contact it currently shows,
     * which the send and chat buttons use.
     */
    private View contactDetailPopup = null;
    private ContactList popupContact = null;
    private ContactDB contactDB = null;
    /**
     * Start time of the latest loadUserList in milliseconds, which checkAndRefresh compares
     * against to avoid reloading too soon.
     */
    private long updateTimeStamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Header, tab bar and banner setup come after setContentView because they look up views in
        // activity_map.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        baseSetup();
        setupHeaderToolBar(true, true, true);
        setupTabBar();
        setupUserBanner();

        // Preferences must be read before onResume starts loadUserList, which reads UserID and
        // loginSession from them.
        pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // onCreate already runs on the UI thread, so runOnUiThread executes this block at once,
        // before onResume runs.
        runOnUiThread(new Runnable() {
            public void run() {
                contactDB = new ContactDB(thisActivity);
                pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_others);
                bluePinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin_self_photo);

                // Cached here because the button handlers and marker listener reuse it on every
                // tap.
                contactDetailPopup = findViewById(R.id.contact_detail);

                ((View) findViewById(R.id.contact_detail).findViewById(R.id.topTitleBar)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the card's title bar dismisses it without going through the
                        // button handler.
                        findViewById(R.id.contact_detail).setVisibility(View.GONE);
                    }
                });

                // One shared listener is attached to all four card buttons and tells them apart by
                // view id.
                int[] ids = {R.id.connect_button, R.id.chat_button, R.id.send_button, R.id.close_button};

                findViewById(R.id.no_location_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system location settings so the user can turn location on;
                        // onResume checks again when the user comes back.
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });

                assignOnClick(contactDetailPopup, ids, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every card button does nothing while location is unavailable, and shows
                        // the hint instead.
                        if (!locationTracker.isCanGetLocation()) {
                            findViewById(R.id.no_location_message).setVisibility(View.VISIBLE);
                            return;
                        } else {
                            findViewById(R.id.no_location_message).setVisibility(View.GONE);
                        }

                        switch (view.getId()) {
                            case R.id.close_button:
                                // Falls out of the switch to the hide call at the end, so close
                                // only dismisses the card.
                                break;

                            case R.id.connect_button:
                                ((TextView)contactDetailPopup.findViewById(R.id.titleTextview)).setText("Ask for connection with");
                                contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.VISIBLE);
                                contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.GONE);
                                contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.GONE);
                                return;

                            case R.id.send_button:
                                // The busy cover stays up until SendRequest hides it when the
                                // server replies.
                                showBusyCover();
                                if (findViewById(R.id.dialog_cover) != null) {
                                    findViewById(R.id.dialog_cover).setVisibility(View.GONE);
                                }
                                // Runs the network post off the UI thread. The request message is
                                // always empty from this button.
                                new Thread(new SendRequest(popupContact.userID, "")).start();
                                return;

                            case R.id.chat_button:
                                // Passes the card's contact to the chat screen with an empty
                                // status; after startActivity the break hides the card.
                                Intent i = new Intent(getApplicationContext(), MessageViewActivity.class);
                                i.putExtra("ID", popupContact.userID);
                                i.putExtra("status", "");
                                i.putExtra("interests", popupContact.userInterests);
                                i.putExtra("displayName", popupContact.displayName);
                                i.putExtra("avatorName", popupContact.avatorName);
                                startActivity(i);
                                break;

                            // Any other id returns without hiding the card.
                            default: return;
                        }

                        contactDetailPopup.setVisibility(View.GONE);
                    }
                });

                MapFragment mapFragment = (MapFragment) (getFragmentManager().findFragmentById(R.id.map_view));
                tMapView = mapFragment.getMap();
                if (tMapView != null) {
                    tMapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            // Like the card buttons, marker taps show the location hint and stop
                            // while location is unavailable. Returning true also stops the map's
                            // own tap behaviour.
                            if (!locationTracker.isCanGetLocation()) {
                                findViewById(R.id.no_location_message).setVisibility(View.VISIBLE);
                                return true;
                            } else {
                                findViewById(R.id.no_location_message).setVisibility(View.GONE);
                            }
                            // Markers with no entry, such as the user's own pin, are not in
                            // mapMarkers, so the tap is consumed without opening a card.
                            String mIdx = (String) mapMarkers.get(marker.getId());
                            if (mIdx != null) {
                                try {
                                    int j = Integer.parseInt(mIdx);
                                    // An index that is out of range or unparsable throws, and the
                                    // catch only logs it, so no card opens.
                                    ContactList o = catchedList.get(j);
                                    popupContact = catchedList.get(j);
                                    ((TextView)contactDetailPopup.findViewById(R.id.titleTextview)).setText(getString(R.string.app_name));

                                    // Uses the downloaded avatar only once loading has finished
                                    // with a bitmap; otherwise it shows the generic profile icon.
                                    if (o.bAvatorLoaded && o.avatorBitmap != null) {
                                        ((ImageView)contactDetailPopup.findViewById(R.id.user_avator)).setImageBitmap(o.avatorBitmap);
                                    } else {
                                        ((ImageView)contactDetailPopup.findViewById(R.id.user_avator)).setImageResource(R.drawable.icon_profile);
                                    }

                                    contactDetailPopup.findViewById(R.id.display_name_row).setVisibility(View.VISIBLE);
                                    ((TextView)contactDetailPopup.findViewById(R.id.display_name_label)).setText(o.displayName);

                                    contactDetailPopup.findViewById(R.id.profession_row).setVisibility(View.VISIBLE);
                                    ((TextView)contactDetailPopup.findViewById(R.id.profession_label)).setText(o.userProfession);

                                    contactDetailPopup.findViewById(R.id.interests_row).setVisibility(View.VISIBLE);
                                    ((TextView)contactDetailPopup.findViewById(R.id.interests_label)).setText(Html.fromHtml(CommonUtil.convertMoodIconsHTMLwithTitle(thisActivity, o.userInterests), new moodGetter(thisActivity), null));

                                    contactDetailPopup.findViewById(R.id.user_brief_row).setVisibility(View.VISIBLE);
                                    ((TextView)contactDetailPopup.findViewById(R.id.user_brief_label)).setText(o.userBrief);

                                    ((TextView)contactDetailPopup.findViewById(R.id.country_label)).setText(o.country);

                                    // -1 means no gender was given, which hides the row; 0 shows
                                    // Male, 1 shows Female, and any other value shows Not
                                    // Specified.
                                    if (o.userGender != -1) {
                                        contactDetailPopup.findViewById(R.id.gender_row).setVisibility(View.VISIBLE);
                                        String gender = "Not Specified";
                                        switch (o.userGender) {
                                            case 0 :
                                                gender = "Male";
                                                break;

                                            case 1 :
                                                gender = "Female";
                                                break;

                                            default :
                                                break;
                                        }
                                        ((TextView)contactDetailPopup.findViewById(R.id.gender_label)).setText(gender);
                                    } else {
                                        contactDetailPopup.findViewById(R.id.gender_row).setVisibility(View.GONE);
                                    }

                                    if (o.userAgeRange != -1) {
                                        contactDetailPopup.findViewById(R.id.age_range_row).setVisibility(View.VISIBLE);
                                        // Builds the label from the bucket number: 2 gives
                                        // (2+1)+"1-"+(2+2)+"0" = "31-40", 3 gives "41-50" and 4
                                        // gives "51-60". Buckets 0 and 1 are overridden to
                                        // "18-30", 5 becomes "61 or above", and -1 hides the row.
                                        String ageR = ((o.userAgeRange + 1) + "1-" + (o.userAgeRange + 2) + "0");
                                        if (o.userAgeRange <= 1) {
                                            ageR = "18-30";
                                        } else if (o.userAgeRange == 5) {
                                            ageR = "61 or above";
                                        }
                                        ((TextView) contactDetailPopup.findViewById(R.id.age_range_label)).setText(ageR);
                                    } else {
                                        contactDetailPopup.findViewById(R.id.age_range_row).setVisibility(View.GONE);
                                    }

                                    // Existing contacts get only the chat button; everyone else
                                    // gets only connect, and connect then swaps in the send
                                    // button.
                                    if (o.bInContactList) {
                                        contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.GONE);
                                        contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.VISIBLE);
                                        contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.GONE);
                                    } else {
                                        contactDetailPopup.findViewById(R.id.send_button).setVisibility(View.GONE);
                                        contactDetailPopup.findViewById(R.id.chat_button).setVisibility(View.GONE);
                                        contactDetailPopup.findViewById(R.id.connect_button).setVisibility(View.VISIBLE);
                                    }

                                    contactDetailPopup.setVisibility(View.VISIBLE);

                                } catch (Exception e) {
                                    Log.v("ERROR", e.toString());
                                }
                            }

                            return true;
                        }
                    });
                }

                // Starts the refresh chain; each checkAndRefresh posts the next one 12000 ms later
                // until bClosing is set.
                new Handler().postDelayed(new checkAndRefresh(), 12000);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open card and leaves the screen only when no card is showing.
        if (contactDetailPopup.getVisibility() == View.VISIBLE) {
            contactDetailPopup.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the banner because returning from other screens may have changed what it
        // shows.
        setupUserBanner();

        // A new listener is created on each resume and this activity is registered to receive its
        // fixes.
        locationTracker = new myLocationListener(getApplicationContext(), thisActivity);
        locationTracker.setOnLocationChanged(this);

        if (locationTracker.isCanGetLocation()) {
            findViewById(R.id.no_location_message).setVisibility(View.GONE);
            // Loads nearby users straight away with the current location and asks for a fresh fix,
            // which will redraw the own pin.
            new Thread(new loadUserList()).start();
            locationTracker.updateLocation();
        } else {
            findViewById(R.id.no_location_message).setVisibility(View.VISIBLE);
            // With no location and no earlier fix, zoom 1 centred on 0,0 shows the whole world
            // instead of the default camera.
            if ((bFirstLocate) && (tMapView != null)) {
                tMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(0.0f, 0.0f), 1.0f));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that pending refreshes and avatar polling threads see it
        // and stop.
        bClosing = true;
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(double Latitude, double Longitude) {
        // Both shapes are removed even when the new fix cannot be drawn, so a stale position never
        // stays on the map.
        if (myCircle != null) {
            myCircle.remove();
        }

        if (myMarker != null) {
            myMarker.remove();
        }

        if ((tMapView != null) && locationTracker.isCanGetLocation()) {

            // A small solid dot, 2 metres in radius, marks the exact position under the pin.
            myCircle = tMapView.addCircle(new CircleOptions()
                    .center(new LatLng(Latitude, Longitude))
                    .radius(2)
                    .fillColor(0xFF003051)
                    .strokeColor(0xFF003051)
                    .strokeWidth(10f));

            // Screen density is passed to makePin; for example, on a density 2.0 screen the pin is
            // composed for double-size pixels.
            float factor = thisActivity.getResources().getDisplayMetrics().density;

            boolean bMarkerSet = false;
            // The cached "avator" file is loaded at 80 by 80 and framed in the blue pin. Any
            // failure leaves bMarkerSet false, and the plain pin_self icon is used instead.
            if (cacheTools.fileExist(thisActivity, "avator")) {
                try {
                    Bitmap avatorBitmap = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(thisActivity, "avator"), 80, 80);
                    myMarker = tMapView.addMarker(new MarkerOptions().position(new LatLng(Latitude, Longitude)).
                            icon(BitmapDescriptorFactory.fromBitmap(CommonUtil.makePin(bluePinBitmap, avatorBitmap, factor))));
                    bMarkerSet = true;
                } catch (Exception e) {
                }
            }

            if (!bMarkerSet) myMarker = tMapView.addMarker(new MarkerOptions().position(new LatLng(Latitude, Longitude)).
                    icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_self)));

            // The first fix only centres at street-level zoom 17.5, since onResume has already
            // started a load; each later fix reloads nearby users for the new position.
            if (bFirstLocate) {
                bFirstLocate = false;
                tMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(Latitude, Longitude), 17.5f));
            } else {
                new Thread(new loadUserList()).start();
            }
        }
    }

    /**
     * Runs on a worker thread. It posts the user's credentials and, when available, position and
     * city, then builds a new contact list and hands it to updateContact on the UI thread so that
     * catchedList and the markers change only there.
     */
    private class loadUserList implements Runnable {
        @Override
        public void run() {
            try {
                // Stamped at the start, so a load counts as recent for checkAndRefresh even while
                // it is still running or if it fails.
                updateTimeStamp = System.currentTimeMillis();
                String url = "https://app-server.example//user/inrange/";
                List params = new ArrayList();
                // Each parameter is a "name=value" string passed to doPost.
                params.add("id=" + pref.getString("UserID", ""));
                params.add("session=" + pref.getString("loginSession", ""));
                if (locationTracker.isCanGetLocation()) {
                    params.add("lat=" + locationTracker.getLatitude());
                    params.add("long=" + locationTracker.getLongitude());
                    params.add("city=" + CommonUtil.getLocationCity(thisActivity, locationTracker.getLatitude(), locationTracker.getLongitude()));
                }
                String result = doPost(url, params);
                // An empty reply, a non-success status, or any exception while parsing (a missing
                // required field or a bad coordinate, for example) drops the whole update, and the
                // current markers stay.
                if (result.length() > 0) {
                    JSONObject o = new JSONObject(result);
                    if (o.getString("status").equalsIgnoreCase("success")) {
                        JSONArray clist = o.getJSONArray("userList");

                        List<ContactList> newList = new ArrayList<ContactList>();

                        for (int i = 0; i < clist.length(); i++) {
                            final JSONObject o1 = clist.getJSONObject(i);

                            // Users with a pending flag other than 0 are left off the map.
                            if (o1.getInt("pending") == 0) {
                                ContactList c = new ContactList(thisActivity);
                                c.avatorName = o1.getString("avator");
                                c.userName = o1.getString("name");
                                c.userID = o1.getString("id");
                                c.userStatus = o1.getString("status");
                                c.userBrief = o1.getString("profile");
                                c.displayName = o1.getString("fullname");
                                c.jobTitle = o1.getString("title");
                                c.coName = o1.getString("co");
                                c.userInterests = o1.getString("interests");
                                // country, professions, gender and age_range are optional; when
                                // absent, the contact keeps whatever defaults ContactList sets.
                                if (o1.has("country")) c.country = o1.getString("country");
                                if (o1.has("professions")) c.userProfession = o1.getString("professions");
                                // Coordinates arrive as strings and are parsed as doubles; a bad
                                // value throws and drops the whole list.
                                c.Latitude = Double.parseDouble(o1.getString("latitude"));
                                c.Longitude = Double.parseDouble(o1.getString("longitude"));
                                c.bPending = false;
                                c.bInFilter = (o1.getInt("matched") == 1);
                                if (o1.has("gender")) c.userGender = o1.getInt("gender");
                                if (o1.has("age_range")) c.userAgeRange = o1.getInt("age_range");

                                // Decides whether the card offers chat or connect for this user.
                                c.bInContactList = contactDB.haveThisUser(o1.getString("id"));

                                // Avatar loading starts only for users with an avatar name;
                                // updateContact and waitAvator later check bAvatorLoaded to swap
                                // the icon.
                                if (c.avatorName.length() > 0) {
                                    c.tryToLoadAvator();
                                }

                                newList.add(c);
                            }
                        }

                        runOnUiThread(new updateContact(newList));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts a connection request to one user on a worker thread, then closes the card and reports
     * the result through the UI thread.
     */
    private class SendRequest implements Runnable {
        private String ReqMsg = "";
        private String userID = "";

        public SendRequest(String uid, String msg) {
            userID = uid;
            ReqMsg = msg;
        }

        @Override
        public void run() {
            String url = "https://app-server.example//request/send/";
            List params = new ArrayList();
            params.add("id=" + pref.getString("UserID", ""));
            params.add("session=" + pref.getString("loginSession", ""));
            params.add("to=" + userID);
            params.add("req_msg=" + ReqMsg);
            // A success status shows "Request has been Sent". Any other status, or a reply that
            // fails to parse, falls through to the "Pending request" message, and both paths close
            // the card.
            String result = doPost(url, params);
            if (result.length() > 0) {
                try {
                    JSONObject o = new JSONObject(result);
                    if (o.getString("status").equalsIgnoreCase("success")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                contactDetailPopup.setVisibility(View.GONE);
                                hideBusyCover();
                                showSystemMessage("Request has been Sent");
                            }
                        });
                        return;
                    }

                } catch (Exception e) {
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        contactDetailPopup.setVisibility(View.GONE);
                        hideBusyCover();
                        showSystemMessage("Pending request");
                    }
                });
            } else {
                // An empty reply only removes the busy cover and leaves the card open.
                hideBusyCover();
            }
        }
    }

    /**
     * Waits on a worker thread for one contact's avatar. It checks every 3 seconds and, once a
     * bitmap is ready, posts the framed pin to the UI thread for the marker at the same index.
     */
    private class waitAvator implements Runnable {
        private int idx = -1;
        public waitAvator(int i) {
            idx = i;
        }

        @Override
        public void run() {
            float factor = thisActivity.getResources().getDisplayMetrics().density;
            // Loops until the activity closes or the index leaves catchedList's range, for example
            // after updateContact replaces the list with a shorter one.
            while ((!bClosing) && (idx != -1) && (idx >= 0) && (idx < catchedList.size())) {
                ContactList c = catchedList.get(idx);
                if ((c.bAvatorLoaded) && (c.avatorBitmap != null)) {
                    // markerList and catchedList share indexes, so the marker for this contact is
                    // at the same position.
                    Marker o = markerList.get(idx);
                    Bitmap bmp = CommonUtil.makePin(pinBitmap, c.avatorBitmap, factor);
                    runOnUiThread(new setMarkerIcon(o, bmp));
                    break;
                } else if (c.bAvatorLoaded) {
                    break;
                } else {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Sets a marker icon on the UI thread; exceptions, such as one from a marker removed by a
     * later refresh, are swallowed.
     */
    private class setMarkerIcon implements Runnable {
        private Marker obj;
        private Bitmap bmp;

        public setMarkerIcon(Marker o, Bitmap b) {
            obj = o;
            bmp = b;
        }

        @Override
        public void run() {
            try {
                obj.setIcon(BitmapDescriptorFactory
                        .fromBitmap(bmp));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on the UI thread and replaces the shown contacts. It clears catchedList, every old
     * marker and the id map, then adds one marker per contact, keyed by marker id to the contact's
     * index.
     */
    private class updateContact implements Runnable {
        private List<ContactList> tContact;

        public updateContact(List<ContactList> c) {
            tContact = c;
        }

        @Override
        public void run() {
            catchedList.clear();
            catchedList.addAll(tContact);
            if (markerList != null) {
                for (int i = 0; i < markerList.size(); i++) {
                    Marker o = markerList.get(i);
                    // Old markers must be taken off the map explicitly; clearing the list alone
                    // would leave them drawn.
                    o.remove();
                }
                markerList.clear();
            }

            mapMarkers.clear();
            // Decoded once per refresh and used as the avatar for every contact whose bitmap is
            // not ready yet.
            Bitmap profileIcon = BitmapFactory.decodeResource(thisActivity.getResources(), R.drawable.icon_profile);
            float factor = thisActivity.getResources().getDisplayMetrics().density;

            for (int j = 0; j < catchedList.size(); j++) {
                ContactList c = catchedList.get(j);
                Marker o = null;
                if (tMapView != null) {
                    // Contacts whose avatar is already loaded get their photo pin at once; the
                    // rest get the profile icon pin, plus a waitAvator thread if they have an
                    // avatar name.
                    if ((c.bAvatorLoaded) && (c.avatorBitmap != null)) {
                        o = tMapView.addMarker(new MarkerOptions().position(new LatLng(c.Latitude, c.Longitude)).title(c.displayName).
                                icon(BitmapDescriptorFactory
                                        .fromBitmap(CommonUtil.makePin(pinBitmap, c.avatorBitmap, factor))));
                    } else {
                        o = tMapView.addMarker(new MarkerOptions().position(new LatLng(c.Latitude, c.Longitude)).title(c.displayName).
                                icon(BitmapDescriptorFactory
                                        .fromBitmap(CommonUtil.makePin(pinBitmap, profileIcon, factor))));
                        if (c.avatorName.length() > 0) {
                            new Thread(new waitAvator(j)).start();
                        }
                    }
                }
                if (o != null) {
                    // The index is stored as a string because the marker click listener casts the
                    // value to String and parses it.
                    mapMarkers.put(o.getId(), Integer.toString(j));
                    markerList.add(o);
                }
            }
        }
    }

    /**
     * Runs on the main thread every 12000 ms. It starts loadUserList only when location is
     * available and at least 12000 ms have passed since the last load started. For example, a load
     * at 0 ms makes a check at 10000 ms skip, and the check at 22000 ms reloads.
     */
    private class checkAndRefresh implements Runnable {
        @Override
        public void run() {
            // Returning here without posting the next check ends the chain after onDestroy.
            if (bClosing) {
                return;
            }
            if ((System.currentTimeMillis() - updateTimeStamp >= 12000)
                    && locationTracker.isCanGetLocation()) {

                new Thread(new loadUserList()).start();
            }
            // Posts the next check whether or not this one loaded, so the cycle keeps running.
            new Handler().postDelayed(new checkAndRefresh(), 12000);
        }
    }

}
