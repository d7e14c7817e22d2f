/*
 * Robolectric test that launching the host activity shows the home screen from the bundled
 * configuration. That screen must be a CR_calendar with id "home", the activity must carry its
 * nickname as the title, and the month header must name the current month.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.elvotra.ProGolfer.R;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchShowsTheHomeScreenFromTheConfiguration() {
        // setup drives the activity through create, start and resume, so onCreate has already
        // added the fragment.
        Activity activity = Robolectric.buildActivity(BT_activity_host.class).setup().get();
        Screens.idle();

        BT_fragment screen = Screens.fragment(activity);
        assertTrue(screen instanceof CR_calendar);
        assertEquals("home", screen.screenData.getItemId());
        assertEquals("Events", activity.getTitle().toString());
        // Uses the same "MMMM yyyy" form as the header, so the check holds in any month.
        assertEquals(android.text.format.DateFormat.format("MMMM yyyy", new GregorianCalendar()).toString(),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }
}
