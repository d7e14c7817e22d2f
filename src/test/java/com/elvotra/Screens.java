/*
 * Opens screens the way the app does. create() starts FlickrStub, stores the screen JSON as the
 * app's current screen data and builds BT_activity_host; open() also drives that host to visible.
 * waitFor and waitForErrorAlert poll by running queued main-looper work every 20 ms, so results
 * from background threads can arrive.
 */
package com.elvotra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;

import com.elvotra.stubs.FlickrStub;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opens a screen as the app does, through BT_activity_host, with the stand-ins running.
 */
class Screens {

    /**
     * Base URL from the last create(); FlickrStub.start returns the same value once the server is
     * running.
     */
    static String stubUrl;

    static ActivityController<BT_activity_host> open(JSONObject json) throws Exception {
        ActivityController<BT_activity_host> controller = create(json).start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    // the host activity with the screen's view made, not yet started
    static ActivityController<BT_activity_host> create(JSONObject json) throws Exception {
        stubUrl = FlickrStub.start();
        BT_item screen = new BT_item();
        screen.setItemId(json.getString("itemId"));
        screen.setItemType(json.getString("itemType"));
        screen.setJsonObject(json);
        // Set before buildActivity, so the host is created with this screen's data.
        community2go_appDelegate.rootApp.setCurrentScreenData(screen);
        return Robolectric.buildActivity(BT_activity_host.class).create();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(Activity activity) {
        // Finds the screen fragment placed in the content view. The cast is unchecked, so asking
        // for the wrong type fails at the caller's assignment.
        return (T) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForErrorAlert(Activity activity) throws Exception {
        String error = activity.getString(com.elvotra.ProGolfer.R.string.errorDownloadingData);
        waitFor("the error alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    // runs the main looper until the condition holds, while background work goes on
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 500 rounds with 20 ms sleeps, about ten seconds plus looper time, before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
