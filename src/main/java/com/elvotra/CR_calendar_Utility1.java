/*
 * Turns a calendar screen's child items into seven static lists, one entry per event in item
 * order, so index i of every list describes the same event. readCalendarEvent clears all seven
 * first, so each call replaces the previous screen's events. Callers then read the lists directly.
 */
package com.elvotra;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The events of a calendar screen as index-aligned lists, one entry per event.
 */
public class CR_calendar_Utility1 {

    public static ArrayList<String> nameOfEvent = new ArrayList<String>();
    public static ArrayList<String> startDates = new ArrayList<String>();
    public static ArrayList<String> startTimes = new ArrayList<String>();
    public static ArrayList<String> endTimes = new ArrayList<String>();
    public static ArrayList<String> descriptions = new ArrayList<String>();
    public static ArrayList<String> locations = new ArrayList<String>();
    public static ArrayList<String> repeats = new ArrayList<String>();

    // start_date and end_date are in seconds; an event without end_date ends at its start
    public static ArrayList<String> readCalendarEvent(Context context, ArrayList<BT_item> items) {
        nameOfEvent.clear();
        startDates.clear();
        startTimes.clear();
        endTimes.clear();
        descriptions.clear();
        locations.clear();
        repeats.clear();
        for (BT_item item : items) {
            JSONObject json = item.getJsonObject();
            // A missing or empty start_date counts as 0; text that is not a whole number throws
            // NumberFormatException, which is not caught here.
            long start = Long.parseLong(BT_strings.getJsonPropertyValue(json, "start_date", "0"));
            // Only a missing or empty end_date falls back to start; an explicit 0 is kept as 0.
            long end = Long.parseLong(BT_strings.getJsonPropertyValue(json, "end_date", String.valueOf(start)));
            nameOfEvent.add(BT_strings.getJsonPropertyValue(json, "event_title", ""));
            // The seconds values are handed to CR_calendar's helpers for the date and time texts.
            startDates.add(CR_calendar.getDate(start));
            startTimes.add(CR_calendar.getmyTime(start));
            endTimes.add(CR_calendar.getmyTime(end));
            descriptions.add(BT_strings.getJsonPropertyValue(json, "description", ""));
            locations.add(BT_strings.getJsonPropertyValue(json, "location", ""));
            repeats.add(BT_strings.getJsonPropertyValue(json, "rrule", ""));
        }
        // Returns the nameOfEvent list object itself, not a copy.
        return nameOfEvent;
    }
}
