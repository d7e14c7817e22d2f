/*
 * Parameterized Robolectric tests that run once per calendar screen type, CR_calendar and
 * EW_calendar, against the same expectations. Each test opens a screen whose JSON carries
 * generated events, with times built relative to now. It then inspects the month grid, the day
 * list, the agenda, dialogs, started intents, downloads and Refresh. Grid cells are found through
 * CR_calendar_CalendarAdapter's static dayString, so a date lookup always refers to the most
 * recently refreshed month. Event files for downloads are written under target and reached through
 * the stub server's base URL in Screens.stubUrl.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotra.ProGolfer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Month grid, day list, agenda, event dialog, eventPath download and Refresh, on each of the two
 * calendar screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CalendarTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The name pattern {0} labels each run with its screen type.
        return Arrays.asList(new Object[][]{{"CR_calendar"}, {"EW_calendar"}});
    }

    private final String itemType;
    /**
     * Same pattern as the adapter's dayString entries, so the formatted dates can be looked up in
     * that list.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Activity activity;

    public CalendarTest(String itemType) {
        this.itemType = itemType;
    }

    @Before
    public void fixTimeZone() {
        // Run before every test; UTC makes seconds, formatted dates and day boundaries agree
        // between the test and the screen code, with no daylight-saving shifts.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    // seconds of today + days at hour:minute
    private static long at(int days, int hour, int minute) {
        // Milliseconds are left unset and then lost in the division, so at(0, 10, 0) is exactly
        // today 10:00:00 in whole seconds.
        GregorianCalendar time = new GregorianCalendar();
        time.add(Calendar.DATE, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        return time.getTimeInMillis() / 1000;
    }

    private static JSONObject event(String title, long start, long end) throws Exception {
        // start and end go in as JSON numbers; an end of 0 reads back as the non-empty "0", so it
        // stays 0 instead of falling back to start.
        return new JSONObject().put("event_title", title).put("start_date", start).put("end_date", end)
                .put("description", "Bring your clubs, info@progolfer.example").put("location", "Clubhouse")
                .put("rrule", "FREQ=WEEKLY");
    }

    private void open(JSONObject json, JSONObject... events) throws Exception {
        // The id "cal" is what [itemId] merges into and what the screen's cache file name is built
        // from, and the type picks the fragment class under test.
        activity = Screens.open(json.put("itemId", "cal").put("itemType", itemType)
                .put("childItems", new JSONArray(Arrays.asList(events)))).get();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listview);
    }

    private View cell(String date) {
        // indexOf gives -1 for a date outside the shown grid, so callers pass only dates of the
        // current grid.
        int position = CR_calendar_CalendarAdapter.dayString.indexOf(date);
        // Asks for a fresh view with no recycled one, so its colours and icon show the adapter's
        // current state.
        return grid().getAdapter().getView(position, null, grid());
    }

    private void tapDay(String date) {
        int position = CR_calendar_CalendarAdapter.dayString.indexOf(date);
        // Passes the index as both position and id, matching the adapter's getItemId.
        grid().performItemClick(cell(date), position, position);
        Screens.idle();
    }

    private String[] row(int position) {
        return (String[]) list().getAdapter().getItem(position);
    }

    private String today() {
        return day.format(new GregorianCalendar().getTime());
    }

    private String eventsFile(String name, JSONObject... events) throws Exception {
        // The name includes the test and the screen type, so the two parameterized runs never
        // share a file.
        File file = new File("target/cal-" + name + "-" + itemType + ".json");
        // With no events the file is left empty, not "[]".
        Files.write(file.toPath(), (events.length == 0 ? "" : new JSONArray(Arrays.asList(events)).toString())
                .getBytes(StandardCharsets.UTF_8));
        // The URL mirrors the file's path below the working directory under the stub's /files/
        // prefix.
        return Screens.stubUrl + "/files/target/" + file.getName();
    }

    @Test
    public void monthGridMarksEventDaysAndTellsTodayApart() throws Exception {
        GregorianCalendar first = new GregorianCalendar();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Whole days from now back to the 1st, zero or negative, so at(toFirst, 9, 0) lands on the
        // 1st at 09:00; UTC days are exactly 86400000 ms long.
        int toFirst = (int) ((first.getTimeInMillis() - System.currentTimeMillis()) / 86400000L);
        // Two marked days: today, and the 1st with end 0.
        open(new JSONObject(), event("Medal", at(0, 10, 0), at(0, 12, 0)), event("Monthly cup", at(toFirst, 9, 0), 0));

        assertEquals(android.text.format.DateFormat.format("MMMM yyyy", new GregorianCalendar()).toString(), title());
        String firstDay = day.format(first.getTime());
        // A day of this month that has no event and is not today: the 2nd, or the 3rd when today
        // is the 1st or the 2nd.
        String unmarked = firstDay.substring(0, 8) + (today().endsWith("-02") || firstDay.equals(today()) ? "03" : "02");
        assertEquals(View.VISIBLE, cell(today()).findViewById(R.id.date_icon).getVisibility());
        assertEquals(View.VISIBLE, cell(firstDay).findViewById(R.id.date_icon).getVisibility());
        assertNotEquals(View.VISIBLE, cell(unmarked).findViewById(R.id.date_icon).getVisibility());
        // The unmarked day keeps a plain background, unlike today's highlight.
        assertNotEquals(((ColorDrawable) cell(unmarked).getBackground()).getColor(),
                ((ColorDrawable) cell(today()).getBackground()).getColor());
    }

    @Test
    public void nextAndPreviousMonthCrossTheYearEndAndGreyedDaysMoveThere() throws Exception {
        open(new JSONObject());
        int year = new GregorianCalendar().get(Calendar.YEAR);
        // do-while clicks at least once, so a start in January still moves on to the next year's
        // January.
        do {
            activity.findViewById(R.id.next).performClick();
        } while (!title().startsWith("January"));
        assertEquals("January " + (year + 1), title());
        activity.findViewById(R.id.previous).performClick();
        assertEquals("December " + year, title());

        // December has days of November or of January in its grid
        String firstCell = CR_calendar_CalendarAdapter.dayString.get(0);
        String greyed = firstCell.startsWith(year + "-11") ? firstCell
                : CR_calendar_CalendarAdapter.dayString.get(CR_calendar_CalendarAdapter.dayString.size() - 1);
        tapDay(greyed);
        // Tapping a greyed day is expected to switch the title to that day's month.
        assertEquals(android.text.format.DateFormat.format("MMMM yyyy", day.parse(greyed)).toString(), title());

        // from the 31st no month is skipped
        GregorianCalendar month = (GregorianCalendar) Screens.fragment(activity).getClass().getField("month").get(Screens.fragment(activity));
        // From the 31st, a step that overflowed would reach March or January; February is expected
        // both ways.
        month.set(2027, Calendar.JANUARY, 31);
        activity.findViewById(R.id.next).performClick();
        assertEquals("February 2027", title());
        month.set(2027, Calendar.MARCH, 31);
        activity.findViewById(R.id.previous).performClick();
        assertEquals("February 2027", title());
    }

    @Test
    public void tappingADayListsItsEventsAndADayWithoutNone() throws Exception {
        // Two events today and one 40 days ahead, which never lies in the tapped day.
        open(new JSONObject(), event("Medal", at(0, 10, 0), at(0, 11, 30)), event("Pairs", at(0, 15, 0), at(0, 17, 0)),
                event("Elsewhere", at(40, 9, 0), at(40, 10, 0)));

        tapDay(today());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Medal", row(0)[0]);
        // The list shows dates in the long English "EEEE d MMM yyyy" form, unlike the grid's keys.
        assertEquals(new SimpleDateFormat("EEEE d MMM yyyy", Locale.ENGLISH).format(new GregorianCalendar().getTime()), row(0)[1]);
        assertEquals("10:00", row(0)[2]);
        assertEquals("11:30", row(0)[3]);
        // getView is checked separately because getItem gives the raw fields, not the drawn text.
        View shown = list().getAdapter().getView(1, null, list());
        assertEquals("Pairs", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("15:00 - 17:00", ((TextView) shown.findViewById(R.id.time)).getText().toString());

        // Another day of this month with no events: the 15th, or the 16th when today is the 15th.
        String otherDay = today().endsWith("-15") ? today().substring(0, 8) + "16" : today().substring(0, 8) + "15";
        tapDay(otherDay);
        // A day without events hides the list with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list().getVisibility());
    }

    @Test
    public void agendaFromTheFlagOrThePreferenceListsUpcomingEvents() throws Exception {
        // One past and two upcoming events; the agenda is expected to drop "Past" and keep the
        // rest in start order.
        JSONObject[] events = {event("Past", at(-1, 9, 0), at(-1, 10, 0)), event("Soon", at(1, 9, 0), at(1, 10, 0)),
                event("Later", at(40, 9, 0), at(40, 10, 0))};
        open(new JSONObject().put("agendaFlag", "1"), events);
        assertEquals("Upcoming Events", title());
        assertEquals(View.GONE, grid().getVisibility());
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Soon", row(0)[0]);
        assertEquals("Later", row(1)[0]);

        // commit is synchronous; the calendarView value "month" is expected to force the grid even
        // with agendaFlag set.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("calendarView", "month").commit();
        open(new JSONObject().put("agendaFlag", "1"), events);
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertNotEquals("Upcoming Events", title());

        // "agenda" is expected to force the agenda even without agendaFlag.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("calendarView", "agenda").commit();
        open(new JSONObject(), events);
        assertEquals("Upcoming Events", title());
    }

    @Test
    @Config(qualifiers = "de")
    public void tappingAnEventOffersToAddItToTheDeviceCalendar() throws Exception {
        open(new JSONObject(), event("Medal", at(0, 14, 30), at(0, 16, 0)));
        tapDay(today());

        // A click at position 0, with no view, opens the event dialog.
        list().performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) shadowOf(dialog).getView();
        // The message is the location, " - ", then the description.
        assertEquals("Clubhouse - Bring your clubs, info@progolfer.example", message.getText().toString());
        // Exactly one link span: the address in the description.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        // The negative button only closes the dialog, so no activity is started.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        list().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The positive button starts an ACTION_EDIT intent for a calendar event, with times in
        // milliseconds, hence the * 1000.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals(at(0, 14, 30) * 1000, intent.getLongExtra("beginTime", 0));
        assertEquals(at(0, 16, 0) * 1000, intent.getLongExtra("endTime", 0));
        assertEquals("Medal", intent.getStringExtra("title"));
        assertEquals("Clubhouse - Bring your clubs, info@progolfer.example", intent.getStringExtra("description"));
        assertEquals("Clubhouse", intent.getStringExtra("eventLocation"));
        assertEquals("FREQ=WEEKLY", intent.getStringExtra("rrule"));
    }

    @Test
    public void eventsFromEventPathAreListedOrTheScreensOwnOnFailure() throws Exception {
        // Starts the local stub server and keeps its base URL for eventsFile.
        Screens.stubUrl = com.elvotra.stubs.FlickrStub.start();
        JSONObject own = event("Own event", at(1, 9, 0), at(1, 10, 0));
        // The downloaded file holds one event, which should replace the screen's own event rather
        // than join it.
        open(new JSONObject().put("agendaFlag", "1").put("eventPath", eventsFile("c6", event("Downloaded", at(2, 9, 0), 0))), own);
        // Checked straight after opening, while the download is still pending.
        assertEquals("Getting Events..", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Screens.waitFor("downloaded events", () -> list().getAdapter().getCount() == 1 && row(0)[0].equals("Downloaded"));
        // The downloaded start, two days ahead, shows up in the shared static lists.
        assertTrue(CR_calendar_Utility1.startDates.contains(day.format(at(2, 9, 0) * 1000)));

        // none.json is never written, so the download fails and the screen falls back to its own
        // child events.
        open(new JSONObject().put("agendaFlag", "1").put("eventPath", Screens.stubUrl + "/files/target/none.json"), own);
        // Waits until the progress dialog has closed before checking the rows.
        Screens.waitFor("the screen's own events", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Own event", row(0)[0]);
    }

    @Test
    public void refreshDownloadsTheEventsAgainOrShowsTheErrorAlert() throws Exception {
        Screens.stubUrl = com.elvotra.stubs.FlickrStub.start();
        // the refresh merges [itemId] into the path; the first download takes it as it is and fails
        String eventPath = eventsFile("c7").replace("/cal-c7", "/[itemId]-c7");
        open(new JSONObject().put("eventPath", eventPath), event("Own event", at(0, 9, 0), 0));
        assertTrue(CR_calendar_Utility1.nameOfEvent.contains("Own event"));
        // Rewrites the same file with one event at 18:00 today, which the refresh should fetch.
        eventsFile("c7", event("Refreshed", at(0, 18, 0), 0));

        RoboMenu menu = new RoboMenu(activity);
        // Builds the options menu as the framework would, so BT_fragment adds its Refresh item.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Refresh", menu.findItem(BT_fragment.MENU_REFRESH).getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(BT_fragment.MENU_REFRESH));
        Screens.waitFor("refreshed events", () -> CR_calendar_Utility1.nameOfEvent.contains("Refreshed"));
        // The refreshed text is expected in the cache under a name built from the screen id.
        assertTrue(BT_fileManager.readTextFileFromCache("cal_screenData.txt").contains("Refreshed"));
        assertEquals(View.VISIBLE, cell(today()).findViewById(R.id.date_icon).getVisibility());

        // Empties the file again, so the next refresh receives no events.
        eventsFile("c7");
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(BT_fragment.MENU_REFRESH));
        Screens.waitForErrorAlert(activity);
        assertEquals(activity.getString(R.string.errorTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
