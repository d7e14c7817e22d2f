/*
 * The app's start here, where Robolectric stands in for an Android device: runs the Flickr
 * stand-in, launches BT_activity_host on the configured home screen (or on the screen JSON file
 * given as -Dscreen=PATH), lets its downloads finish and prints what the screen shows. Run it
 * as the README says; it is not part of the test run.
 */
package com.elvotra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotra.BT_activity_host;
import com.elvotra.BT_item;
import com.elvotra.community2go_appDelegate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        FlickrStub.start();
        String screenFile = System.getProperty("screen");
        if (screenFile != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(screenFile)), StandardCharsets.UTF_8));
            BT_item screen = new BT_item();
            screen.setItemId(json.optString("itemId"));
            screen.setItemType(json.optString("itemType"));
            screen.setItemNickname(json.optString("itemNickname"));
            screen.setJsonObject(json);
            community2go_appDelegate.rootApp.setCurrentScreenData(screen);
        }
        Activity activity = Robolectric.buildActivity(BT_activity_host.class).setup().get();
        // The main looper runs only 30 times, 100 ms apart, so downloads that finish after about
        // three seconds are not printed, unlike on a device, whose looper keeps running while the
        // app is open.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            int columns = (view instanceof GridView) ? ((GridView) view).getNumColumns() : 1;
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) {
                line.append(String.format(columns > 1 ? "%-5s" : "  - %s", texts(list.getAdapter().getView(i, null, list))));
                if ((i + 1) % columns == 0) {
                    System.out.println(line);
                    line.setLength(0);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (texts(view).length() > 0) {
            System.out.println(texts(view));
        }
    }

    // the visible texts of a view, and the size of each image it shows
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return "[" + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight() + "]";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String childText = texts(((ViewGroup) view).getChildAt(i));
            text.append(text.length() > 0 && childText.length() > 0 ? " " : "").append(childText);
        }
        return text.toString();
    }
}
