/*
 * Adapter for the event ListView. It holds references to seven index-aligned lists and draws each
 * row from three of them. The lists are not copied, so changes made to them appear once the list
 * view is notified.
 */
package com.elvotra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvotra.ProGolfer.R;

import java.util.ArrayList;

/**
 * One row per event: its title, date and start - end time. The lists are index-aligned.
 */
public class cr_Calendar_listAdapter extends BaseAdapter {

    private final Context context;
    /**
     * desc, location and repeats are never drawn and reach callers only through getItem.
     */
    private final ArrayList<String> title, desc, date, starttimes, endtimes, location, repeats;

    public cr_Calendar_listAdapter(Context context, ArrayList<String> title, ArrayList<String> desc,
                                   ArrayList<String> date, ArrayList<String> starttimes, ArrayList<String> endtimes,
                                   ArrayList<String> location, ArrayList<String> repeats) {
        this.context = context;
        this.title = title;
        this.desc = desc;
        this.date = date;
        this.starttimes = starttimes;
        this.endtimes = endtimes;
        this.location = location;
        this.repeats = repeats;
    }

    public int getCount() {
        // Only title's size counts, so any shorter list makes getView or getItem throw
        // IndexOutOfBoundsException.
        return title.size();
    }

    // title, date, start, end, description, location, rrule
    public Object getItem(int position) {
        // Builds a new array on every call, so changing the array never touches the lists.
        return new String[]{title.get(position), date.get(position), starttimes.get(position), endtimes.get(position),
                desc.get(position), location.get(position), repeats.get(position)};
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when no recycled row is offered; all three texts are rewritten either way,
        // so no stale text remains.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.calendar_list_item, parent, false);
        }
        ((TextView) row.findViewById(R.id.title)).setText(title.get(position));
        ((TextView) row.findViewById(R.id.date)).setText(date.get(position));
        ((TextView) row.findViewById(R.id.time)).setText(starttimes.get(position) + " - " + endtimes.get(position));
        return row;
    }
}
