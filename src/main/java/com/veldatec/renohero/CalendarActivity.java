/*
 * Runs a trip-schedule screen. A six-week month grid picks a day, a list shows that day's records
 * from CalendarDB, and add and edit overlays plus a map picker let the user set a time,
 * destination, coordinates and reminder. The widgets share activity fields (currDate, editIdx,
 * editLat/editLong, fromPlace and the reminder pair), which the overlays fill in and the save path
 * reads. Changing the day or month updates currDate, redraws the labels and often the grid, then
 * reloads the list on a worker thread that hands results back through runOnUiThread. Saving posts
 * to a server on another thread, stores the returned record locally and reloads the list; deleting
 * removes the row from CalendarDB and the list after a confirmation dialog.
 */
package com.veldatec.renohero;

import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every view comes from one layout. The add, edit and place-picker overlays and the dimming cover
 * are shown and hidden by visibility rather than opened as separate screens, so the back handling
 * has to close them in order.
 */
public class CalendarActivity extends BaseActivity {

    /**
     * App-private preferences named after the package. showMap reads the stored user coordinates
     * from them, and the save thread reads UserID and loginSession.
     */
    private SharedPreferences pref=null;
    /**
     * Backing list handed to the adapter. It is cleared and refilled in place and never
     * reassigned, because the adapter holds this same list object.
     */
    private List<CalendarRecord> schList = new ArrayList<CalendarRecord>();
    private ScheduleListAdapter adp=null;
    private ListView scheduleListView=null;
    /**
     * Local store of schedule records. It is opened in onCreate, closed in onDestroy, and queried
     * from worker threads.
     */
    private CalendarDB caldb=null;
    private long updateKey=0;
    /**
     * The currently selected day. It keeps the time of day from when it was first created, and
     * setupMonthView relies on that when it compares dates.
     */
    private Date currDate=null;
    /**
     * Position in schList of the record being edited, or -1 while the add overlay is in use.
     * updateRecord, dialogResponse and mapButtonClick branch on this value.
     */
    private int editIdx=0;
    /**
     * Coordinates of the destination being edited. Geocoding, map taps, marker drags and search
     * results write them, and the save thread reads them when it runs. showMap treats a zero in
     * either one as "no position yet".
     */
    private double editLat=0,editLong=0;
    /**
     * Destination name last accepted from the map or loaded from a record. Save skips the geocoder
     * lookup when the typed text equals it, ignoring case.
     */
    private String fromPlace="";
    /**
     * Reminder lead time in minutes, one of the values set in reminderClick; reminder_text holds
     * the matching labels.
     */
    private int editReminder=0;
    private boolean editReminderOn=false;

    /**
     * The single pin on the map. Each handler creates it only when it is null and moves it
     * otherwise, so these handlers never add a second pin.
     */
    private Marker myMarker = null;
    private GoogleMap tMapView=null;
    private EditText edPlaceName=null;

    private View EditScheduleDialog=null;
    private View AddScheduleDialog=null;
    /**
     * Full-screen view shown behind any open add or edit overlay and hidden together with it.
     */
    private TextView DialogCover=null;
    private LinearLayout monthView;
    /**
     * Resource ids for the 6x7 month grid. rows are the six week rows, cols hold the day-number
     * text, cols_bk the circle marking the selected day, and cols_btn the touchable container
     * whose tag holds the day number.
     */
    int [] rows={R.id.week_row_1,R.id.week_row_2,R.id.week_row_3,R.id.week_row_4,R.id.week_row_5,R.id.week_row_6};
    int [] cols={R.id.day_00,R.id.day_01,R.id.day_02,R.id.day_03,R.id.day_04,R.id.day_05,R.id.day_06};
    int [] cols_bk={R.id.day_00_circle,R.id.day_01_circle,R.id.day_02_circle,R.id.day_03_circle,R.id.day_04_circle,R.id.day_05_circle,R.id.day_06_circle};
    int [] cols_btn={R.id.day_00_container,R.id.day_01_container,R.id.day_02_container,R.id.day_03_container,R.id.day_04_container,R.id.day_05_container,R.id.day_06_container};
    /**
     * Eleven reminder labels. An index into this array is also the popup menu item id, and
     * reminderClick maps it to minutes.
     */
    String[] reminder_text = new String[11];

