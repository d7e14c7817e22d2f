/*
 * Supplies the GridView cells for one month. refreshDays fills the static dayString list with the
 * "yyyy-MM-dd" dates of whole weeks. getView draws each date as a day number, greyed outside the
 * month, with a background for today or the selected cell and an icon for dates in items. The
 * month calendar is shared with the caller, so after moving it the caller must call refreshDays
 * and notify the grid. Because dayString is static, only the most recently refreshed grid's dates
 * are held, and other code finds cells by indexOf on it.
 */
package com.elvotra;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvotra.ProGolfer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The cells of the month grid: whole weeks from the one holding the 1st of the month to the one
 * holding its last day. Days with events are marked, today and the tapped day are highlighted,
 * other months' days are greyed.
 */
public class CR_calendar_CalendarAdapter extends BaseAdapter {

    private static final int COLOR_TODAY = 0xFFFFE082;
    private static final int COLOR_SELECTED = 0xFF90CAF9;
    private static final int COLOR_OTHER_MONTH = 0xFF9E9E9E;
    private static final int COLOR_DAY = 0xFF212121;

    // the "yyyy-MM-dd" text of each cell
    public static List<String> dayString = new ArrayList<String>();

    private final Context context;
    /**
     * Held by reference, not copied; its day of month is ignored, because refreshDays always
     * starts from the 1st.
     */
    private final GregorianCalendar month;
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * The dates that have events; setItems copies them, so later changes to the caller's list are
     * not seen.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private View selectedView = null;
    /**
     * The shown month's "yyyy-MM-" part, used to tell its days from the neighbouring months' days.
     */
    private String monthPrefix = "";
    /**
     * Fixed at each refresh, so the highlight stays on the old day after midnight until the next
     * refresh.
     */
    private String today = "";

    public CR_calendar_CalendarAdapter(Context context, GregorianCalendar month) {
        this.context = context;
        this.month = month;
        refreshDays();
    }

    public void setItems(ArrayList<String> items) {
        this.items = new ArrayList<String>(items);
    }

    public void refreshDays() {
        dayString.clear();
        monthPrefix = df.format(month.getTime()).substring(0, 8);
        today = df.format(new Date());
        // The clone lets the loop step day by day without moving the shared month.
        GregorianCalendar day = (GregorianCalendar) month.clone();
        day.set(GregorianCalendar.DAY_OF_MONTH, 1);
        // Counts the days from the week's first day up to the 1st, and the +7 keeps the modulo
        // non-negative. With Sunday first and the 1st on a Wednesday, (4 - 1 + 7) % 7 = 3.
        int leadingDays = (day.get(GregorianCalendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int cells = leadingDays + day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        // Rounds up to whole weeks: 3 + 31 = 34 becomes 34 + (7 - 6) % 7 = 35, while 35 stays 35.
        cells += (7 - cells % 7) % 7;
        // Steps back to the grid's first cell, which can fall in the previous month.
        day.add(GregorianCalendar.DATE, -leadingDays);
        for (int i = 0; i < cells; i++) {
            dayString.add(df.format(day.getTime()));
            day.add(GregorianCalendar.DATE, 1);
        }
    }

    public void setSelected(View view) {
        // Only the last view passed keeps the selection colour; the previous one is set to
        // transparent.
        if (selectedView != null) {
            selectedView.setBackgroundColor(Color.TRANSPARENT);
        }
        selectedView = view;
        if (view != null) {
            view.setBackgroundColor(COLOR_SELECTED);
        }
    }

    public int getCount() {
        return dayString.size();
    }

    public Object getItem(int position) {
        return dayString.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
        }
        String date = dayString.get(position);
        TextView dayView = (TextView) cell.findViewById(R.id.date);
        // A date ending "-05" shows as "5".
        dayView.setText(date.substring(8).replaceFirst("^0", ""));
        dayView.setTextColor(date.startsWith(monthPrefix) ? COLOR_DAY : COLOR_OTHER_MONTH);
        // Checked before today, so a selected today shows the selection colour.
        if (cell == selectedView) {
            cell.setBackgroundColor(COLOR_SELECTED);
        } else {
            cell.setBackgroundColor(date.equals(today) ? COLOR_TODAY : Color.TRANSPARENT);
        }
        // INVISIBLE rather than GONE keeps the icon's layout space, so the day numbers stay
        // aligned.
        cell.findViewById(R.id.date_icon).setVisibility(items.contains(date) ? View.VISIBLE : View.INVISIBLE);
        return cell;
    }
}
