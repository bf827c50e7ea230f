/*
 * Static helpers shared across the app: preference keys, request codes, the sheet layout and
 * comparison flags, date strings built from the device clock, a date-and-time picker dialog, a
 * network check and keyboard hiding. Most date helpers format with day-first patterns such as
 * "dd-MM-yy". dateTimeComparator parses only DATE_FORMATE strings, so any value passed to it must
 * use that pattern. setDateTimeField shares the static dateTime field across calls: each time the
 * dialog opens it resets the field to now, and it overwrites the field when the user confirms.
 */
package com.client.alis;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Utils {

    /*Constants and global variables*/
    static final String PREF_ACCOUNT_NAME = "accountName";
    /**
     * These are keys for values kept in the app's preferences; ViewClient reads the account-name
     * key to decide whether a user is signed in.
     */
    static final String PREF_LAST_SYNCHRONIZED = "lastSynchronized";
    static final String PREF_LAST_ACCOUNT_NAME = "lastAccountName";
    static final String PREF_AUTO_SYNC_DONE = "autoSyncDone";
    static final String PREF_SHEET_ID = "sheetId";
    static final String SHEET_NAME = "Alis-Data";
    /**
     * A1:Q1 spans 17 cells, one for each entry of SHEET_HEADERS, and the body range A:Q covers
     * those same 17 whole columns.
     */
    static final String WRITE_HEADER_RANGE = "Sheet1!A1:Q1";
    static final String WRITE_BODY_RANGE = "Sheet1!A:Q";
    static final String PREF_DAILY_SYNC = "daily";
    static final String PREF_WEEKLY_SYNC = "weekly";
    static final String PREF_MONTHLY_SYNC = "monthly";
    /**
     * Times of day in 24-hour HH:mm form, each paired by name with the daily, weekly and monthly
     * sync keys above.
     */
    static final String PREF_DAILY_TIME = "12:00";
    static final String PREF_WEEKLY_TIME = "23:59";
    static final String PREF_MONTHLY_TIME = "00:00";
    /**
     * Request codes for activity results and permission requests; each one differs, so a result
     * handler can tell which request answered.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Operation flags for dateTimeComparator, read as "first date OP second date"; any other value
     * makes it return false.
     */
    static final int FLAG_EQUAL = 0 , FLAG_GREATER = 1 , FLAG_GREATER_EQUAL = 2;
    static final int FLAG_LESS = -1 , FLAG_LESS_EQUAL = -2;
    /**
     * Minute precision on a 24-hour clock with no seconds, so two times within the same minute
     * compare equal.
     */
    static final String DATE_FORMATE = "yyyy-MM-dd HH:mm";
    /**
     * Seventeen column titles in sheet order, column A to Q; the order must match how rows are
     * written into WRITE_BODY_RANGE.
     */
    static final String[] SHEET_HEADERS = {"ID", "Name", "Last Updated", "Created At",
            "Phone Number", "Email", "Notes", "Status", "Address", "Lead Source", "Product Name",
            "Price", "Discount", "Company Name", "Payment Method",
            "Date of Last Payment", "Number of Appointments" };

    /*scopes to ask google permission to use online spread sheet and calendar services*/
    static final String[] SCOPES = {"https://www.googleapis.com/auth/spreadsheets",
                                           "https://www.googleapis.com/auth/calendar"};


    /**
     * Holds the date and time last confirmed in the picker dialog; it is static, so every
     * setDateTimeField caller shares it.
     */
    static  Date dateTime = new Date(System.currentTimeMillis());


    /*return current date and time*/
    public static String currentDateTime() {

        Date currentDate = new Date(System.currentTimeMillis());
        // Day first with a two-digit year, a different pattern from DATE_FORMATE.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.US);

        /*formatting Date time*/
        return df.format(currentDate);

    }


    public static String currentTime() {

        Date currentDate = new Date(System.currentTimeMillis());
        // Hours and minutes only, in the same form as the PREF_*_TIME values.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);

        /*formatting Date time*/
        return df.format(currentDate);

    }


    public  static String nextSunday(){

        Calendar cal = Calendar.getInstance();

        // Steps forward one day at a time until Sunday; when today is already Sunday the loop does
        // not run and today is returned, while a Wednesday takes four steps. Adding to DAY_OF_WEEK
        // rolls into the next month or year as needed.
        while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
        {
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }

        Date currentDate = cal.getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy", Locale.US);

        return df.format(currentDate);

    }


    public static String currentDate(){

        Date currentDateTime = new Date(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy",Locale.US);

        return df.format(currentDateTime);

    }


    public static  String getFirstDateOfCurrentMonth(){

        Calendar calendar = Calendar.getInstance();
        // The actual minimum day of a Gregorian month is 1, so only the day changes (day 17
        // becomes day 1); the time of day is kept but the day-only pattern drops it.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));

        Date firstDay = calendar.getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yy",Locale.US);
        return df.format(firstDay);

    }


    /*return online or offline device state*/
    public static boolean isDeviceOnline(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, which yields false.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());

    }


    /*function to compare two dates*/
    public static boolean dateTimeComparator(String oldUpdatedDate, String newUpdatedDate, int Operation_Flag){

        try {

            // Both strings must match DATE_FORMATE; a string that fails to parse lands in the
            // catch, and the method then returns false for every flag.
            Date time1 = new SimpleDateFormat(DATE_FORMATE,Locale.US).parse(oldUpdatedDate);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(time1);
            Date time2 = new SimpleDateFormat(DATE_FORMATE,Locale.US).parse(newUpdatedDate);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(time2);

            // The first argument is always the left operand: with FLAG_LESS, an old value of 09:00
            // and a new value of 09:30 on the same day give true, and FLAG_GREATER gives false.
            if(Operation_Flag == FLAG_EQUAL)
                return calendar1.getTimeInMillis()
                        == calendar2.getTimeInMillis();
            else  if(Operation_Flag == FLAG_LESS)
                return calendar1.getTimeInMillis()
                        < calendar2.getTimeInMillis();
            else  if(Operation_Flag == FLAG_GREATER)
                return calendar1.getTimeInMillis()
                        > calendar2.getTimeInMillis();
            else  if(Operation_Flag == FLAG_LESS_EQUAL)
                return calendar1.getTimeInMillis()
                        <= calendar2.getTimeInMillis();
            else  if(Operation_Flag == FLAG_GREATER_EQUAL)
                return calendar1.getTimeInMillis()
                        >= calendar2.getTimeInMillis();
            else
                return false;

        } catch (ParseException e) {

            e.printStackTrace();

        }

        return false;

    }


    /*function to get date time*/
    public static String setDateTimeField(Activity activity, @Nullable final View v){

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Builds a two-tab dialog, Date and Time, from the date_time_picker layout; tab1 and tab2
        // must exist inside tabHost for addTab to find their content.
        final View dialogView = inflater.inflate(R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        TabHost host = dialogView.findViewById(R.id.tabHost);
        // setup() must run before tabs are added, because this TabHost is found by id rather than
        // hosted by a TabActivity.
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Date");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Date");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Time");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Time");
        host.addTab(spec);


        // Reset to now every time the dialog opens.
        dateTime.setTime(System.currentTimeMillis());
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Runs only when the user taps the set button, which happens after this method has already
        // returned.
        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
                TimePicker timePicker = dialogView.findViewById(R.id.time_picker);
                timePicker.setIs24HourView(true);
                Calendar calendar;

                // getHour and getMinute exist from API 23; older devices use getCurrentHour and
                // getCurrentMinute, which return the same values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // DatePicker months are zero-based, matching the GregorianCalendar
                    // constructor, so no adjustment is needed.
                    calendar = new GregorianCalendar(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getHour(),
                            timePicker.getMinute());

                }
                else {

                    calendar = new GregorianCalendar(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute());

                }

                dateTime = calendar.getTime();
                // When a target field is given, the chosen value is written into it in the same
                // pattern; the view must be an EditText or the cast fails.
                if(v!=null) {

                    EditText date = (EditText) v;
                    date.setText(formatter.format(dateTime));

                }
                alertDialog.dismiss();

            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
        // show() does not block, so this returns the time set on opening rather than the user's
        // choice; the choice reaches callers only through v or the dateTime field.
        return formatter.format(dateTime);

    }


    //function to hide soft keyboard after use of it!
    public static void hideSoftKeyboard(View view, Activity activity){

        // Uses the view's window token to hide any keyboard open for that window; flag 0 sets no
        // special hide conditions.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

}