    /**
     * Builds the UI and wires every handler, then shows the current month and starts loading
     * today's records.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        baseSetup();

        setupHeaderToolBar(true, true, true);
        setupTabBar();

        caldb=new CalendarDB(thisActivity);

        EditScheduleDialog=findViewById(R.id.edit_schedule);
        AddScheduleDialog=findViewById(R.id.add_schedule);
        DialogCover=(TextView) findViewById(R.id.dialog_cover);

        // Each overlay gets its own click listener, so the same button ids (trip_time,
        // save_button, place_btn) act on the overlay they belong to.
        assignOnClick(findViewById(R.id.add_schedule), new int[]{R.id.trip_time,R.id.save_button, R.id.cancel_button,R.id.place_btn}, buttonClick);
        assignOnClick(findViewById(R.id.edit_schedule), new int[]{R.id.trip_time,R.id.save_button,R.id.topRightButton,R.id.reminder_before,R.id.back_button,R.id.place_btn}, editButtonClick);
        assignOnClick(findViewById(R.id.place_view), new int[]{R.id.back_button,R.id.place_btn}, mapButtonClick);

        // The edit overlay's header button is turned into the delete action, which editButtonClick
        // handles as topRightButton.
        ImageView iv=(ImageView) findViewById(R.id.edit_schedule).findViewById(R.id.topRightButton);
        iv.setImageResource(R.drawable.icon_delete);
        iv.setVisibility(View.VISIBLE);

        // Fills indexes 0 to 3 with the 5, 10, 15 and 20 minute labels; the remaining indexes get
        // fixed texts up to two days.
        for (int i=1;i<=4;i++) {
            reminder_text[i-1]=String.format("%d mins before",i*5);
        }
        reminder_text[4]="30 mins before";
        reminder_text[5]="45 mins before";
        reminder_text[6]="1 hour before";
        reminder_text[7]="2 hours before";
        reminder_text[8]="3 hours before";
        reminder_text[9]="1 day before";
        reminder_text[10]="2 days before";

        ((TextView) findViewById(R.id.place_view).findViewById(R.id.titleTextview)).setClickable(true);

        ((TextView) findViewById(R.id.place_view).findViewById(R.id.titleTextview)).setText("Select a place");

        ((TextView) EditScheduleDialog.findViewById(R.id.titleTextview)).setText("Trip schedule details");

        ((CheckBox) EditScheduleDialog.findViewById(R.id.have_reminder)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Kept in a field because the reminder popup and the save thread read this value
                // rather than the checkbox.
                editReminderOn=b;
            }
        });

        monthView=(LinearLayout) findViewById(R.id.calendarView);

        edPlaceName = (EditText) findViewById(R.id.place_view).findViewById(R.id.place_name);
        edPlaceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
                // A null key event means an IME action button was pressed. The accepted range
                // covers the go, search, send, next and done actions.
                if (keyEvent==null) {
                    if (actionid>=EditorInfo.IME_ACTION_GO && actionid<=EditorInfo.IME_ACTION_DONE) {
                        String d=textView.getText().toString();
                        // Lists candidate places below the field instead of moving the map
                        // directly.
                        searchLocation(d);
                        CommonUtil.hideKeyboard(thisActivity);
                        return true;
                    }
                } else {
                    // A hardware Enter key arrives as IME_NULL with a key event. Only the down
                    // event is handled, so one press does not search twice.
                    if (actionid==EditorInfo.IME_NULL && keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
                        String d=textView.getText().toString();
                        searchLocation(d);
                        CommonUtil.hideKeyboard(thisActivity);
                        return true;
                    }
                }
                // Returning false leaves any other action to the default handling.
                return false;
            }
        });

        ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
                if (keyEvent==null) {
                    // IME action button pressed
                    if (actionid>=EditorInfo.IME_ACTION_GO && actionid<=EditorInfo.IME_ACTION_DONE) {
                        String d=textView.getText().toString();
                        // Entry 0 is the resolved name, which is empty when nothing was found;
                        // entries 1 and 2 are its latitude and longitude as text.
                        List<String> d1=CommonUtil.findValidLocationName(thisActivity.getApplicationContext(), d);
                        if (d1.get(0).length()>0) {
                            // Coordinates change only when the resolved name differs from the
                            // typed text. A case-insensitive match leaves editLat and editLong as
                            // they were.
                            if (!d.equalsIgnoreCase(d1.get(0))) {
                                ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                                editLat=Double.parseDouble(d1.get(1));
                                editLong=Double.parseDouble(d1.get(2));
                            }
                        }
                        CommonUtil.hideKeyboard(thisActivity);
                        return true;
                    }
                } else {
                    // Same lookup and correction for the hardware Enter key.
                    if (actionid==EditorInfo.IME_NULL && keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
                        String d=textView.getText().toString();
                        List<String> d1=CommonUtil.findValidLocationName(thisActivity.getApplicationContext(), d);
                        if (d1.get(0).length()>0) {
                            if (!d.equalsIgnoreCase(d1.get(0))) {
                                ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                                editLat=Double.parseDouble(d1.get(1));
                                editLong=Double.parseDouble(d1.get(2));
                            }
                        }
                        CommonUtil.hideKeyboard(thisActivity);
                        return true;
                    }
                }
                return false;
            }
        });

        ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
                if (keyEvent==null) {
                    // IME action button pressed
                    if (actionid>=EditorInfo.IME_ACTION_GO && actionid<=EditorInfo.IME_ACTION_DONE) {
                        String d=textView.getText().toString();
                        // Same correction as in the edit overlay, but written to the add overlay's
                        // field; both overlays share editLat and editLong.
                        List<String> d1=CommonUtil.findValidLocationName(thisActivity.getApplicationContext(), d);
                        if (d1.get(0).length()>0) {
                            if (!d.equalsIgnoreCase(d1.get(0))) {
                                ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                                editLat=Double.parseDouble(d1.get(1));
                                editLong=Double.parseDouble(d1.get(2));
                            }
                        }
                        CommonUtil.hideKeyboard(thisActivity);
                        return true;
                    }
                } else {
                    if (actionid==EditorInfo.IME_NULL && keyEvent.getAction()==KeyEvent.ACTION_DOWN) {
                        String d=textView.getText().toString();
                        List<String> d1=CommonUtil.findValidLocationName(thisActivity.getApplicationContext(), d);
                        if (d1.get(0).length()>0) {
                            if (!d.equalsIgnoreCase(d1.get(0))) {
                                ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                                editLat=Double.parseDouble(d1.get(1));
                                editLong=Double.parseDouble(d1.get(2));
                            }
                        }
                        CommonUtil.hideKeyboard(thisActivity);
                        return true;
                    }
                }
                return false;
            }
        });

        MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.map_view);
        tMapView = mf.getMap();

        // Map listeners are attached only when a map was obtained; showMap and searchListClick
        // also check tMapView before using it.
        if (tMapView != null) {
            tMapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap is ignored when no place name can be found for the point. Otherwise
                    // the name field, fromPlace, the shared coordinates and the pin all move to
                    // the tapped point.
                    String name = CommonUtil.getLocationCity(thisActivity, latLng.latitude, latLng.longitude);
                    if (name.length()>0) {
                        edPlaceName.setText(name);
                        // Setting fromPlace lets a later save accept this name without another
                        // lookup.
                        fromPlace=name;
                        editLat=latLng.latitude;
                        editLong=latLng.longitude;
                        if (myMarker != null) {
                            myMarker.setPosition(latLng);
                        } else {
                            myMarker = tMapView.addMarker(new MarkerOptions()
                                    .draggable(true)
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_self))
                            );
                        }
                    }
                }
            });
            tMapView.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // After a drag the coordinates follow the pin even when no name is found; in
                    // that case the name field keeps its old text.
                    editLat=marker.getPosition().latitude;
                    editLong=marker.getPosition().longitude;
                    String name = CommonUtil.getLocationCity(thisActivity, editLat, editLong);
                    if (name.length()>0) {
                        edPlaceName.setText(name);
                        fromPlace=name;
                    }
                }
            });
        }

        scheduleListView=(ListView) findViewById(R.id.schedule_list);
        adp=new ScheduleListAdapter(this, R.layout.row_schedulelist, schList);
        scheduleListView.setAdapter(adp);

        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
                // Loads the tapped record into the edit overlay and remembers its position for
                // save and delete.
                CalendarRecord o=schList.get(pos);
                editIdx=pos;
                ((Button) EditScheduleDialog.findViewById(R.id.trip_time)).setText(o.schTime);
                ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).setText(o.Destination);
                fromPlace=o.Destination;
                ((TextView) EditScheduleDialog.findViewById(R.id.weekday_label)).setText(((TextView) findViewById(R.id.date_label).findViewById(R.id.weekday_label)).getText());
                ((TextView) EditScheduleDialog.findViewById(R.id.date_label)).setText(((TextView) findViewById(R.id.date_label).findViewById(R.id.dayofmonth_label)).getText());
                EditScheduleDialog.setVisibility(View.VISIBLE);
                DialogCover.setVisibility(View.VISIBLE);

                editLat=o.dest_lat;
                editLong=o.dest_long;

                editReminderOn=o.bReminder;
                editReminder=o.reminderBefore;
                int idx=0;
                ((CheckBox) EditScheduleDialog.findViewById(R.id.have_reminder)).setChecked(o.bReminder);
                // Turns the stored minutes back into a reminder_text index, the reverse of
                // reminderClick. For example, 15 gives 15/5-1 = 2, 30 gives 4, 120 gives 120/60+5
                // = 7, 1440 gives 9, and other values above 180 give 10. Zero or less keeps index
                // 0.
                if (editReminder>0) {
                    if (editReminder<=20) {
                        idx=(editReminder/5)-1;
                    } else {
                        if (editReminder==30) idx=4;
                        else if (editReminder==45) idx=5;
                        else if (editReminder<=180) {
                            idx=(editReminder/60)+5;
                        }
                        else if (editReminder==1440) idx=9;
                        else idx=10;
                    }
                }
                ((TextView) EditScheduleDialog.findViewById(R.id.reminder_before)).setText(reminder_text[idx]);
            }
        });

        pref=getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Both month arrows react to taps and to horizontal swipes. Whichever arrow is touched, a
        // right swipe goes back a month and a left swipe goes forward.
        findViewById(R.id.previous_month_btn).setOnTouchListener(new OnSwipeTouchListener(thisActivity) {
            @Override
            public void onClick(View v) {
                previousMonth();
            }
            @Override
            public void onSwipeRight(View v) {
                previousMonth();
            }
            @Override
            public void onSwipeLeft(View v) {
                nextMonth();
            }
        });

        findViewById(R.id.next_month_btn).setOnTouchListener(new OnSwipeTouchListener(thisActivity) {
            @Override
            public void onClick(View v) {
                nextMonth();
            }
            @Override
            public void onSwipeRight(View v) {
                previousMonth();
            }
            @Override
            public void onSwipeLeft(View v) {
                nextMonth();
            }
        });

        findViewById(R.id.date_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date header collapses or expands the month grid only when the day has more
                // than two records, the same threshold loadCalendarEvent uses to show the arrow.
                if (schList.size()>2) {
                    if (findViewById(R.id.calendarViewContainer).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.calendarViewContainer).setVisibility(View.GONE);
                        ((ImageView) view.findViewById(R.id.up_down_indicator)).setImageResource(R.drawable.white_down_arrow);
                    } else {
                        findViewById(R.id.calendarViewContainer).setVisibility(View.VISIBLE);
                        ((ImageView) view.findViewById(R.id.up_down_indicator)).setImageResource(R.drawable.white_up_arrow);
                    }
                }
            }
        });

        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 switches the shared state into add mode. The defaults below are a 5-minute
                // reminder that is switched on, and no coordinates yet.
                editIdx=-1;
                ((Button) AddScheduleDialog.findViewById(R.id.trip_time)).setText("00:00");
                ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).setText("");
                AddScheduleDialog.setVisibility(View.VISIBLE);
                DialogCover.setVisibility(View.VISIBLE);
                // Cleared so that saving always geocodes the typed destination, unless a map pick
                // sets it.
                fromPlace="";
                ((TextView) AddScheduleDialog.findViewById(R.id.weekday_label)).setText(((TextView) findViewById(R.id.date_label).findViewById(R.id.weekday_label)).getText());
                ((TextView) AddScheduleDialog.findViewById(R.id.date_label)).setText(((TextView) findViewById(R.id.date_label).findViewById(R.id.dayofmonth_label)).getText());
                editReminder=5;
                editReminderOn=true;

                editLat=0;
                editLong=0;
            }
        });

        // Every day cell gets the same touch listener; the cell's tag tells it which day was
        // touched.
        for (int i=0;i<rows.length;i++) {
            View Base=monthView.findViewById(rows[i]);
            for (int j=0;j<cols_btn.length;j++) {
                Base.findViewById(cols_btn[j]).setOnTouchListener(dayTouch);
            }
        }

        updateKey=System.currentTimeMillis();
        // Starts on the current day. The two redraws run at once because onCreate is already on
        // the UI thread, while the record load goes to a worker thread.
        currDate=new Date();
        runOnUiThread(new setupMonthView());
        runOnUiThread(new SetDateLabel());
        new Thread(new loadCalendarEvent()).start();
    }

    /**
     * Moves currDate to the same day in the previous month, clamped to that month's length. From
     * day 31 with a 30-day month before it, c goes to the 1st, c1 (one day earlier) lands on the
     * 30th, so d becomes 30.
     */
    private void previousMonth() {
        Calendar c=Calendar.getInstance();
        c.setTime(currDate);
        int d=c.get(Calendar.DAY_OF_MONTH);
        // Going through the 1st stops Calendar from rolling a day such as 31 into the following
        // month when the month changes.
        c.set(Calendar.DAY_OF_MONTH, 1);
        Calendar c1=Calendar.getInstance();
        c1.setTime(c.getTime());
        c1.add(Calendar.DAY_OF_MONTH,-1);
        c.add(Calendar.MONTH,-1);
        if (c1.get(Calendar.DAY_OF_MONTH)<d) {
            d=c1.get(Calendar.DAY_OF_MONTH);
        }
        c.set(Calendar.DAY_OF_MONTH,d);
        currDate=c.getTime();
        // Redraws the grid and labels and reloads the records for the new date.
        runOnUiThread(new setupMonthView());
        runOnUiThread(new SetDateLabel());
        new Thread(new loadCalendarEvent()).start();
    }

