/*
 * Shows calendar events either as a month grid whose days are marked when events start on them, or
 * as an agenda list of upcoming events. Event records arrive as a JSON array that is read from a
 * cached file, downloaded from the screen's eventPath, or taken from the screen's own childItems.
 * parseScreenData turns them into BT_item objects sorted by start_date and then calls
 * refreshCalendar, which posts calendarUpdater to mark event days through
 * CR_calendar_CalendarAdapter. Events for a tapped day, or all upcoming ones, are copied into
 * parallel field lists that createListOfEvents hands to the list adapter. Tapping a row opens a
 * dialog that can add the event to the device calendar.
 */
package com.elvotra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotra.ProGolfer.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * screenData and fragmentName are used throughout but are not declared here, so they come from
 * BT_fragment. Most of the state below is touched only on the main thread, apart from JSONData,
 * which the download workers write in the background.
 */
public class CR_calendar extends BT_fragment {

    /**
     * month is the month being displayed and is moved by setNextMonth and setPreviousMonth;
     * itemmonth starts as a clone of it so that advancing itemmonth in calendarUpdater never
     * changes month.
     */
    public GregorianCalendar month, itemmonth;// calendar instances.

    public CR_calendar_CalendarAdapter adapter;// adapter instance
    public Handler handler;// for grabbing some event values for showing the dot
                            // marker.
    public ArrayList<String> items; // container to store calendar items which
                                    // needs showing the event marker
    public Context mycontext;

    /**
     * These lists run in parallel: index i in title, desc, date, starttimes, endtimes, location
     * and repeats all describe the same event, and createListOfEvents reads them together. Each
     * rebuild assigns fresh lists instead of clearing the old ones.
     */
    ArrayList<String> timedesc;
    ArrayList<String> date;
    ArrayList<String> desc;
    ArrayList<String> location;
    ArrayList<String> repeats;
    ArrayList<String> title;
    ArrayList<String> starttimes;
    ArrayList<String> endtimes;
    ArrayList<String> alldesc;
    public TextView thetitle;
    public List<String> textarray;
    public ListView listview;
    LinearLayout rLayout;
    /**
     * Set to true by parseScreenData once a JSON array has been read, even an empty one;
     * onCreateView starts a load only while it is false.
     */
    private boolean didLoadData = false;
    private String saveAsFileName = "";
    /**
     * Holds the URL read from the screen's "eventPath" property. Any value longer than one
     * character causes a download instead of using the configuration's childItems.
     */
    private String eventPath = "";
    /**
     * Written by the background download (DownloadScreenDataWorker or download_file) and read on
     * the main thread by downloadScreenDataHandler and updateAgendaView. An empty value makes
     * parseScreenData fall back to the screen's own childItems.
     */
    private String JSONData = "";
    /**
     * Holds the parsed events in start_date order; parseScreenData clears and refills it, and both
     * list builders and calendarUpdater read it.
     */
    private ArrayList<BT_item> childItems = null;
    public BT_item[] eventsOnThisDay;
    /**
     * Runs on the main thread through handler.post. It rebuilds items from the start dates that
     * CR_calendar_Utility1 derives from childItems, so the grid can mark days that have events.
     */
    public Runnable calendarUpdater = new Runnable() {

        @Override
        public void run() {

            // Cleared first so that each refresh replaces the markers instead of appending to
            // those of the previous month.
            items.clear();

            DateFormat df = new SimpleDateFormat("dd-MM-yyyy",Locale.US);

            BT_debugger.showIt("this is the child items array" + childItems);

             // The returned list is kept in event and only logged; the grid markers come from the
             // static CR_calendar_Utility1.startDates list that is read next.
             event = CR_calendar_Utility1.readCalendarEvent(getActivity(), childItems);
            Log.d("=====Event====", event.toString());
            Log.d("=====Date ARRAY====", CR_calendar_Utility1.startDates.toString());

            // Adds one entry per event start date, so a day with two events appears twice in
            // items.
            for (int i = 0; i < CR_calendar_Utility1.startDates.size(); i++) {
                df.format(itemmonth.getTime());
                itemmonth.add(GregorianCalendar.DATE, 1);
                items.add(CR_calendar_Utility1.startDates.get(i));

            }
            // Hands the new list to the grid adapter, and notifyDataSetChanged makes the grid
            // redraw its cells with the event markers.
            adapter.setItems(items);
            adapter.notifyDataSetChanged();

        }
    };
    /**
     * Kept in a field so that onStop can signal the thread and wait for it to finish.
     */
    private DownloadScreenDataWorker downloadScreenDataWorker;
    /**
     * A Handler made with no arguments binds to the Looper of the thread that creates the
     * fragment, so handleMessage runs there after the worker thread posts its message. The message
     * carries no data; the result is read from the JSONData field.
     */
    Handler downloadScreenDataHandler = new Handler() {

        public void handleMessage(Message msg) {
            // An empty JSONData means the download returned nothing or failed, so an error alert
            // is shown instead of parsing.
            if (JSONData.length() < 1) {
                hideProgress();
                showAlert(getString(R.string.errorTitle),
                        getString(R.string.errorDownloadingData));
            } else {
                hideProgress();
                BT_debugger.showIt("in download screen data handler, about to parse screen data");
                parseScreenData(JSONData);
            }
        }
    };

