/*
 * A fragment that shows a screen's calendar events, either as a month grid where tapping a day
 * lists that day's events, or as an agenda list of upcoming events. Events arrive as JSON: the
 * screen's embedded childItems, or a JSON array fetched from eventPath by download_file or
 * DownloadScreenDataWorker into JSONData. parseScreenData turns that JSON into childItems sorted
 * by start_date and calls refreshCalendar, which posts calendarUpdater to mark event days on the
 * grid adapter. The list rows come from parallel lists (title, desc, date, starttimes, endtimes,
 * location, repeats) that must stay index-aligned. Tapping a row opens a dialog that can send the
 * event to the device calendar; onCreateView must run before onResume, since updateAgendaView uses
 * the views it finds.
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
 * screenData, fragmentName, showProgress, hideProgress and showAlert are not declared here and
 * come from the BT_fragment hierarchy.
 */
public class EW_calendar extends BT_fragment {
    /**
     * Receives the same month object that setNextMonth and setPreviousMonth change in place;
     * refreshCalendar then calls refreshDays so the grid follows the new month.
     */
    public CR_calendar_CalendarAdapter adapter;
	
	/**
	 * Month being displayed; the title text and the grid are both derived from it after each
	 * change.
	 */
	public GregorianCalendar month; // calendar instances.
	/**
	 * Copy of the starting month that calendarUpdater moves forward by one day for each start date
	 * it reads.
	 */
	public GregorianCalendar itemmonth;// calendar instances.
	
	/**
	 * True selects the month grid and false the agenda list; it also decides which events survive
	 * the filtering loops.
	 */
	public Boolean showGrid;
	public Context mycontext;
	/**
	 * Set to true by parseScreenData once it has read an items array; onCreateView only starts a
	 * load while it is false.
	 */
	private boolean didLoadData = false;
    
    /**
     * Created on the UI thread in onCreateView; calendarUpdater is posted to it so the marker
     * update runs after the current UI work.
     */
    public Handler handler;// for grabbing some event values for showing the dot
	// marker.
	public ArrayList<String> items; // container to store calendar items which
									// needs showing the event marker

	public BT_item[] eventsOnThisDay;
	public List<String> textarray;

	/**
	 * Becomes "<itemId>_screenData.txt" in onCreateView and is passed to the download worker.
	 */
	private String saveAsFileName = "";
	/**
	 * Source URL for the events; a value of one character or less means the embedded childItems
	 * are used instead.
	 */
	private String eventPath = "";
	public ListView listview;
	/**
	 * title, desc, date, starttimes, endtimes, location and repeats are parallel lists: index i in
	 * each describes one event, and all are appended together so they stay the same length for
	 * cr_Calendar_listAdapter. timedesc and alldesc are filled alongside them.
	 */
	ArrayList<String> title;
	ArrayList<String> desc;
	ArrayList<String> date;
	ArrayList<String> timedesc;
	ArrayList<String> alldesc;
	ArrayList<String> starttimes;
	ArrayList<String> endtimes;
	ArrayList<String> location;
	ArrayList<String> repeats;
	/**
	 * Result of CR_calendar_Utility1.readCalendarEvent, logged by calendarUpdater.
	 */
	ArrayList<String> event;
	
	/**
	 * Container found as R.id.text; a grid tap clears its children before building a new day list.
	 */
	LinearLayout rLayout;

	Map<String, Integer> map;
	/**
	 * Raw downloaded JSON text, written by the background download and read on the UI thread; an
	 * empty value means nothing was downloaded or the download failed.
	 */
	private String JSONData = "";
	
	/**
	 * Non-null only after refreshScreenData has started a worker; onStop waits for it to finish.
	 */
	private DownloadScreenDataWorker downloadScreenDataWorker;
	
	public TextView thetitle;

	/**
	 * Event items built from the JSON, kept sorted by start_date; created in onCreateView and
	 * refilled by each parseScreenData call.
	 */
	private ArrayList<BT_item> childItems = null;
	