    /**
     * Same for the next month. c1 is the target month's last day, found as its 1st plus one month
     * minus one day; from day 31 towards a 28-day month, c1 is the 28th and d is clamped to 28.
     */
    private void nextMonth() {
        Calendar c=Calendar.getInstance();
        c.setTime(currDate);
        int d=c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH,1);
        Calendar c1=Calendar.getInstance();
        c1.setTime(c.getTime());
        c1.add(Calendar.MONTH,1);
        c1.add(Calendar.DAY_OF_MONTH,-1);
        if (c1.get(Calendar.DAY_OF_MONTH)<d) {
            d=c1.get(Calendar.DAY_OF_MONTH);
        }
        c.set(Calendar.DAY_OF_MONTH,d);
        currDate=c.getTime();
        runOnUiThread(new setupMonthView());
        runOnUiThread(new SetDateLabel());
        new Thread(new loadCalendarEvent()).start();
    }

    /**
     * Closes the topmost overlay first: the place picker, then the edit overlay, then the add
     * overlay. Only when none is open does Back leave the activity.
     */
    public void onBackPressed() {
        if (findViewById(R.id.place_view).getVisibility()==View.VISIBLE) {
            findViewById(R.id.place_view).setVisibility(View.GONE);
        } else if (EditScheduleDialog.getVisibility()==View.VISIBLE) {
            EditScheduleDialog.setVisibility(View.GONE);
            DialogCover.setVisibility(View.GONE);
        } else if (AddScheduleDialog.getVisibility()==View.VISIBLE) {
            AddScheduleDialog.setVisibility(View.GONE);
            DialogCover.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void searchLocation(String name) {
        List<Address> addresses = CommonUtil.searchLocationByName(thisActivity, name);

        LinearLayout parent=(LinearLayout) findViewById(R.id.search_result_panel);
        // Old results are removed first. When nothing is found the panel stays empty and the
        // container's visibility is left as it was.
        parent.removeAllViews();

        if (addresses.size()>0) {
            for (int i=0;i<addresses.size();i++) {
                Address addr=addresses.get(i);
                String oname=addr.getLocality();
                if (oname==null) oname="";
                // The label starts with the locality and then adds the address lines. Only the
                // first added line gets the ", " separator, and none at all when there is no
                // locality; later lines are appended directly after it.
                if (addr.getMaxAddressLineIndex()>=0) {
                    String prefix=", ";
                    if (oname.length()==0) prefix="";
                    if (addr.getMaxAddressLineIndex()>0) {
                        // join all the lines together (the max index is the last line's own)
                        for (int j = 0; j <= addr.getMaxAddressLineIndex(); j++) {
                            if (addr.getAddressLine(j) != null) {
                                oname += (prefix+addr.getAddressLine(j));
                                prefix = "";
                            }
                        }
                    } else {
                        if (addr.getAddressLine(0) != null) oname += (prefix+addr.getAddressLine(0));
                    }
                }

                // Falls back to the country name when neither the locality nor any address line
                // gave text.
                if (oname.length()==0) {
                    oname=addr.getCountryName();
                }

                TextView textv=new TextView(thisActivity);
                textv.setText(oname);
                // setBackgroundTintMode needs API 21, hence the version check.
                if (android.os.Build.VERSION.SDK_INT>19) textv.setBackgroundTintMode(PorterDuff.Mode.SCREEN);
                textv.setBackgroundColor(Color.WHITE);
                textv.setTextColor(Color.BLACK);
                // The text size is multiplied by the screen density, so it grows on denser
                // displays.
                textv.setTextSize(9*getResources().getDisplayMetrics().density);
                textv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

                textv.setTag(addr);
                textv.setOnClickListener(searchListClick);
                parent.addView(textv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // A one-pixel grey row separates the results.
                TextView spline=new TextView(thisActivity);
                spline.setBackgroundColor(0xFFCCCCCC);
                if (android.os.Build.VERSION.SDK_INT>19) spline.setBackgroundTintMode(PorterDuff.Mode.SCREEN);
                parent.addView(spline,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            findViewById(R.id.search_result_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Geocodes the typed place. On a match it corrects the field if the name differs, sets the
     * shared coordinates, moves or creates the pin and zooms to level 12; an unknown name changes
     * nothing.
     */
    private void setMapToLocation(String name) {
        List<String> d1=CommonUtil.findValidLocationName(thisActivity.getApplicationContext(), name);
        if (d1.get(0).length()>0) {
            if (!name.equalsIgnoreCase(d1.get(0))) {
                edPlaceName.setText(d1.get(0));
            }
            editLat=Double.parseDouble(d1.get(1));
            editLong=Double.parseDouble(d1.get(2));
            LatLng p=new LatLng(editLat,editLong);

            if (tMapView != null) {
                if (myMarker != null) {
                    myMarker.setPosition(p);
                } else {
                    myMarker = tMapView.addMarker(new MarkerOptions()
                            .draggable(true)
                            .position(p)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_self))
                    );
                }
                tMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 12));
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the local database together with the activity.
        caldb.close();
    }

    /**
     * Opens the place picker with the given name. With known coordinates the pin goes there. If
     * either coordinate is zero, the map zooms far out (level 1) over the stored user location, or
     * 0,0 when that is missing or cannot be parsed, and any old pin is removed.
     */
    private void showMap(String name) {
        edPlaceName.setText(name);
        if (tMapView!=null) {
            if (editLat!=0 && editLong!=0) {
                LatLng p = new LatLng(editLat, editLong);
                if (myMarker != null) {
                    myMarker.setPosition(p);
                } else {
                    myMarker = tMapView.addMarker(new MarkerOptions()
                            .draggable(true)
                            .position(p)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_self))
                    );
                }
                tMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 12));
            } else {
                double ilat=0,ilong=0;
                try {
                    ilat = Double.parseDouble(pref.getString("userLatitude", "0"));
                    ilong = Double.parseDouble(pref.getString("userLongitude", "0"));
                } catch (Exception e) {
                }

                if (myMarker != null) {
                    myMarker.remove();
                    myMarker=null;
                }
                tMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(ilat, ilong), 1));
            }
            // The picker is shown only when a map exists.
            findViewById(R.id.place_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the answer from the confirmation dialog opened by the delete button; 1001 is the id
     * passed to setupDialog there.
     */
    public void dialogResponse(int dlgID, int action) {
        if (dlgID==1001) {
            // Delete the selected schedule
            if (editIdx!=-1) {
                // Removes the record from the database, then from the list at the same position,
                // then refreshes the adapter and closes the overlay.
                CalendarRecord o = schList.get(editIdx);
                caldb.deleteCalendar(o.id);
                schList.remove(editIdx);
                adp.notifyDataSetChanged();

                EditScheduleDialog.setVisibility(View.GONE);
                DialogCover.setVisibility(View.GONE);
                CommonUtil.hideKeyboard(thisActivity);
            }
        }
    }

    /**
     * Reads the time and destination from the given overlay. In add mode it posts with id 0. In
     * edit mode it first writes the new values into the list entry, so the list shows them at
     * once, then posts with the record's id.
     */
    private void updateRecord(View baseView) {
        if (editIdx==-1) {
            // Add
            String tripTime = ((Button) baseView.findViewById(R.id.trip_time)).getText().toString();
            String tripDest = ((EditText) baseView.findViewById(R.id.trip_dest)).getText().toString();

            new Thread(new UpdateDaySchedule(0,tripTime,tripDest,editReminder)).start();
        } else {
            try {
                CalendarRecord o = schList.get(editIdx);
                String tripTime = ((Button) baseView.findViewById(R.id.trip_time)).getText().toString();
                String tripDest = ((EditText) baseView.findViewById(R.id.trip_dest)).getText().toString();

                o.schTime = tripTime;
                o.Destination = tripDest;
                schList.set(editIdx, o);
                new Thread(new UpdateDaySchedule(o.id, tripTime, tripDest, editReminder)).start();
            } catch (Exception e) {}
        }
    }

    /**
     * Worker that sends one schedule to the server and, on success, stores it locally.
     */
    private class UpdateDaySchedule implements Runnable {
        private long recID=0;
        private String tripTime="";
        private String tripDest="";
        private int reminderBefore=0;
        /**
         * Only the id, time, destination and reminder are captured here. The date, coordinates,
         * reminder flag and reminder minutes are read from the activity's fields when run
         * executes.
         */
        public UpdateDaySchedule(long id, String ttime, String tdest, int rmbefore) {
            recID=id;
            tripTime=ttime;
            tripDest=tdest;
            reminderBefore=rmbefore;
        }

        public void run() {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String url = "https://api.example//trip/set/";

                // The body is a list of name=value strings passed to doPost. The user id and
                // session come from preferences, and an empty string is sent when either is
                // missing.
                List<String> p = new ArrayList<String>();
                p.add("id=" + recID);
                p.add("userid=" + pref.getString("UserID", ""));
                p.add("session=" + pref.getString("loginSession", ""));
                p.add("time=" + tripTime);
                p.add("date=" + sdf.format(currDate));
                p.add("destination=" + tripDest);
                p.add("latitude="+editLat);
                p.add("longitude="+editLong);

                String result = doPost(url, p);
                JSONObject o = new JSONObject(result);
                // Only a status of "success", in any case, counts. Anything else, including a
                // response that fails to parse, falls through to the error message below.
                if (o.getString("status").equalsIgnoreCase("success")) {
                    CalendarRecord c = new CalendarRecord();
                    // A new record (id 0) takes the id the server returns as lastID; an existing
                    // record keeps its id.
                    if (recID==0) {
                        c.id = o.getLong("lastID");
                    } else {
                        c.id=recID;
                    }
                    c.schTime = tripTime;
                    c.schDate = sdf.format(currDate);
                    c.Destination = tripDest;
                    c.bReminder=editReminderOn;
                    c.reminderBefore=editReminder;
                    c.dest_lat=editLat;
                    c.dest_long=editLong;

                    // Saved locally before the reload, so the refreshed list includes it.
                    caldb.saveCalendar(c);

                    new Thread(new loadCalendarEvent()).start();
                    // Returning here skips the error path.
                    return;
                }
            } catch (Exception e) {
            }
            // Not saved: the user is told, and the day's list is reloaded from the local database,
            // so an edited row shows its stored values again.
            showSystemMessage("Network error, please try again");
            new Thread(new loadCalendarEvent()).start();
        }
    }

    private class SetDateLabel implements Runnable {
        /**
         * Writes the English weekday name, the month-and-day text and the month-and-year text for
         * currDate into the header labels; it must run on the UI thread.
         */
        public void run() {
            SimpleDateFormat ddf=new SimpleDateFormat("MMMM dd", Locale.ENGLISH);
            SimpleDateFormat wdf=new SimpleDateFormat("EEEE", Locale.ENGLISH);
            SimpleDateFormat mdf=new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);

            TextView tv=(TextView) thisActivity.findViewById(R.id.weekday_label);
            tv.setText(wdf.format(currDate));
            TextView tv1=(TextView) thisActivity.findViewById(R.id.dayofmonth_label);
            tv1.setText(ddf.format(currDate));
            TextView tv2=(TextView) thisActivity.findViewById(R.id.month_label);
            tv2.setText(mdf.format(currDate));
        }
    }

    private class setupMonthView implements Runnable {
        /**
         * Redraws the 42-cell grid for currDate's month. The grid starts on the Sunday on or
         * before the 1st, because DAY_OF_WEEK counts Sunday as 1.
         */
        public void run() {
            Calendar c=Calendar.getInstance();
            c.setTime(currDate);
            c.set(Calendar.DAY_OF_MONTH, 1);
            Calendar c1=Calendar.getInstance();
            c1.setTime(c.getTime());
            // For example, if the 1st is a Wednesday, DAY_OF_WEEK is 4, so the grid starts three
            // days earlier.
            c1.add(Calendar.DAY_OF_MONTH,-(c1.get(Calendar.DAY_OF_WEEK)-1));

            // weekday headers, starting from the first cell of the grid
            for (int i=0;i<7;i++) {
                // Header views are addressed as weekday_00 plus an offset.
                TextView tv=(TextView) thisActivity.findViewById(R.id.weekday_00+i);
                tv.setText(c1.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH));
                c1.add(Calendar.DAY_OF_MONTH,1);
            }
            boolean bStart=false;

            // c1 is rebuilt because the header loop moved it forward by a week.
            c1=Calendar.getInstance();
            c1.setTime(c.getTime());
            c1.add(Calendar.DAY_OF_MONTH,-(c1.get(Calendar.DAY_OF_WEEK)-1));
            for (int i=0;i<6;i++) {
                View Base=thisActivity.findViewById(rows[i]);
                for (int j=0;j<7;j++) {
                    TextView tv=(TextView) Base.findViewById(cols[j]);
                    ImageView iv=(ImageView) Base.findViewById(cols_bk[j]);
                    // bStart flips at each 1st: it turns on at the first 1st (this month) and off
                    // at the next 1st (the following month), so only this month's days get numbers
                    // and tags.
                    if (c1.get(Calendar.DAY_OF_MONTH)==1) {
                        if (bStart) bStart=false;
                        else
                            bStart=true;
                    }
                    if (bStart) {
                        tv.setText(Integer.toString(c1.get(Calendar.DAY_OF_MONTH)));
                        Base.findViewById(cols_btn[j]).setTag(Integer.toString(c1.get(Calendar.DAY_OF_MONTH)));
                        // Exact Date equality works because c1 comes from currDate with only the
                        // day changed, so its time of day matches.
                        if (c1.getTime().equals(currDate)) {
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            iv.setVisibility(View.GONE);
                        }
                    } else {
                        iv.setVisibility(View.GONE);
                        // An empty tag makes dayTouch ignore taps on cells outside the month.
                        Base.findViewById(cols_btn[j]).setTag("");
                        tv.setText("");
                    }
                    c1.add(Calendar.DAY_OF_MONTH,1);
                }
            }
        }
    }

    /**
     * Moves the selection circle from day od to day d within theDate's month without redrawing the
     * grid.
     */
    private class changeDayCircle implements Runnable {
        Date theDate=null;
        int od,d;

        public changeDayCircle(Date tDate, int oldDay, int newDay) {
            theDate=tDate;
            od=oldDay;
            d=newDay;
        }

        public void run() {
            Calendar c=Calendar.getInstance();
            c.setTime(theDate);
            c.set(Calendar.DAY_OF_MONTH, 1);
            // x is the number of cells before the 1st in the first row, so 0 when the 1st is a
            // Sunday.
            int x=c.get(Calendar.DAY_OF_WEEK)-1;

            // A day's cell index is day + x - 1, giving row index/7 and column index%7. Example:
            // with the 1st on a Wednesday (x = 3), day 15 is cell 17, so row 2, column 3.
            int i = ((od + x - 1) / 7);
            int j = (od + x - 1) % 7;

            ImageView iv = ((ImageView) monthView.findViewById(rows[i]).findViewById(cols_bk[j]));
            iv.setVisibility(View.GONE);

            i = ((d + x - 1) / 7);
            j = (d + x - 1) % 7;
            iv = ((ImageView) monthView.findViewById(rows[i]).findViewById(cols_bk[j]));
            iv.setVisibility(View.VISIBLE);

        }
    }

    private class loadCalendarEvent implements Runnable {
        /**
         * Reads currDate's records from the database on the worker thread, then replaces schList
         * and refreshes the adapter on the UI thread.
         */
        public void run() {
            SimpleDateFormat sdf=new SimpleDateFormat("yyy-MM-dd");
            // Held in a final local so the UI runnable can use it.
            final List<CalendarRecord> l=caldb.getDateEvents(sdf.format(currDate));
            runOnUiThread(new Runnable() {
                public void run() {
                    schList.clear();
                    schList.addAll(l);
                    adp.notifyDataSetInvalidated();
                    // The expand/collapse arrow is shown only when more than two records exist,
                    // the same threshold the date header click uses.
                    if (schList.size()>2) {
                        findViewById(R.id.up_down_indicator).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.up_down_indicator).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Handles the add overlay's buttons; the keyboard is hidden first for every button.
     */
    private View.OnClickListener buttonClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CommonUtil.hideKeyboard(thisActivity);
            switch (view.getId()) {
                case R.id.cancel_button:
                    AddScheduleDialog.setVisibility(View.GONE);
                    DialogCover.setVisibility(View.GONE);
                    break;

                case R.id.save_button:
                    // An empty destination blocks saving and puts the focus back on the field.
                    if (((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).getText().length()==0) {
                        showSystemMessage("Please input destination");
                        ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).requestFocus();
                        break;
                    }
                    String d=((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).getText().toString();
                    // The lookup is skipped when the text equals fromPlace, such as a name picked
                    // on the map whose coordinates are already in editLat and editLong.
                    if (!d.equalsIgnoreCase(fromPlace)) {
                        List<String> d1 = CommonUtil.findValidLocationName(thisActivity.getApplicationContext(), d);
                        if (d1!=null) {
                            // An empty resolved name means the place was not found.
                            if (d1.get(0).length() == 0) {
                                showSystemMessage("Please input a valid destination");
                                ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).requestFocus();
                                break;
                            } else {
                                // If the geocoder suggests a different name, the field is
                                // corrected and saving stops. Pressing Save again then matches the
                                // suggestion, takes the else branch and goes on to save.
                                if (!d.equalsIgnoreCase(d1.get(0))) {
                                    editLat = Double.parseDouble(d1.get(1));
                                    editLong = Double.parseDouble(d1.get(2));
                                    ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                                    showSystemMessage("Is it what you mean?");
                                    ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).requestFocus();
                                    break;
                                } else {
                                    editLat = Double.parseDouble(d1.get(1));
                                    editLong = Double.parseDouble(d1.get(2));
                                    ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                                }
                            }
                        }
                    }
                    // Reached only once the destination has passed the checks. The overlay closes
                    // straight away while the post continues in the background.
                    updateRecord(AddScheduleDialog);

                    AddScheduleDialog.setVisibility(View.GONE);
                    DialogCover.setVisibility(View.GONE);
                    break;

                case R.id.trip_time:
                    Button b=(Button) view;
                    String s=b.getText().toString();
                    // Expects "HH:MM": two hour digits, a colon, then the minutes. The add overlay
                    // starts at "00:00" and the picker writes zero-padded text, so hour 9 and
                    // minute 5 become "09:05".
                    int hour=Integer.parseInt(s.substring(0,2));
                    int minute=Integer.parseInt(s.substring(3));
                    // Theme 0 asks for the default dialog theme, and the final true puts the
                    // picker in 24-hour mode.
                    TimePickerDialog dlg=new TimePickerDialog(thisActivity, 0, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hr, int mins) {
                            String s=String.format("%02d",hr)+":"+String.format("%02d",mins);
                            ((Button) AddScheduleDialog.findViewById(R.id.trip_time)).setText(s);
                        }
                    }, hour, minute, true);
                    dlg.setTitle("Select Arrival Time");
                    dlg.show();
                    break;

                case R.id.place_btn:
                    // Opens the map with whatever is typed; showMap uses editLat and editLong to
                    // decide where to centre.
                    String s1=((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).getText().toString();
                    showMap(s1);
                    break;
            }
        }
    };

    /**
     * Same flow as buttonClick, but for the edit overlay, plus the delete and reminder buttons.
     */
    private View.OnClickListener editButtonClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CommonUtil.hideKeyboard(thisActivity);
            switch (view.getId()) {
                case R.id.back_button:
                case R.id.cancel_button:
                    EditScheduleDialog.setVisibility(View.GONE);
                    DialogCover.setVisibility(View.GONE);
                    CommonUtil.hideKeyboard(thisActivity);
                    break;

                case R.id.topRightButton:
                    // Delete this schedule
                    if (editIdx!=-1) {
                        // Only asks for confirmation; the delete itself happens in dialogResponse
                        // when id 1001 comes back.
                        setupDialog("Delete this schedule?", 1001, 0, 1);
                    }
                    break;

                case R.id.save_button:
                    if (((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).getText().length()==0) {
                        showSystemMessage("Please input destination");
                        ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).requestFocus();
                        break;
                    }
                    String d=((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).getText().toString();
                    // Same validation and name-correction rules as the add overlay, applied to the
                    // edit overlay's field.
                    if (!d.equalsIgnoreCase(fromPlace)) {
                        List<String> d1 = CommonUtil.findValidLocationName(thisActivity.getApplicationContext(), d);
                        if (d1.get(0).length() == 0) {
                            showSystemMessage("Please input a valid destination");
                            ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).requestFocus();
                            break;
                        } else {
                            if (!d.equalsIgnoreCase(d1.get(0))) {
                                editLat = Double.parseDouble(d1.get(1));
                                editLong = Double.parseDouble(d1.get(2));
                                ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                                showSystemMessage("Is it what you mean?");
                                ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).requestFocus();
                                break;
                            } else {
                                editLat = Double.parseDouble(d1.get(1));
                                editLong = Double.parseDouble(d1.get(2));
                                ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).setText(d1.get(0));
                            }
                        }
                    }
                    // Writes the changes into the selected list entry and starts the post.
                    updateRecord(EditScheduleDialog);

                    EditScheduleDialog.setVisibility(View.GONE);
                    DialogCover.setVisibility(View.GONE);
                    CommonUtil.hideKeyboard(thisActivity);
                    break;

                case R.id.reminder_before:
                    // The reminder list opens only while the reminder checkbox is on; each item's
                    // id is its reminder_text index.
                    if (editReminderOn) {
                        PopupMenu menu = new PopupMenu(thisActivity, view);
                        for (int i = 0; i < reminder_text.length; i++) {
                            menu.getMenu().add(0, i, i, reminder_text[i]);
                        }
                        menu.setOnMenuItemClickListener(reminderClick);
                        menu.show();
                    }
                    break;

                case R.id.trip_time:
                    Button b=(Button) (view);
                    String s=b.getText().toString();
                    // Same "HH:MM" parsing as in the add overlay; here the text comes from the
                    // record loaded from the database.
                    int hour=Integer.parseInt(s.substring(0,2));
                    int minute=Integer.parseInt(s.substring(3));
                    TimePickerDialog dlg=new TimePickerDialog(thisActivity, 0, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hr, int mins) {
                            String s=String.format("%02d",hr)+":"+String.format("%02d",mins);
                            ((Button) EditScheduleDialog.findViewById(R.id.trip_time)).setText(s);
                        }
                    }, hour, minute, true);
                    dlg.setTitle("Select Arrival Time");
                    dlg.show();
                    break;

                case R.id.place_btn:
                    String s1=((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).getText().toString();
                    showMap(s1);
                    break;
            }
        }
    };

    /**
     * Turns a chosen menu item into minutes. Items 0 to 3 give (id+1)*5, that is 5 to 20; items 4
     * to 10 give 30, 45, 60, 120, 180, 1440 and 2880. An unknown id falls back to 5 minutes.
     */
    private PopupMenu.OnMenuItemClickListener reminderClick=new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            int idx=menuItem.getItemId();
            switch (idx) {
                case 0:
                case 1:
                case 2:
                case 3:
                    editReminder=((idx+1)*5);
                    break;
                case 4:
                    editReminder=30;
                    break;
                case 5:
                    editReminder=45;
                    break;
                case 6:
                    editReminder=60;
                    break;
                case 7:
                    editReminder=120;
                    break;
                case 8:
                    editReminder=180;
                    break;
                case 9:
                    editReminder=1440;
                    break;
                case 10:
                    editReminder=2880;
                    break;
                default:
                    editReminder=5;
                    break;
            }
            ((TextView) EditScheduleDialog.findViewById(R.id.reminder_before)).setText(reminder_text[idx]);
            return true;
        }
    };

    /**
     * Shared by every day cell: a tap selects that day, and a swipe changes the month just as the
     * arrows do.
     */
    private OnSwipeTouchListener dayTouch=new OnSwipeTouchListener(thisActivity) {
        @Override
        public void onClick(View view) {
            // The tag is the day number for cells in the month and empty for the others.
            String ds=(String) view.getTag();
            if (ds.length()>0) {
                int d=0;
                try {
                    d=Integer.parseInt(ds);
                } catch (Exception e) {}
                if (d>0) {
                    Calendar c=Calendar.getInstance();
                    c.setTime(currDate);
                    // The old day is read before currDate changes, so the circle can be moved off
                    // it.
                    int od=c.get(Calendar.DAY_OF_MONTH);
                    runOnUiThread(new changeDayCircle(currDate, od, d));
                    // The month stays the same, so only the day, labels and list change and the
                    // grid is not redrawn.
                    c.set(Calendar.DAY_OF_MONTH, d);
                    currDate=c.getTime();
                    runOnUiThread(new SetDateLabel());
                    new Thread(new loadCalendarEvent()).start();
                }
            }
        }

        @Override
        public void onSwipeRight(View v) {
            previousMonth();
        }

        @Override
        public void onSwipeLeft(View v) {
            nextMonth();
        }
    };

    private View.OnClickListener mapButtonClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_button:
                    // Back copies the picked name into the destination field of whichever overlay
                    // opened the map, chosen by editIdx.
                    if (editIdx!=-1) {
                        ((EditText) EditScheduleDialog.findViewById(R.id.trip_dest)).setText(edPlaceName.getText());
                    } else {
                        ((EditText) AddScheduleDialog.findViewById(R.id.trip_dest)).setText(edPlaceName.getText());
                    }
                    findViewById(R.id.place_view).setVisibility(View.GONE);
                    break;

                // The place button geocodes the typed name and moves the map there.
                case R.id.place_btn:
                    String d=edPlaceName.getText().toString();
                    setMapToLocation(d);
                    break;
            }
        }
    };

    private View.OnClickListener searchListClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String name=((TextView) view).getText().toString();
            if (tMapView!=null) {
                // A search result carries its coordinates in its Address tag, so no second lookup
                // is needed; the result list is hidden afterwards.
                Address addr=(Address) view.getTag();
                edPlaceName.setText(name);
                editLat = addr.getLatitude();
                editLong = addr.getLongitude();
                LatLng p = new LatLng(editLat, editLong);

                if (myMarker != null) {
                    myMarker.setPosition(p);
                } else {
                    myMarker = tMapView.addMarker(new MarkerOptions()
                            .draggable(true)
                            .position(p)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_self))
                    );
                }
                tMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 12));
                findViewById(R.id.search_result_container).setVisibility(View.GONE);
            }
        }
    };
}