    /**
     * Receives the list returned by CR_calendar_Utility1.readCalendarEvent, which is only logged.
     */
    ArrayList<String> event;
    Map<String,Integer> map;
    /**
     * True shows the month grid and false shows the agenda list. onCreateView derives it from the
     * agendaFlag property, and the calendarView preference can override that.
     */
    public Boolean showGrid;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (screenData != null){
            BT_debugger.showIt(fragmentName + ":onCreate JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fragmentName = "CR_calendar";
        BT_debugger.showIt(fragmentName + ":onCreateView");

        mycontext = getActivity();
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View thisScreensView = inflater.inflate(R.layout.calendar, container, false);


        String itemNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "itemNickname", "0");
        BT_debugger.showIt("item nickname is " + itemNickname);

        //set up file name to save as
        saveAsFileName = screenData.getItemId() + "_screenData.txt";


        // On a new fragment instance eventPath still holds its initial empty value, so the cached
        // file is deleted before eventPath is read, forcing the data to be downloaded or taken
        // from the configuration again. On a later onCreateView of the same instance a non-empty
        // eventPath keeps the cache.
        if (eventPath.length() < 1) {
            BT_fileManager.deleteFile(saveAsFileName);
        }

        BT_debugger.showIt("getting event path variable");
        eventPath = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "eventPath", "");
        BT_debugger.showIt("setting event path to : " + eventPath);
        //check if agenda view flag is set
        String agendaFlag = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "agendaFlag", "0");

        // Only the value "1", in any letter case, selects agenda mode; any other value, including
        // the default "0", selects the grid.
        if (agendaFlag.equalsIgnoreCase("1")) {

            showGrid = false;
        } else {
            showGrid = true;
        }

        //check if agenda view toggle is set
        String calendarView = BT_strings.getPrefString("calendarView");

        // The stored preference takes priority over agendaFlag: "agenda" forces the list and
        // "month" forces the grid, while any other value leaves the flag's choice in place.
        if (calendarView.equals("agenda")) {
            showGrid = false;
        }

        if (calendarView.equals("month")) {
            showGrid = true;
        }

        childItems = new ArrayList<BT_item>();


        rLayout = (LinearLayout) thisScreensView.findViewById(R.id.text);
        listview = (ListView) thisScreensView.findViewById(R.id.listview);


        // Both calendars start at the current date and time in the default time zone.
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        itemmonth = (GregorianCalendar) month.clone();

        items = new ArrayList<String>();

        adapter = new CR_calendar_CalendarAdapter(getActivity(), month);

        GridView gridview = (GridView) thisScreensView.findViewById(R.id.gridview);
        gridview.setAdapter(adapter);

        handler = new Handler();
        // Posting defers the first marker pass until the main thread has finished creating this
        // view.
        handler.post(calendarUpdater);

        thetitle = (TextView) thisScreensView.findViewById(R.id.title);

        // Formats the header as the full month name followed by the four-digit year of month.
        thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy",
                month));

        RelativeLayout previous = (RelativeLayout) thisScreensView.findViewById(R.id.previous);

        // Loading order: a cached copy if one exists, otherwise a download when eventPath is set,
        // otherwise the childItems in the screen's configuration. saveAsFileName ends in
        // "_screenData.txt", so the length test is true here.
        if (didLoadData == false) {
            BT_debugger.showIt("haven't yet loaded data");
            if (saveAsFileName.length() > 1) {
                BT_debugger.showIt("save as filename greater than 1 " + saveAsFileName);
                if (BT_fileManager.doesCachedFileExist(saveAsFileName)) {
                    //use cached copy of data file
                    BT_debugger.showIt(fragmentName + ":onStart using cached screen data");
                    String parseData = BT_fileManager.readTextFileFromCache(saveAsFileName);
                    parseScreenData(parseData);
                } else if (eventPath.length() > 1) {
                    BT_debugger.showIt(fragmentName + ":onCreateview downloading screen data from URL");
                    // The AsyncTask downloads in the background; its onPostExecute calls
                    // updateAgendaView, which parses JSONData and rebuilds the lists.
                    new download_file().execute("");
                } else {
                    BT_debugger.showIt(fragmentName + ":oncreateview using data from app's configuration file");
                    // An empty string makes parseScreenData read the "childItems" array from
                    // screenData.
                    parseScreenData("");
                }
            }
        }

        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setPreviousMonth();
                refreshCalendar();

            }
        });


        RelativeLayout next = (RelativeLayout) thisScreensView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setNextMonth();
                refreshCalendar();

            }
        });

        // Agenda mode hides the grid and the month buttons and lists events from childItems. When
        // data is being downloaded, childItems is still empty at this point, and the list is
        // filled later by updateAgendaView.
        if (showGrid == false) {
            BT_debugger.showIt("show grid is false");
            gridview.setVisibility(View.GONE);
            View theheader = thisScreensView.findViewById(R.id.header);
            theheader.setBackgroundResource(R.drawable.calendar_top_clear);

            previous.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            thetitle.setText("Upcoming Events");
            // Setting layout parameter​
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // The margins are raw pixel values and are not scaled for screen density.
            params.setMargins(10, 10, 10, 10);
            thetitle.setLayoutParams(params);

            // create arrays to hold the events/descriptions etc which occur on a cetain day
            title = new ArrayList<String>();
            desc = new ArrayList<String>();
            date = new ArrayList<String>();
            timedesc = new ArrayList<String>();
            alldesc = new ArrayList<String>();
            starttimes = new ArrayList<String>();
            endtimes = new ArrayList<String>();
            location = new ArrayList<String>();
            repeats = new ArrayList<String>();
            ArrayList<String> chtitle = new ArrayList<String>();
            ArrayList<String> chdesc = new ArrayList<String>();
            ArrayList<String> chdate = new ArrayList<String>();
            ArrayList<String> chstarttimes = new ArrayList<String>();
            ArrayList<String> chendtimes = new ArrayList<String>();
            ArrayList<String> chlocation = new ArrayList<String>();
            ArrayList<String> chrepeats = new ArrayList<String>();

            String[] CNames = new String[childItems.size()];

            for (int i = 0; i < CNames.length; i++) {
                // get us the child items
                BT_item tmpItem = childItems.get(i);


                chtitle.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", ""));
                // start_date is read as seconds since the epoch; a missing value becomes "0",
                // which is the epoch itself. Long.parseLong throws NumberFormatException for
                // non-numeric text, and nothing in this method catches it.
                chdate.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
                chdesc.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "description", ""));
                chstarttimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
                // When end_date is missing or "0", the end time repeats the start time, so a
                // record with only a start at 09:30 shows "09:30 - 09:30".
                if (!BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0").equals("0")) {

                    chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0"))));

                } else {

                    chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
                }
                chlocation.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "location", ""));
                chrepeats.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rrule", ""));

                CNames[i] = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", "");
            }


            BT_debugger.showIt("date.size = " + chdate.size());

            // Each event's day and HH:mm start time are joined back into "yyyy-MM-dd HH:mm:ss" by
            // adding ":00", so "09:30" becomes "09:30:00", and parsed to a Date for the range
            // test.
            for (int i = 0; i < chdate.size(); i++) {

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat altformatter = new SimpleDateFormat("EEEE d MMM yyyy", Locale.ENGLISH);

                String dateInString = chdate.get(i) + " " + chstarttimes.get(i) + ":00";
                Date mydate = new Date();
                Date todayDate = new Date();
                Date todayAtMidnightDate = new Date();

                // If parsing fails, mydate keeps the current time that it was given above, and the
                // event is then treated as starting now.
                try {
                    mydate = formatter.parse(dateInString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String formatted = altformatter.format(mydate);

                BT_debugger.showIt("this is formatted (2)" + formatted);
                // Both sides are reduced to the start of their day and compared as toString text,
                // which shows only whole seconds, so two times on the same calendar day produce
                // equal strings.
                Date myDateAtMidnight = dateAtBeginningOfDayForDate(mydate);
                String myDateAtMidnightString = myDateAtMidnight.toString();
                todayAtMidnightDate = dateAtBeginningOfDayForDate(todayDate);
                String mytodayAtMidnightDateString = todayAtMidnightDate.toString();

                // && binds tighter than ||, so this reads (same day as today and grid mode) or
                // (starts after today's midnight and agenda mode). Inside this block showGrid is
                // false, so only the second half can hold; an event starting at exactly 00:00:00
                // today is left out because after is strict.
                if (myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid ||  //display day events if on day grid view
                        (mydate.after(todayAtMidnightDate))&& ! showGrid) { //display all after now date in agenda mode
                    BT_debugger.showIt("the date falls in the right range");
                    desc.add(chdesc.get(i));
                    title.add(chtitle.get(i));
                    timedesc.add(chstarttimes.get(i) + " - " + chendtimes.get(i));
                    starttimes.add(chstarttimes.get(i));
                    location.add(chlocation.get(i));
                    repeats.add(chrepeats.get(i));
                    BT_debugger.showIt("about to get the alternate start dates");
                    // The "EEEE d MMM yyyy" text, with English day and month names, is what the
                    // row click handler later parses back with Joda using the same pattern.
                    date.add(formatted); //adds alternate date (2)
                    BT_debugger.showIt("ths is the date list : " + date);
                    endtimes.add(chendtimes.get(i));
                    alldesc.add(chtitle.get(i) + " Date: " + chdate.get(i) + "  Time: " + chstarttimes.get(i) + " - " + chendtimes.get(i) + " Desc: " + chdesc.get(i)); //the main file list of all events
                }
            }
            BT_debugger.showIt("calling create list of events");
            createListOfEvents(listview);

        }

        // Rebuilds the event lists for the tapped grid cell; in agenda mode it instead collects
        // every event that starts after the current moment.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                BT_debugger.showIt("test point7");


                // clear out listview to present new day events
                if (rLayout.getChildCount() > 0) {
                    BT_debugger.showIt("removing views from rlayout and listview");
                    rLayout.removeAllViews();
                    listview.removeAllViews();

                }

                // The list stays hidden unless createListOfEvents runs below, so a day with no
                // events shows an empty area.
                listview.setVisibility(View.INVISIBLE);

                // New lists are created instead of clearing the old ones, so the adapter that was
                // built from the previous lists is not changed underneath it.
                desc = new ArrayList<String>();
                date = new ArrayList<String>();
                timedesc = new ArrayList<String>();
                alldesc = new ArrayList<String>();
                starttimes = new ArrayList<String>();
                endtimes = new ArrayList<String>();
                title = new ArrayList<String>();
                location = new ArrayList<String>();
                repeats = new ArrayList<String>();


                ((CR_calendar_CalendarAdapter) parent.getAdapter()).setSelected(v);
                String selectedGridDate = CR_calendar_CalendarAdapter.dayString
                        .get(position);
                // The day is the third "-" field with its leading zeros removed, so "02" becomes
                // "2".
                String gridvalueString = selectedGridDate.split("-")[2]
                        .replaceFirst("^0*", ""); // taking last part of date. ie;
                // 2 from 2012-12-02.
                int gridvalue = Integer.parseInt(gridvalueString);
                // navigate to next or previous month on clicking offdays.
                if ((gridvalue > 10) && (position < 8)) {
                    setPreviousMonth();
                    refreshCalendar();
                } else if ((gridvalue < 7) && (position > 28)) {
                    setNextMonth();
                    refreshCalendar();
                }
                ((CR_calendar_CalendarAdapter) parent.getAdapter()).setSelected(v);


                Date mynowDate = new Date();

                // Walks the static CR_calendar_Utility1 lists in parallel, so startDates,
                // descriptions, nameOfEvent, startTimes, endTimes, locations and repeats must all
                // have the same length and order.
                for (int i = 0; i < CR_calendar_Utility1.startDates.size(); i++) {

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                    String dateInString = CR_calendar_Utility1.startDates.get(i);
                    Date mydate = new Date();

                    try {
                        // On a parse failure mydate stays at the current time, which is not after
                        // mynowDate, so in agenda mode that event is skipped.
                        mydate = formatter.parse(dateInString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Grid mode matches the tapped cell's "yyyy-MM-dd" string exactly. Agenda mode
                    // here compares against the current moment rather than today's midnight, so an
                    // event earlier today is dropped, unlike in updateAgendaView.
                    if (CR_calendar_Utility1.startDates.get(i).equals(
                            selectedGridDate) && showGrid ||   //display day events if on day grid view
                            (mydate.after(mynowDate))&& ! showGrid) { //display all after now date in agenda mode

                        desc.add(CR_calendar_Utility1.descriptions.get(i));
                        title.add(CR_calendar_Utility1.nameOfEvent.get(i));
                        timedesc.add(CR_calendar_Utility1.startTimes.get(i)
                                + " - " + CR_calendar_Utility1.endTimes.get(i));
                        starttimes.add(CR_calendar_Utility1.startTimes.get(i));
                        endtimes.add(CR_calendar_Utility1.endTimes.get(i));
                        date.add(new SimpleDateFormat("EEEE d MMM yyyy", Locale.ENGLISH).format(mydate));
                        alldesc.add(CR_calendar_Utility1.nameOfEvent.get(i)
                                + " Date: "
                                + CR_calendar_Utility1.startDates.get(i)
                                + "  Time: "
                                + CR_calendar_Utility1.startTimes.get(i)
                                + " - "
                                + CR_calendar_Utility1.endTimes.get(i) + " Desc: "
                                + CR_calendar_Utility1.descriptions.get(i));
                        location.add(CR_calendar_Utility1.locations.get(i));
                        repeats.add(CR_calendar_Utility1.repeats.get(i));

                    }
                }

                // The list is built only when something matched; otherwise the listview stays
                // invisible from the step above.
                if (desc.size() > 0) {

                    createListOfEvents(listview);
                }
                desc = null;

            }
        });


        thisScreensView.invalidate();
        return thisScreensView;
    }


    @Override
    public void onStart() {
        BT_debugger.showIt(fragmentName + ":onStart");

        super.onStart();
    }


    @Override
    public void onResume() {

        super.onResume();
        BT_debugger.showIt("in on resume");
        // Each resume re-parses JSONData and rebuilds the lists, so data downloaded while the
        // fragment was in the background is picked up here.
        updateAgendaView();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Signals the worker and then blocks the calling thread until the worker ends; join is
        // retried after any exception, such as an interrupt, until it returns normally.
        if (downloadScreenDataWorker != null) {
            downloadScreenDataWorker.setThreadRunning(false);
            boolean retry = true;
            while (retry) {
                try {
                    downloadScreenDataWorker.join();
                    retry = false;
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    protected void setNextMonth() {
        listview.setVisibility(View.INVISIBLE);
        // from the 1st, so that no month is skipped from the 29th to the 31st
        month.set(GregorianCalendar.DAY_OF_MONTH, 1);

        // MONTH is zero-based, so December is 11, the actual maximum. From December the calendar
        // moves to January (0) of the next year; otherwise the month is raised by one, with the
        // day already set to the 1st.
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMaximum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) + 1),
                    month.getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) + 1);
        }

    }

    /**
     * Mirror of setNextMonth: from January (0) it moves to December (11) of the previous year, and
     * otherwise lowers the month by one starting from the 1st.
     */
    protected void setPreviousMonth() {

        // Hides the current day's list, since it no longer matches the month being shown.
        listview.setVisibility(View.INVISIBLE);
        month.set(GregorianCalendar.DAY_OF_MONTH, 1);

        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) - 1),
                    month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) - 1);
        }

    }

    protected void showToast(String string) {
        Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();

    }

    /**
     * Recomputes the grid days for month, redraws the grid, posts calendarUpdater to redo the
     * event markers, and updates the header text. Call it after any change to month or childItems.
     */
    public void refreshCalendar() {


        adapter.refreshDays();

        adapter.notifyDataSetChanged();
        handler.post(calendarUpdater);

        thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy",
                month));
    }

    /**
     * Builds the list adapter from the current field lists. Judging by the click handler, each row
     * item is a String array holding title, date, start, end, description, location and rrule at
     * indexes 0 to 6.
     */
    public void createListOfEvents(ListView v) {
        BT_debugger.showIt("in create list of events");

        cr_Calendar_listAdapter myadapter;

        if (v != null) {


            myadapter = new cr_Calendar_listAdapter(v.getContext(), title, desc, date, starttimes, endtimes, location, repeats);

        } else {


            myadapter = new cr_Calendar_listAdapter(getActivity(), title, desc, date, starttimes, endtimes, location, repeats);

        }
        // Assign adapter to ListView

        v.setVisibility(View.VISIBLE);

        v.setAdapter(myadapter);

        v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //handle a listView click
                BT_debugger.showIt("on click");
                // The array indexes must match the order in which cr_Calendar_listAdapter builds
                // its row items, as listed above createListOfEvents.
                String[] myitemarray = (String[]) parent.getItemAtPosition(position);
                final String eventtitle = myitemarray[0];

                final String starttime = myitemarray[2];
                final String endtime = myitemarray[3];
                String mydate = myitemarray[1];
                BT_debugger.showIt("this is the mydate string :" + mydate + ":");
                //remove spaces at front of date if there are any.
                mydate = mydate.trim();
                DateTimeFormatter format = DateTimeFormat.forPattern("EEEE d MMM yyyy");

                BT_debugger.showIt("got format");
                // The English locale matches the one used to write the date with "EEEE d MMM
                // yyyy", so the day and month names parse back correctly.
                DateTime instance = format.withLocale(Locale.ENGLISH).parseDateTime(mydate);
                int month_number;
                String month_text;
                int day_number;
                int year_number;
                month_number = instance.getMonthOfYear(); // jan = 1
                month_text = instance.monthOfYear().getAsText(Locale.ENGLISH);

                day_number = instance.getDayOfMonth();
                year_number = instance.getYear();

                System.out.println("Month Number: " + month_number);
                System.out.println("Month Text:   " + month_text);
                System.out.println("day number: " + day_number);
                System.out.println("year number:" + year_number);


                final int year = year_number;
                final int month = month_number;
                final int day = day_number;
                // Times are "HH:mm" text, so characters 0-1 are the hour and 3-4 the minute;
                // "09:30" gives 9 and 30. A shorter string throws StringIndexOutOfBoundsException.
                final String charhour = starttime.substring(0, 2);
                final int hour = Integer.parseInt(charhour);
                final String charminute = starttime.substring(3, 5);
                final int minute = Integer.parseInt(charminute);

                final String charendhour = endtime.substring(0, 2);
                final int endhour = Integer.parseInt(charendhour);
                final String charendminute = endtime.substring(3, 5);
                final int endminute = Integer.parseInt(charendminute);


                final String mylocation = myitemarray[5];
                final String myrrule = myitemarray[6];
                final String description = myitemarray[4];
                // The dialog text and the calendar description both join location and description;
                // an empty location leaves a leading " - ".
                final String mydesc = mylocation + " - " + description;
                BT_debugger.showIt("description is : " + description);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                BT_debugger.showIt("positive button clicked, which is " + which);
                                // Starts from the current moment and overwrites the date and time
                                // fields one by one; zeroing seconds and milliseconds keeps the
                                // begin time exactly on the minute.
                                GregorianCalendar calDate = new GregorianCalendar();
                                calDate.set(GregorianCalendar.YEAR, year);
                                // Calendar months are 0-based, Joda months 1-based
                                calDate.set(GregorianCalendar.MONTH, month - 1);
                                calDate.set(GregorianCalendar.DATE, day);
                                calDate.set(GregorianCalendar.HOUR_OF_DAY, hour);
                                calDate.set(GregorianCalendar.MINUTE, minute);
                                calDate.set(GregorianCalendar.SECOND, 0);
                                calDate.set(GregorianCalendar.MILLISECOND, 0);
                                BT_debugger.showIt("cal date is " + calDate);

                                // ACTION_EDIT with the event item type asks a calendar app to open
                                // a prefilled event; beginTime and endTime are epoch milliseconds
                                // in the default time zone.
                                Intent intent = new Intent(Intent.ACTION_EDIT);
                                intent.setType("vnd.android.cursor.item/event");
                                intent.putExtra("beginTime", calDate.getTimeInMillis());

                                // The end uses the same day as the start and changes only the hour
                                // and minute.
                                calDate.set(GregorianCalendar.HOUR_OF_DAY, endhour);
                                calDate.set(GregorianCalendar.MINUTE, endminute);
                                intent.putExtra("endTime", calDate.getTimeInMillis());
                                intent.putExtra("allDay", false);
                                intent.putExtra("title", eventtitle); //put in event title
                                intent.putExtra("description", mydesc); //put in event details
                                // A value that is empty or a single space is treated as absent and
                                // the extra is not sent.
                                if (!myrrule.equals(" ") && !myrrule.equals("")) {
                                    intent.putExtra("rrule", myrrule); //put in event recurring rule
                                }
                                if (!mylocation.equals(" ") && !mylocation.equals("")) {
                                    intent.putExtra("eventLocation", mylocation); //put in the event location
                                }

                                startActivity(intent);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                // Linkify marks web addresses, email addresses, phone numbers and map addresses in
                // the text; LinkMovementMethod is what makes those spans respond to taps inside
                // the dialog.
                TextView message = new TextView(getActivity());
                message.setPadding(15, 15, 15, 15);
                SpannableString s1 = new SpannableString(mydesc);
                Linkify.addLinks(s1, Linkify.ALL);
                message.setText(s1);

                message.setMovementMethod(LinkMovementMethod.getInstance());


                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle(eventtitle);
                adb.setView(message);
                // With cancelling disabled, the dialog closes only through its two buttons.
                adb.setCancelable(false);
                adb.setPositiveButton("Add to calendar", dialogClickListener);

                adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();

                    }
                });
                AlertDialog dialog = adb.create();
                dialog.show();

            }


        });


    }


    /**
     * An empty string makes this read childItems from screenData; any other string must be a
     * top-level JSON array, and an object or broken text throws an exception that is caught and
     * logged. Whatever happens, it ends with refreshCalendar so the grid reflects the current
     * childItems.
     */
    public void parseScreenData(String theJSONString) {

        BT_debugger.showIt(fragmentName + ":parseScreenData " + theJSONString);

        try {
            // Cleared first, so a parse that fails midway leaves only the items read before the
            // error.
            childItems.clear();

            JSONArray items = null;

            if (theJSONString.length() < 1) {
                //no string passed in - need to get these child items from the screenData
                BT_debugger.showIt("jsonstring length empty so need to get child items");
                if (screenData.getJsonObject().has("childItems")) {
                    items = screenData.getJsonObject().getJSONArray("childItems");
                }
            } else {
                items = new JSONArray(theJSONString);

            }


            if (items != null) {

                // Add each item to the ArrayList

                for (int i = 0; i < items.length(); i++) {
                    JSONObject tmpJson = items.getJSONObject(i);
                    BT_item tmpItem = new BT_item();

                    // itemId and itemType are optional; the whole JSON object is kept so the list
                    // builders can read the event fields from it.
                    if (tmpJson.has("itemId")) {
                        tmpItem.setItemId(tmpJson.getString("itemId"));
                    }
                    if (tmpJson.has("itemType")) {
                        tmpItem.setItemType(tmpJson.getString("itemType"));
                    }
                    tmpItem.setJsonObject(tmpJson);

                    childItems.add(tmpItem);
                }

                //order items by start time
                BT_item[] sortedItems = childItems.toArray(new BT_item[childItems.size()]);

                // start_date values are compared as text, which gives time order only when they
                // have the same number of digits; for example "1700000000" comes before
                // "1700000500". A missing start_date counts as "0".
                Arrays.sort(sortedItems, new Comparator<BT_item>() {

                    @Override
                    public int compare(BT_item entry1, BT_item entry2) {


                        final String time1 = BT_strings.getJsonPropertyValue(entry1.getJsonObject(), "start_date", "0");
                        final String time2 = BT_strings.getJsonPropertyValue(entry2.getJsonObject(), "start_date", "0");


                        return time1.compareTo(time2);


                    }

                });

                // childItems is refilled in sorted order, so every later reader sees events by
                // start time.
                childItems.clear();
                for (BT_item s : sortedItems) {
                    System.out.println(BT_strings.getJsonPropertyValue(s.getJsonObject(), "start_date", "0"));
                    childItems.add(s);
                }


                didLoadData = true;

            } else {
                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
            }

        } catch (Exception e) {
            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());

        }

        BT_debugger.showIt("end parse screen data");

        // Runs after both success and failure so the grid markers match whatever childItems now
        // holds.
        refreshCalendar();
    }


    /**
     * Shows a progress indicator and starts DownloadScreenDataWorker; downloadScreenDataHandler
     * hides the indicator when the worker reports back.
     */
    public void refreshScreenData() {

        BT_debugger.showIt(fragmentName + ":refreshScreenData");
        showProgress(null, null);
        if (eventPath.length() > 1) {
            BT_debugger.showIt("in refresh screen data, saveasfilename is " + saveAsFileName);

            downloadScreenDataWorker = new DownloadScreenDataWorker();
            downloadScreenDataWorker.setDownloadURL(eventPath);
            downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
            downloadScreenDataWorker.setThreadRunning(true);
            downloadScreenDataWorker.start();
        } else {
            BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
        }
    }

    /**
     * Background thread that downloads eventPath through BT_downloader, stores the text in the
     * fragment's JSONData and then notifies downloadScreenDataHandler.
     */
    public class DownloadScreenDataWorker extends Thread {

        /**
         * Set to false by onStop and again at the end of run.
         */
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning) {
            threadRunning = bolRunning;
        }

        void setDownloadURL(String theURL) {
            downloadURL = theURL;
        }

        void setSaveAsFileName(String theFileName) {
            saveAsFileName = theFileName;
        }


        /**
         * Writes the shared JSONData field from this background thread; the message sent
         * afterwards is what makes the main thread read it.
         */
        public void run() {


            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);


            String useURL = BT_strings.mergeBTVariablesInString(eventPath);

            BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);


            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(saveAsFileName);

            JSONData = objDownloader.downloadTextData();

            BT_debugger.showIt("finished download text data");

            setThreadRunning(false);
            // The message has no payload; the handler decides from JSONData whether to parse or
            // show an error.
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());

        } // end of run
    } // end of DownloadScreenDataWorker


    /**
     * Downloads eventPath on a background thread into JSONData. The string passed to execute is
     * not read.
     */
    public class download_file extends AsyncTask<String, Void, String> {

        ProgressDialog mProgressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute runs.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Getting Events..");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

        }


        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", "progress update");


            mProgressDialog.setMessage("Extracting " + progress[1] + "...");

            // setting progress percentage
            mProgressDialog.setProgress(100 * Integer.parseInt(progress[0]));
        }


        @Override
        protected void onPostExecute(String unused) {
            // dismiss the dialog after the file was downloaded
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                updateAgendaView();
            }
        }


        @Override
        protected String doInBackground(String... params) {

            try {

                // eventPath is used as it is, without the variable merge that
                // DownloadScreenDataWorker applies.
                URL url = new URL(eventPath);

                BT_debugger.showIt("this is the url to download from : " + url);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 8192);


                StringBuilder total = new StringBuilder();

                String str;
                try {
                    // readLine drops line terminators and the lines are joined directly, which
                    // JSON tolerates because line breaks may only appear as whitespace between
                    // tokens.
                    while ((str = in.readLine()) != null) {
                        total.append(str);

                    }
                } finally {
                    // Closing in finally releases the stream even when reading throws.
                    in.close();
                }
                JSONData = total.toString();
                BT_debugger.showIt("this is the jsondata: " + JSONData);

            } catch (Exception e) {
                // Any failure leaves JSONData empty, so the following updateAgendaView falls back
                // to the screen's configured childItems.
                JSONData = "";

                BT_debugger.showIt(":downloadTextData from URL EXCEPTION: " + e.toString() + " URL: " + eventPath);
            }


            // The result is not used; onPostExecute reads JSONData instead.
            return null;
        }

    }


    /**
     * Copies the array's elements, in order, into a new ArrayList sized to the array length.
     */
    static <T> List<T> arrayToList(final T[] array) {
        final List<T> l = new ArrayList<T>(array.length);

        for (final T s : array) {
            l.add(s);
        }
        return l;
    }

    //method to get us the midnight start of a date
    public Date dateAtBeginningOfDayForDate(Date inputDate) {
        // Hour, minute and second are zeroed but milliseconds are kept. Callers compare toString
        // values, which show only whole seconds, so same-day equality is unaffected by the
        // leftover milliseconds.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(inputDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }


    //method to get us the date from a time in seconds
    static public String getDate(long seconds) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        // The argument is in seconds: it is multiplied by 1000 before use, so 60
        // becomes 60000 ms, one minute past the epoch. The result is formatted in the device's
        // default time zone.
        calendar.setTimeInMillis(seconds * 1000);
        return formatter.format(calendar.getTime());
    }

    //method to get us the time from a time in seconds
    static public String getmyTime(long seconds) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat myformatter = new SimpleDateFormat("HH:mm");

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        // Like getDate, it multiplies seconds by 1000 and formats in the default zone; 3600
        // becomes "01:00" when that zone is UTC.
        calendar.setTimeInMillis(seconds * 1000);
        return myformatter.format(calendar.getTime());
    }

    /**
     * Converts seconds to milliseconds with no overflow check.
     */
    static public Date getDateDate(long seconds) {

        return new Date(seconds * 1000);
    }


    /**
     * Re-parses JSONData, which falls back to the configured childItems when it is empty, and
     * rebuilds the field lists with the same filter as onCreateView. In grid mode the lists
     * collect today's events but are not shown; only agenda mode builds the list.
     */
    void updateAgendaView() {
        BT_debugger.showIt("in update agenda view, about to parse screen data ");
        parseScreenData(JSONData);

        // create arrays to hold the events/descriptions etc which occur on a certain day
        title = new ArrayList<String>();
        desc = new ArrayList<String>();
        date = new ArrayList<String>();
        timedesc = new ArrayList<String>();
        alldesc = new ArrayList<String>();
        starttimes = new ArrayList<String>();
        endtimes = new ArrayList<String>();
        location = new ArrayList<String>();
        repeats = new ArrayList<String>();
        ArrayList<String> chtitle = new ArrayList<String>();
        ArrayList<String> chdesc = new ArrayList<String>();
        ArrayList<String> chdate = new ArrayList<String>();
        ArrayList<String> chstarttimes = new ArrayList<String>();
        ArrayList<String> chendtimes = new ArrayList<String>();
        ArrayList<String> chlocation = new ArrayList<String>();
        ArrayList<String> chrepeats = new ArrayList<String>();

        String[] CNames = new String[childItems.size()];

        for (int i = 0; i < CNames.length; i++) {
            // get us the child items
            BT_item tmpItem = childItems.get(i);


            chtitle.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", ""));
            chdate.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
            chdesc.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "description", ""));
            chstarttimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
            if (!BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0").equals("0")) {

                chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0"))));

            } else {

                chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
            }
            chlocation.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "location", ""));
            chrepeats.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rrule", ""));

            CNames[i] = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", "");
        }


        BT_debugger.showIt("date.size = " + chdate.size());

        for (int i = 0; i < chdate.size(); i++) {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat altformatter = new SimpleDateFormat("EEEE d MMM yyyy", Locale.ENGLISH);
            String dateInString = chdate.get(i) + " " + chstarttimes.get(i) + ":00";
            Date mydate = new Date();
            Date todayDate = new Date();
            Date todayAtMidnightDate = new Date();

            try {
                mydate = formatter.parse(dateInString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String formatted = altformatter.format(mydate);

            BT_debugger.showIt("this is formatted (2)" + formatted);
            Date myDateAtMidnight = dateAtBeginningOfDayForDate(mydate);
            String myDateAtMidnightString = myDateAtMidnight.toString();
            todayAtMidnightDate = dateAtBeginningOfDayForDate(todayDate);
            String mytodayAtMidnightDateString = todayAtMidnightDate.toString();

            // Same test as in onCreateView: grid mode keeps only today's events, and agenda mode
            // keeps events starting strictly after today's midnight.
            if (myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid ||  //display day events if on day grid view
                    (mydate.after(todayAtMidnightDate))&& ! showGrid) { //display all after now date in agenda mode
                BT_debugger.showIt("the date falls in the right range");
                desc.add(chdesc.get(i));
                title.add(chtitle.get(i));
                timedesc.add(chstarttimes.get(i) + " - " + chendtimes.get(i));
                starttimes.add(chstarttimes.get(i));
                endtimes.add(chendtimes.get(i));
                location.add(chlocation.get(i));
                repeats.add(chrepeats.get(i));
                date.add(formatted); //adds alternate date (2)
                BT_debugger.showIt("ths is the date list (2) : " + date);
                
                alldesc.add(chtitle.get(i) + " Date: " + chdate.get(i) + "  Time: " + chstarttimes.get(i) + " - " + chendtimes.get(i) + " Desc: " + chdesc.get(i)); //the main file list of all events

            }
        }

        // Only agenda mode shows the rebuilt list; in grid mode the list is filled later by a tap
        // on a day.
        if (showGrid == false) {

            thetitle.setText("Upcoming Events");
            // Setting layout parameter
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            params.setMargins(10, 10, 10, 10);
            thetitle.setLayoutParams(params);
            createListOfEvents(listview);


        }


    }
}