    /**
     * Enables the options menu and logs which screen item this fragment is showing when screenData
     * is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // add handlers for menu items

        if (screenData != null) {
    		BT_debugger.showIt(fragmentName + ":onCreate JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType()+ "\" itemNickname: \"" + screenData.getItemNickname() + "\"");
    	}
        
    }
   
    /**
     * Builds the calendar layout, picks grid or agenda mode, starts the event load and wires the
     * month buttons, the grid taps and the agenda list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	fragmentName = "CR_calendar";
    	BT_debugger.showIt(fragmentName + ":onCreateView");

    	// create the view from the XML
    	mycontext = getActivity();
    	View thisScreensView = inflater.inflate(R.layout.calendar, container, false);
    	BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "itemNickname", "0");

     	// For an item id of "42" this gives "42_screenData.txt".
     	saveAsFileName = screenData.getItemId() + "_screenData.txt";
    	
    	// eventPath still holds its initial "" on the first creation, so the file is deleted
    	// before eventPath is read from the JSON; if the view is created again on the same
    	// instance, the earlier eventPath decides.
    	if (eventPath.length() < 1) {
    		
    	BT_fileManager.deleteFile(saveAsFileName);
    	
    	}
    	
    	// get the eventPath from the JSON
    	eventPath = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "eventPath", "");
    	// Only "1", compared without case, selects the agenda; any other value, including the
    	// default "0", selects the grid.
    	String agendaFlag = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "agendaFlag", "0");
    	if (agendaFlag.equalsIgnoreCase("1")) 
    		showGrid = false;
    	else 
    		showGrid = true;
    	
    	// The stored preference wins over the JSON flag when it is exactly "agenda" or "month";
    	// any other value leaves the flag's choice in place.
    	String calendarView = BT_strings.getPrefString("calendarView");
    	if(calendarView.equals("agenda")) showGrid = false;
    	if(calendarView.equals("month")) showGrid = true;
    	
    	// A new list on every view creation, so events from an earlier view are not carried over
    	// before parseScreenData fills it.
    	childItems = new ArrayList<BT_item>();
    	rLayout = (LinearLayout) thisScreensView.findViewById(R.id.text);
    	listview=(ListView)thisScreensView.findViewById(R.id.listview); 
       
        // Initialising calendar instances.
 
        month = (GregorianCalendar) GregorianCalendar.getInstance();
        // A clone, so moving itemmonth forward in calendarUpdater never shifts the displayed
        // month.
        itemmonth = (GregorianCalendar) month.clone();
 
        items = new ArrayList<String>();
        
        adapter = new CR_calendar_CalendarAdapter(getActivity(), month);
 
        GridView gridview = (GridView) thisScreensView.findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
       
        // The posted runnable runs after onCreateView returns, when childItems may still be empty;
        // parseScreenData later calls refreshCalendar, which posts it again.
        handler = new Handler();
        handler.post(calendarUpdater);
 
        thetitle  = (TextView) thisScreensView.findViewById(R.id.title);
       
        // Shows the full month name and four-digit year of the displayed month.
        thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
        
        RelativeLayout previous = (RelativeLayout) thisScreensView.findViewById(R.id.previous);
        
        // saveAsFileName was just built with a fixed suffix, so its length check passes and
        // eventPath alone picks the source.
        if (!didLoadData) {
            BT_debugger.showIt("haven't yet loaded data");
        if(saveAsFileName.length() > 1){
        	BT_debugger.showIt("save as filename greater than 1 "+saveAsFileName);
        	// A URL starts the asynchronous download_file task, whose onPostExecute calls
        	// updateAgendaView; without one, parseScreenData("") reads the embedded items right
        	// away.
        	if (eventPath.length() > 1) {
        		BT_debugger.showIt(fragmentName + ":onCreateview downloading screen data from URL");
        		
        		new download_file().execute("");
			} else {
				// no event path, use the child items of the screen data
				parseScreenData("");
			}
        	
        }
     
        }	
        // The month must change before refreshCalendar, which rebuilds the day cells, re-marks
        // event days and resets the title from month.
        previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPreviousMonth();
                refreshCalendar();
            }
        });
        RelativeLayout next = (RelativeLayout) thisScreensView.findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {		
        	public void onClick(View v) {
        		setNextMonth();
        		refreshCalendar();
        	}
        });
        
        
        // Agenda mode hides the grid and month navigation and lists upcoming events from
        // childItems. When a download was started, childItems is still empty here, so the list
        // starts empty and updateAgendaView refills it once the download ends.
        if (!showGrid) {
        	BT_debugger.showIt("show grid is false");
        	
			// hide the grid and the month navigation in the agenda view
			gridview.setVisibility(View.GONE);
			
			View theheader = thisScreensView.findViewById(R.id.header);
			 theheader.setBackgroundResource(R.drawable.calendar_top_clear);
			previous.setVisibility(View.GONE);
	        next.setVisibility(View.GONE);
	        thetitle.setText("Upcoming Events");
			
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT
	                );
	        params.setMargins(10, 10, 10, 10);
            thetitle.setLayoutParams(params);	
            
       // The filtering loop below appends to these, so they are reset to hold only this pass's
       // results.
       title= new ArrayList<String>();
       desc= new ArrayList<String>();
       date= new ArrayList<String>();
       timedesc = new ArrayList<String>();
       alldesc = new ArrayList<String>();
		starttimes = new ArrayList<String>();
		endtimes = new ArrayList<String>();
		location = new ArrayList<String>();
		repeats = new ArrayList<String>();
		
       // The ch lists hold one entry per child item, in childItems' sorted order, before any
       // filtering.
       ArrayList<String> chtitle= new ArrayList<String>();
       ArrayList<String> chdesc= new ArrayList<String>();
       ArrayList<String> chdate= new ArrayList<String>();
       ArrayList<String> chstarttimes = new ArrayList<String>();
		ArrayList<String> chendtimes = new ArrayList<String>();
		ArrayList<String> chlocation = new ArrayList<String>();
		ArrayList<String> chrepeats = new ArrayList<String>();
		
		String[] CNames = new String[childItems.size()];  // one entry per event
		for (int i=0; i<CNames.length; i++) {
			BT_item tmpItem = childItems.get(i);
			
			// start_date and end_date are whole Unix seconds; a missing start_date defaults to
			// "0", the start of the epoch.
			chtitle.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", ""));
			// Get Date
			   chdate.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0") ) ));
			   
			   chdesc.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "description", ""));
			   
				chstarttimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
				
				 // With no end_date, or an end_date of "0", the end time copies the start time, so
				 // a row shows for example "09:30 - 09:30".
				 if (!BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0").equals("0")) {
				
						   chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0") ) ));
					
				 } else {
					 
					 chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
					
				 }
			
			   chlocation.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "location", ""));
			   
				chrepeats.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rrule", ""));
			
			CNames[i] = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", "");
	        
		} // end of for loop
		
		// keep today's events in the month view, or the upcoming events in the agenda view
		for (int i=0; i<chdate.size(); i++) {
			
			// Rebuilds a full timestamp from the two formatted parts, for example "2012-12-02" and
			// "09:30" give "2012-12-02 09:30:00", and parses it back to a Date in the default time
			// zone; if parsing fails, mydate keeps the current time.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			SimpleDateFormat altformatter = new SimpleDateFormat("EEEE d MMM yyyy", Locale.ENGLISH);
			
			// getDate returns just the date part; need to get the hour and mins to concatonate
			
			String dateInString = chdate.get(i) + " " + chstarttimes.get(i) + ":00";
			
			Date mydate = new Date();
			
			Date todayDate = new Date();
			
			Date todayAtMidnightDate = new Date();
			
			try {
     
				mydate = formatter.parse(dateInString);
     
			} catch (ParseException e) {
     
				e.printStackTrace();
     
			}
			
			// createListOfEvents' click handler parses this exact English pattern back with Joda,
			// so the two patterns must stay the same.
			String formatted = altformatter.format(mydate);
			
			// need to get the date at MIDNIGHT
			
			Date myDateAtMidnight = dateAtBeginningOfDayForDate(mydate);
			
			todayAtMidnightDate = dateAtBeginningOfDayForDate(todayDate);
			
			String myDateAtMidnightString = myDateAtMidnight.toString();
			
			String mytodayAtMidnightDateString = todayAtMidnightDate.toString();
			
			// Grid mode keeps an event only when its day's midnight prints the same as today's
			// midnight, which means the same local day. Agenda mode keeps events that start after
			// today's midnight, so events earlier today still appear.
			if ((myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid) 
				|| (mydate.after(todayAtMidnightDate) && !showGrid)) {
				BT_debugger.showIt("the date falls in the right range");
				desc.add(chdesc.get(i));
				title.add(chtitle.get(i));
				timedesc.add(chstarttimes.get(i) + " - " + chendtimes.get(i));
				starttimes.add(chstarttimes.get(i));
				location.add(chlocation.get(i));
				repeats.add(chrepeats.get(i));
				date.add(formatted);
				endtimes.add(chendtimes.get(i));
				
				// A one-line summary of the event; it is not passed to the list adapter.
				alldesc.add(chtitle.get(i) + " Date: " + chdate.get(i)
						+ "  Time: " + chstarttimes.get(i) + " - " + chendtimes.get(i) + " Desc: "
						+ chdesc.get(i));
			
			}
		}
		
		// Hands the filtered parallel lists to a new list adapter and shows the list.
		createListOfEvents(listview);
        
        } // end of the agenda view setup
        
        // clicking a day lists the events of that day
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
        	// A grid tap rebuilds the day list from the static event lists in CR_calendar_Utility1
        	// rather than from childItems.
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		BT_debugger.showIt("test point7");
        		if (rLayout.getChildCount() > 0) {
        			BT_debugger.showIt("removing views from rlayout and listview");
        			rLayout.removeAllViews();
        			listview.removeAllViews();
        		}
        		// Stays hidden unless at least one event matches the tapped day.
        		listview.setVisibility(View.INVISIBLE);
        		
        		// New lists, so the rows for this tap are built from scratch.
        		desc= new ArrayList<String>();
        		date= new ArrayList<String>();
        		timedesc= new ArrayList<String>();
        		alldesc= new ArrayList<String>();
        		starttimes = new ArrayList<String>();
        		endtimes = new ArrayList<String>();
        		
        		title = new ArrayList<String>();
        		location = new ArrayList<String>();
        		repeats = new ArrayList<String>();
        		
        		((CR_calendar_CalendarAdapter)parent.getAdapter()).setSelected(v);
				// The code expects each entry as year-month-day with "-" separators and takes the
				// day part.
				String selectedGridDate = CR_calendar_CalendarAdapter.dayString
						.get(position);
				String[] separatedTime = selectedGridDate.split("-");
				
				String gridvalueString = separatedTime[2];

				// Leading zeros are removed before parsing, so "02" becomes 2.
				int gridvalue = Integer.parseInt(gridvalueString
						.replaceFirst("^0*", ""));//taking last part of date. ie; 2 from 2012-12-02.	
				// A first-row cell (position below 8) showing a day above 10 belongs to the
				// previous month, and a cell past position 28 showing a day below 7 belongs to the
				// next; for example, position 2 showing 29 moves the grid back one month.
				if ((gridvalue > 10) && (position < 8))
				{
					setPreviousMonth();
					refreshCalendar();
				} else if ((gridvalue < 7) && (position > 28)){
					
					setNextMonth();
					refreshCalendar();
					
				}
				
				((CR_calendar_CalendarAdapter)parent.getAdapter()).setSelected(v);
        		
        		Date mynowDate = new Date();
        		
        		// startDates, descriptions, nameOfEvent, startTimes, endTimes, locations and
        		// repeats are read at the same index i, so they must be index-aligned and at least
        		// as long as startDates.
        		for(int i = 0;i<CR_calendar_Utility1.startDates.size();i++){
    				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    		
    				String dateInString = CR_calendar_Utility1.startDates
    						.get(i); //passing one date after the other
     
    				Date mydate = new Date();
     
				try {
     
					 mydate = formatter.parse(dateInString);
     
				} catch (ParseException e) {
     
					e.printStackTrace();
     
				}
				
				// In grid mode the match is exact string equality, so startDates entries and the
				// adapter's day strings must use the same zero-padded form.
				if ( ( CR_calendar_Utility1.startDates.get(i).equals(selectedGridDate) && showGrid) || ( mydate.after(mynowDate) && !showGrid) ){
								desc.add(CR_calendar_Utility1.descriptions
								.get(i));
						title.add(CR_calendar_Utility1.nameOfEvent.get(i));
				
						timedesc.add(CR_calendar_Utility1.startTimes.get(i) + " - " + CR_calendar_Utility1.endTimes.get(i));
						
						starttimes.add(CR_calendar_Utility1.startTimes.get(i));
						endtimes.add(CR_calendar_Utility1.endTimes.get(i));
						// Uses the same English pattern as the agenda rows so the row-click
						// handler can parse it back.
						date.add(new SimpleDateFormat("EEEE d MMM yyyy", Locale.ENGLISH).format(mydate));
						
						alldesc.add(CR_calendar_Utility1.nameOfEvent.get(i) + " Date: " + CR_calendar_Utility1.startDates.get(i)
								+ "  Time: " + CR_calendar_Utility1.startTimes.get(i) + " - " + CR_calendar_Utility1.endTimes.get(i) + " Desc: "
								+ CR_calendar_Utility1.descriptions.get(i));
						
						location.add(CR_calendar_Utility1.locations.get(i));
						repeats.add(CR_calendar_Utility1.repeats.get(i));
				}
        		}
        		
        		// With no match the list stays hidden from the step above.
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
    	
    	  updateAgendaView();
    }
    
    @Override
    public void onPause() {
      super.onPause();
    }  
    
   
    @Override
    public void onStop() {
            super.onStop();


            // The worker is flagged to stop and then joined on the UI thread, which blocks until
            // run() returns; any exception from join, such as an interruption, leaves retry true
            // and the join repeats.
            if (downloadScreenDataWorker != null) {
            	boolean retry = true;
                		// stop the thread from running
                		downloadScreenDataWorker.setThreadRunning(false);
                        while (retry) {
                                try {
                                        downloadScreenDataWorker.join();
                                        retry = false;
                                } catch(Exception e) {}
                        }
            }
    }
    
    
    @Override
    public void onDestroy() {
            super.onDestroy();
    }
    
    /**
     * Moves month forward one month: from December, the last month, it goes to January of the next
     * year; otherwise only the month field goes up by one.
     */
    protected void setNextMonth() {
    	  // The list showed events for a day in the old month, so it is hidden until a new day is
    	  // tapped.
    	  listview.setVisibility(View.INVISIBLE);
        // from the 1st, so that no month is skipped from the 29th to the 31st
        month.set(GregorianCalendar.DAY_OF_MONTH, 1);
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMaximum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) + 1), month
                    .getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) + 1);
        }

    }
 
    /**
     * Moves month back one month: from January it goes to December of the previous year, with the
     * day set to 1 first for the same reason as in setNextMonth.
     */
    protected void setPreviousMonth() {
    	 listview.setVisibility(View.INVISIBLE);
        month.set(GregorianCalendar.DAY_OF_MONTH, 1);
    	
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
            month.set((month.get(GregorianCalendar.YEAR) - 1), month
                    .getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            month.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) - 1);
        }

    }

    protected void showToast(String string) {
        Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();

    }
 
    /**
     * Callers change month first; this rebuilds the day cells, posts the marker update and resets
     * the title to match.
     */
    public void refreshCalendar() {
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        handler.post(calendarUpdater); // generate some calendar items
       
        thetitle.setText(android.text.format.DateFormat.format("MMMM yyyy", month));

    }
 
    /**
     * Rebuilds the list of event days the grid adapter marks, using CR_calendar_Utility1 for the
     * events in childItems.
     */
    public Runnable calendarUpdater = new Runnable() {
 
        @Override
        public void run() {
            items.clear();
 
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy",
                    Locale.US);
           
            BT_debugger.showIt("this is the child items array" + childItems);
			// After this call the code reads CR_calendar_Utility1's static lists, such as
			// startDates, which the grid tap handler also reads.
			event = CR_calendar_Utility1.readCalendarEvent(getActivity(), childItems); 

            Log.d("=====Event====", event.toString());
            Log.d("=====Date ARRAY====", CR_calendar_Utility1.startDates.toString());
            
            for (int i = 0; i < CR_calendar_Utility1.startDates.size(); i++) {
                df.format(itemmonth.getTime());
            	itemmonth.add(GregorianCalendar.DATE, 1);
            	// One entry per start date, duplicates included, so a day with several events
            	// appears several times.
            	items.add(CR_calendar_Utility1.startDates.get(i)); // the adapter marks these dates
            }
 
            adapter.setItems(items);
            adapter.notifyDataSetChanged();

        }
    };

	/**
	 * Builds the list adapter from the seven parallel lists, shows the list, and makes each row
	 * open a dialog that can add the event to the device calendar.
	 */
	public void createListOfEvents(ListView v)  {
		
		BT_debugger.showIt("in create list of events");
		cr_Calendar_listAdapter myadapter;
		
		if (v != null) {
			 
		    myadapter = new cr_Calendar_listAdapter(v.getContext(),
					title, desc, date, starttimes, endtimes, location, repeats);
		
			}else{
				
				myadapter = new cr_Calendar_listAdapter(getActivity(),
						title, desc, date, starttimes, endtimes,location, repeats);
			}
		
    	 v.setVisibility(View.VISIBLE);
    	 v.setAdapter(myadapter);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// so if we click the item, we create the pop up box instead
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BT_debugger.showIt("on click");
				
				// here need to create a popup that builds off of the listview
				
				String[] myitemarray = (String[]) parent.getItemAtPosition(position);
				
				// myitemarray: 0->title, 1->date, 2->starttime, 3->endtime, 4->description, 5->location, 6->rrule
				
				String eventtitle = myitemarray[0];
				String starttime = myitemarray[2];
				String endtime = myitemarray[3];
				String mydate = myitemarray[1];
				
				BT_debugger.showIt("this is the mydate string :" + mydate+":");
				
				mydate = mydate.trim();
				
				// Must match the pattern used to build the date lists; Joda throws
				// IllegalArgumentException for a string that does not fit it.
				DateTimeFormatter format = DateTimeFormat.forPattern("EEEE d MMM yyyy");
				
				BT_debugger.showIt("got format");
				
				DateTime instance = format.withLocale( Locale.ENGLISH ).parseDateTime(mydate );

				int month_number = instance.getMonthOfYear();
				String month_text = instance.monthOfYear().getAsText(Locale.ENGLISH);

				int day_number = instance.getDayOfMonth();
				int year_number = instance.getYear();

				 System.out.println("Month Number: " + month_number);
				  System.out.println("Month Text:   " + month_text);

				 System.out.println("day number: " + day_number);
				 System.out.println("year number:" + year_number);
				 
				 // Times are "HH:mm" strings, so "09:30" gives hour 9 and minute 30; the end time
				 // is split the same way.
				 String charhour = starttime.substring(0,2);
				 int hour = Integer.parseInt(charhour);
				 String charminute = starttime.substring(3,5);
				 int minute = Integer.parseInt(charminute);
				 String charendhour = endtime.substring(0,2);
				 int endhour = Integer.parseInt(charendhour);
				 String charendminute = endtime.substring(3,5);
				 int endminute = Integer.parseInt(charendminute);
				 
				String mylocation = myitemarray[5];
				
				String myrrule = myitemarray[6];
				
				String description = myitemarray[4];
				
				// The same "location - description" text is shown in the dialog and sent as the
				// calendar description.
				String mydesc = mylocation + " - " + description;
				
				
				// Anonymous classes can only capture final locals, so the parsed parts are copied
				// into final variables.
				final int theyear = year_number, themonth = month_number, theday = day_number, thehour = hour, theminute = minute, theendhour = endhour, theendminute = endminute;
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				            //Yes button clicked
				        	
				        	BT_debugger.showIt("positive button clicked, which is " + which);
				        	// Starts from the current time, and every field down to milliseconds
				        	// is then overwritten.
				        	GregorianCalendar calDate = new GregorianCalendar();
				         calDate.set(Calendar.YEAR, theyear);
				        
				         // Joda months start at 1, Calendar months at 0
				         calDate.set(Calendar.MONTH, themonth - 1);
				         calDate.set(Calendar.DAY_OF_MONTH, theday);
				         calDate.set(Calendar.HOUR_OF_DAY, thehour);
				         calDate.set(Calendar.MINUTE, theminute);
				         calDate.set(Calendar.SECOND, 0);
						 	calDate.set(Calendar.MILLISECOND, 0);
						 	BT_debugger.showIt("cal date is " + calDate);
		        
						 // An ACTION_EDIT intent with this event MIME type opens the calendar
						 // app's event editor prefilled from these extras, with times in
						 // milliseconds.
						 Intent intent = new Intent(Intent.ACTION_EDIT);
	                    intent.setType("vnd.android.cursor.item/event");
	                    intent.putExtra("beginTime", calDate.getTimeInMillis());
	                    
	                    // The end keeps the start's calendar day; only the hour and minute are
	                    // replaced.
	                    calDate.set(Calendar.HOUR_OF_DAY, theendhour);
		                    calDate.set(Calendar.MINUTE, theendminute);
		                    intent.putExtra("endTime", calDate.getTimeInMillis());
	                   
		                    intent.putExtra("allDay", false);
		                    intent.putExtra("title", eventtitle);
		                    intent.putExtra("description", mydesc);
		                    // Repeat rule and location are sent only when they are neither empty
		                    // nor a single space.
		                    if (!myrrule.equals(" ") && !myrrule.equals("")) {
		                    intent.putExtra("rrule", myrrule);
		                    }
		                    if (!mylocation.equals(" ") && !mylocation.equals("")) {
		                    intent.putExtra("eventLocation", mylocation);
		                    }
		                    startActivity(intent);
	                   
				            break;

				        default:
				        	break;
				        }
				    }
				};
				
				// Linkify marks web addresses, emails, phone numbers and map addresses, and
				// LinkMovementMethod is needed for taps on them to open.
				TextView message = new TextView(getActivity());
				message.setPadding(15,15, 15, 15);
    			SpannableString s1 = new SpannableString(mydesc);
    	        Linkify.addLinks(s1, Linkify.ALL);
    	        message.setText(s1);
    	        message.setMovementMethod(LinkMovementMethod.getInstance());
				
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle(eventtitle);
				adb.setView(message);
				// The dialog can only be closed with one of its two buttons.
				adb.setCancelable(false);
				adb.setPositiveButton("Add to calendar", dialogClickListener);  // here have one that adds it to the calendar
				adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				         dialog.cancel();
				    }
				});
				adb.create().show();
				
			} // end of onitem click fun
		});	// end of the listview onitem click listener 
	} // end of the create list of events function
	
	/**
	 * Refills childItems from JSON: the screen's embedded childItems when the argument is empty,
	 * otherwise the argument parsed as a JSON array. It then sorts the items by start_date and
	 * always ends by refreshing the grid.
	 */
	public void parseScreenData(String theJSONString) {

		try {
			// Cleared first so a repeated parse does not duplicate events.
			childItems.clear(); // making sure that the childItems are empty to start off with in the case of a refresh
			
			JSONArray items = null;

			// updateAgendaView passes JSONData, which stays "" until a download succeeds, so the
			// embedded items are used until then.
			if (theJSONString.length() < 1) {
				BT_debugger.showIt("jsonstring length empty so need to get child items");
				if (screenData.getJsonObject().has("childItems")) {
					items = screenData.getJsonObject().getJSONArray("childItems");
				}
			} else {
				// the downloaded data is a JSON array of events
				BT_debugger.showIt("thejson string length is greater than zero");
				
				items = new JSONArray(theJSONString);
				
			}
			
			
			if (items != null) {
				// We have items, loop through them, adding each to the
				// itemArray
				for (int i = 0; i < items.length(); i++) {
					JSONObject tmpJson = items.getJSONObject(i);

					BT_item tmpItem = new BT_item();
					if (tmpJson.has("itemId"))
						tmpItem.setItemId(tmpJson.getString("itemId"));
					if (tmpJson.has("itemType"))
						tmpItem.setItemType(tmpJson.getString("itemType"));

					// Store all of the JSON data for the item
					tmpItem.setJsonObject(tmpJson);

					// Add the item to our list
					childItems.add(tmpItem);
					
				} // End of FOR

		    // sort the entire list by start date
				BT_item sortedItems[] = childItems.toArray(new BT_item[childItems.size()]);
				

				// start_date values are compared as strings, which matches numeric order only when
				// all values have the same number of digits, such as ten-digit Unix seconds; "99"
				// sorts after "100".
				Arrays.sort(sortedItems,new Comparator<BT_item>() {

		            public int compare(BT_item entry1, BT_item entry2) {

		                String time1 = BT_strings.getJsonPropertyValue(entry1.getJsonObject(), "start_date", "0");
		                String time2 = BT_strings.getJsonPropertyValue(entry2.getJsonObject(), "start_date", "0");
		                return time1.compareTo(time2);
		            }
		        });
				
				childItems.clear();
				for(BT_item s : sortedItems){
			         System.out.println(BT_strings.getJsonPropertyValue(s.getJsonObject(), "start_date", "0"));
				   childItems.add(s); 
			    }
			    
				// Set only when an items array was found, even if it was empty.
				didLoadData = true;
				
			} else {
				BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
			}

		} catch (Exception e) {
			// On any failure, such as malformed JSON, items added before it stay in childItems
			// unsorted and the refresh below still runs.
			BT_debugger.showIt(fragmentName
				+ ":parseScreenData EXCEPTION " + e.toString());
		}
		BT_debugger.showIt("end parse screen data");
		
		 // Runs in every case so the grid markers always follow the current childItems.
		 refreshCalendar();
		
	}
	
	/**
	 * Starts a DownloadScreenDataWorker for eventPath; downloadScreenDataHandler hides the
	 * progress indicator and parses JSONData when the worker reports back.
	 */
	public void refreshScreenData() {
		// Run a background worker to get the screen data
		
		BT_debugger.showIt(fragmentName + ":refreshScreenData");

		// Tell the user what is happeneing
		showProgress(null, null);

		if (eventPath.length() > 1) {
			BT_debugger.showIt("in refresh screen data, saveasfilename is " + saveAsFileName);

			// start the thread running
		
			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(eventPath);
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			downloadScreenDataWorker.start();
		} else {
			BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
		}
	} // end of refreshScreenData()
	
	/**
	 * Copies the array's elements, in order, into a new ArrayList sized to the array.
	 */
	static <T> List<T> arrayToList(final T[] array) {
	    final List<T> l = new ArrayList<T>(array.length);

	    for (final T s : array) {
	        l.add(s);
	    }
	    return l;
	}
	
	/**
	 * Hours, minutes and seconds are zeroed in the default time zone; milliseconds are not, so the
	 * result keeps the input's millisecond value.
	 */
	public Date dateAtBeginningOfDayForDate(Date inputDate) {

	    Calendar calendar = Calendar.getInstance();

	    calendar.setTime(inputDate);

	    // Set the time to the start of the day
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);

	    return calendar.getTime();
	}
	
	// the argument is in seconds
	public static String getDate(long seconds){
	    // Create a DateFormatter object for displaying date in specified format.
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	 
	     // Seconds become milliseconds, so 90 gives 90000, and the result is formatted as
	     // "yyyy-MM-dd" in the default time zone.
	     Calendar calendar = Calendar.getInstance();
	     
	     calendar.setTimeInMillis(seconds * 1000);
	     return formatter.format(calendar.getTime());
	}
	
	
	// the argument is in seconds
	public static String getmyTime(long seconds){
	    // Create a DateFormatter object for displaying date in specified format.
	    SimpleDateFormat myformatter = new SimpleDateFormat("HH:mm");
	 
	     // Formats the same seconds-to-milliseconds value as a 24-hour "HH:mm" time, for example
	     // "14:05".
	     Calendar calendar = Calendar.getInstance();
	     calendar.setTimeInMillis(seconds * 1000);
	     
	     return myformatter.format(calendar.getTime());
	}
	
	/**
	 * Converts whole Unix seconds to a Date by multiplying by 1000.
	 */
	public static Date getDateDate(long seconds){
		
		return new Date(seconds * 1000);
	}
	
	/**
	 * Runs on resume and after download_file finishes. It re-parses JSONData and rebuilds the
	 * parallel lists with the same filters as onCreateView, then shows them only in agenda mode;
	 * in grid mode a day tap rebuilds the lists.
	 */
	void updateAgendaView() {
		parseScreenData(JSONData);
		
		title= new ArrayList<String>();
	       desc= new ArrayList<String>();
	       date= new ArrayList<String>();
	       timedesc = new ArrayList<String>();
	       alldesc = new ArrayList<String>();
			starttimes = new ArrayList<String>();
			endtimes = new ArrayList<String>();
			location = new ArrayList<String>();
			repeats = new ArrayList<String>();
									
	       ArrayList<String> chtitle= new ArrayList<String>();
	       ArrayList<String> chdesc= new ArrayList<String>();
	       ArrayList<String> chdate= new ArrayList<String>();
	       ArrayList<String> chstarttimes = new ArrayList<String>();
			ArrayList<String> chendtimes = new ArrayList<String>();
			ArrayList<String> chlocation = new ArrayList<String>();
			ArrayList<String> chrepeats = new ArrayList<String>();
			
			String[] CNames = new String[childItems.size()];  // one entry per event
			for (int i=0; i<CNames.length; i++) {
				BT_item tmpItem = childItems.get(i);
				
				chtitle.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", ""));
				// Get Date
				   chdate.add(getDate(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0") ) ));
				   
				   chdesc.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "description", ""));
				   
					chstarttimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
					
					 if (!BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0").equals("0")) {
					
							   chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "end_date", "0") ) ));
						
					 } else {
						 
						 chendtimes.add(getmyTime(Long.parseLong(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "start_date", "0"))));
						
					 }
				
				   chlocation.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "location", ""));
				   
					chrepeats.add(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "rrule", ""));
				
				CNames[i] = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "event_title", "");
		        
			} // end of for loop
			
			// keep today's events in the month view, or the upcoming events in the agenda view
			for (int i=0; i<chdate.size(); i++) {
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				SimpleDateFormat altformatter = new SimpleDateFormat("EEEE d MMM yyyy", Locale.ENGLISH);
				
				// getDate returns just the date part; need to get the hour and mins to concatonate
				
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
				
				// need to get the date at MIDNIGHT
				
				Date myDateAtMidnight = dateAtBeginningOfDayForDate(mydate);
				
				todayAtMidnightDate = dateAtBeginningOfDayForDate(todayDate);
				
				String myDateAtMidnightString = myDateAtMidnight.toString();
				
				String mytodayAtMidnightDateString = todayAtMidnightDate.toString();
				
				if ((myDateAtMidnightString.equals(mytodayAtMidnightDateString) && showGrid) 
					|| (mydate.after(todayAtMidnightDate) && !showGrid)) {
					BT_debugger.showIt("the date falls in the right range");
					desc.add(chdesc.get(i));
					title.add(chtitle.get(i));
					timedesc.add(chstarttimes.get(i) + " - " + chendtimes.get(i));
					starttimes.add(chstarttimes.get(i));
					endtimes.add(chendtimes.get(i));
					location.add(chlocation.get(i));
					repeats.add(chrepeats.get(i));
					date.add(formatted);
					
					alldesc.add(chtitle.get(i) + " Date: " + chdate.get(i)
							+ "  Time: " + chstarttimes.get(i) + " - " + chendtimes.get(i) + " Desc: "
							+ chdesc.get(i));
				
				}
			}
			
			// making sure that agenda view for upcoming events has something in it
			if (!showGrid) {
				// Resets the agenda header in case the view was rebuilt since onCreateView.
				thetitle.setText("Upcoming Events");
				 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			                ViewGroup.LayoutParams.WRAP_CONTENT,
			                ViewGroup.LayoutParams.WRAP_CONTENT
			                );
			        params.setMargins(10, 10, 10, 10);
		            thetitle.setLayoutParams(params);	
		            
		            createListOfEvents(listview);
				
			}
	       
	}
	

	/////////////////////////////////////
	// Download the screen data worker //
	/////////////////////////////////////
	Handler downloadScreenDataHandler = new Handler() {
		// The message itself carries nothing; the result is read from the JSONData field that the
		// worker set before sending it.
		@Override
		public void handleMessage(Message msg) {
				
				if (JSONData.length() < 1) {
					// no data downloaded, display the err msg
					hideProgress();
					
					showAlert(getString(R.string.errorTitle),
							getString(R.string.errorDownloadingData));
				} else {
					// got screen data
					
					hideProgress();
					
					BT_debugger.showIt("in download screen data handler, about to parse screen data");
					parseScreenData(JSONData);
					
				} // end of check if length exists
			
		}
	};

	/**
	 * Background thread that downloads eventPath's text through BT_downloader into JSONData and
	 * then signals downloadScreenDataHandler.
	 */
	public class DownloadScreenDataWorker extends Thread {

		boolean threadRunning = false; // run the thread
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
		 * Variables are merged into eventPath before download, and the downloader also gets
		 * saveAsFileName.
		 */
		public void run() {
			
			// let the app delegate know the current screen
			community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

			// merge the variables into the URL before downloading
			   String useURL = BT_strings.mergeBTVariablesInString(eventPath);
			   
			   BT_downloader objDownloader = new BT_downloader(useURL);
			   objDownloader.setSaveAsFileName(saveAsFileName);
			
			// Written on this worker thread; the message sent afterwards makes the handler read
			// it.
			JSONData = objDownloader.downloadTextData();
			 
			   // set fragment as ready
			   setThreadRunning(false);
		    	
			   // tell android to run the handler and send the data in
			   downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
			   
		} // End of worker's run method
	} // End of downloadScreenData worker

	/**
	 * AsyncTask that reads eventPath directly into JSONData on a background thread, then refreshes
	 * the agenda on the UI thread.
	 */
	public class download_file extends AsyncTask<String, Void, String>
	{
	
	   ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A progress dialog that cannot be cancelled stays up until onPostExecute dismisses
			// it.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage("Getting Events..");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			
		}

		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", "progress update");
			// setting progress percentage
			mProgressDialog.setMessage("Extracting " + progress[1] + "...");
			mProgressDialog.setProgress(100 * Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// updateAgendaView runs only while the dialog is still showing.
			if(mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
				updateAgendaView();
			}
		}

	@Override
	protected String doInBackground(String... params) {
		
		try {
			BT_debugger.showIt("doing in background");
			
			// readLine drops line endings, so the joined text has no newlines, which does not
			// affect JSON parsing.
			URL url = new URL(eventPath);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(url.openStream()),
					8192);
			String str;
			StringBuilder total = new StringBuilder(); 
			try {
				while ((str = in.readLine()) != null) {
					total.append(str);
				}
			} finally {
				// Closes the reader even when reading fails partway.
				in.close();
			}
			JSONData = total.toString();

			}
		 catch (Exception e) {
			// Any failure leaves JSONData empty, so updateAgendaView falls back to the embedded
			// childItems.
			JSONData = "";
			BT_debugger.showIt(":downloadTextData from URL EXCEPTION: " + e.toString() + " URL: " + eventPath);
		}
		
		// onPostExecute ignores the result; the data is passed through the JSONData field.
		return null;
	}
	
	}

}
