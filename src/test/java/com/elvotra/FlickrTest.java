/*
 * Checks the Flickr list screen Cr_flickr end to end. Each test builds screen JSON with screen(),
 * opens it in BT_activity_host through Screens, and runs the main looper until background
 * downloads from the local FlickrStub server have landed. The assertions then read the adapter's
 * rows, the cached thumbnails, the styling taken from the JSON, the photo screen that a row tap
 * starts, and the alert shown for a failed dataURL. Images are checked by pixel colour, because
 * FlickrStub draws each photo in one solid colour that FlickrStub.colorOf derives from the photo's
 * id.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotra.ProGolfer.R;
import com.elvotra.stubs.FlickrStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Listing, search bar, photo screen, dataURL download and a wrong key, against the Flickr stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FlickrTest {

    /**
     * Must be one of the apiKeys in stubs/flickr/photos.json, because FlickrStub answers any other
     * key with stat "fail", code 100.
     */
    private static final String KEY = "stub-flickr-key-0001";
    /**
     * Ids of the four photos in set 72157600001; the thumbnails are looked up in the cache as
     * "cr_flickr_<id>.jpg".
     */
    private static final List<String> PHOTOSET = Arrays.asList("5001", "5002", "5003", "5004");

    private ActivityController<BT_activity_host> controller;

    private static JSONObject screen(String flickrType, String searchString) throws Exception {
        // Holds only the keys the screen needs, and tests add colour, size and dataURL keys with
        // put. The itemId "photos" is also the name the dataURL test reads back as
        // photos_screenData.txt.
        return new JSONObject().put("itemId", "photos").put("itemType", "Cr_flickr").put("flickrApiKey", KEY)
                .put("flickrType", flickrType).put("searchString", searchString);
    }

    // the list, once the Flickr answer has been shown
    private ListView open(JSONObject json) throws Exception {
        controller = Screens.open(json);
        ListView list = (ListView) controller.get().findViewById(R.id.flickrView);
        // A set click listener is taken as the sign that the answer has been shown. It must get
        // set even for a stat "fail" answer, or the wrong-key test would time out here.
        Screens.waitFor("the Flickr answer", () -> list.getOnItemClickListener() != null);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so the texts come from the
            // adapter's current, possibly filtered, data rather than from laid-out child views.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.titleView)).getText().toString());
        }
        return titles;
    }

    private static void waitForThumbnails(List<String> ids) throws Exception {
        Screens.waitFor("thumbnails", () -> ids.stream().allMatch(id -> BT_fileManager.doesCachedFileExist("cr_flickr_" + id + ".jpg")));
    }

    private static void assertColorNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Compares blue, green and red one byte at a time, each within 6, because JPEG shifts
            // a solid colour slightly; alpha at shift 24 is skipped. For example, 0x1B5E20 against
            // 0x1C5D22 passes at 2, 1 and 1 off.
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 6);
        }
    }

    @Test
    public void photosetIsListedWithTitlesAndEachPhotosOwnThumbnail() throws Exception {
        // The host is only created, not started, so parseScreenData can run by hand before onStart
        // would call it.
        controller = Screens.create(screen("PHOTOSET", "72157600001").put("listTitleFontColor", "#1B5E20")
                .put("listTitleFontSizeSmallDevice", "21").put("listBackgroundColor", "#FFF8E1"));
        ListView list = (ListView) controller.get().findViewById(R.id.flickrView);
        // as onStart does: the call returns before Flickr answers, and the answer is listed later
        ((Cr_flickr) Screens.fragment(controller.get())).parseScreenData("");
        // The list is still empty here, which shows that parseScreenData returned before the
        // Flickr answer was listed.
        assertEquals(0, list.getAdapter().getCount());
        controller.start().resume().visible();
        Screens.waitFor("the photos", () -> list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Eighteenth green", "Bunker on the 7th", "Untitled", "Clubhouse at dusk"), titles(list));
        waitForThumbnails(PHOTOSET);
        for (String id : PHOTOSET) {
            Bitmap thumbnail = ((BitmapDrawable) BT_fileManager.getDrawableFromCache("cr_flickr_" + id + ".jpg")).getBitmap();
            assertEquals(75, thumbnail.getWidth());
            assertColorNear(FlickrStub.colorOf(id), thumbnail.getPixel(37, 37));
        }
        View row = list.getAdapter().getView(0, null, list);
        TextView title = (TextView) row.findViewById(R.id.titleView);
        assertEquals(Color.parseColor("#1B5E20"), title.getCurrentTextColor());
        // The small-device size is read as sp, so the expected pixel size is converted with the
        // same display metrics the list uses.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21, list.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01);
        assertTrue(((ImageView) row.findViewById(R.id.iconView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.parseColor("#FFF8E1"), ((ColorDrawable) list.getBackground()).getColor());
    }

    @Test
    public void galleryAndTagSearchAreListedWithAtMostTenPhotos() throws Exception {
        assertEquals(Arrays.asList("Eighteenth green", "Untitled", "Practice ground"),
                titles(open(screen("GALLERY", "66911286-72157600002"))));
        ListView search = open(screen("SEARCH", "golf"));
        // The "golf" tag search shows exactly ten rows, the cap named in the test.
        assertEquals(10, search.getAdapter().getCount());
        assertEquals("Eighteenth green", titles(search).get(0));
    }

    @Test
    public void searchBarNarrowsTheRowsAndClearingListsAllAgain() throws Exception {
        ListView list = open(screen("PHOTOSET", "72157600001"));
        EditText searchBar = (EditText) controller.get().findViewById(R.id.searchBar);
        // Upper-case "CLUB" still finds "Clubhouse at dusk", so the filter ignores case.
        searchBar.setText("CLUB");
        assertEquals(Arrays.asList("Clubhouse at dusk"), titles(list));
        searchBar.setText("");
        assertEquals(4, list.getAdapter().getCount());
        // a hardware keyboard types into it too
        searchBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        // D then U types "du" into the cleared bar; among the four titles, only "Clubhouse at
        // dusk" contains it.
        searchBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_U));
        assertEquals(Arrays.asList("Clubhouse at dusk"), titles(list));
    }

    @Test
    public void tappingARowShowsThePhotoScreenAndBackReturnsToTheList() throws Exception {
        ListView list = open(screen("PHOTOSET", "72157600001").put("detailsBackgroundColor", "#E0E0E0"));
        BT_fragment listScreen = Screens.fragment(controller.get());
        waitForThumbnails(PHOTOSET);
        list.performItemClick(null, 1, 1);

        // Robolectric records started activities instead of running them. The Intent is therefore
        // taken and a second host is built from it, after the list host is paused and stopped as
        // it would be on a device.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<BT_activity_host> photo = Robolectric.buildActivity(BT_activity_host.class, next).setup();
        Cr_flickr_image photoScreen = Screens.fragment(photo.get());
        ViewGroup view = (ViewGroup) photoScreen.getView();
        ImageView image = (ImageView) view.getChildAt(1);
        Screens.waitFor("the photo", () -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(240, shown.getWidth());
        // The full photo is 240x160, so (120, 80) is its centre.
        assertColorNear(FlickrStub.colorOf("5002"), shown.getPixel(120, 80));
        assertEquals("Bunker on the 7th", ((TextView) view.getChildAt(0)).getText().toString());
        assertEquals(Color.parseColor("#E0E0E0"), ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());

        photo.pause().stop().destroy();
        // Back is done by destroying the photo host and restarting the list host. The same
        // fragment must come back with its rows, not a reloaded screen.
        controller.restart().resume();
        Screens.idle();
        assertSame(listScreen, Screens.fragment(controller.get()));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void dataURLIsDownloadedFirstAndAFailedDownloadShowsTheAlert() throws Exception {
        String stub = FlickrStub.start();
        // FlickrStub serves /files/ paths from the working folder, so this URL gives
        // stubs/screens/flickr.json.
        ListView list = open(screen("PHOTOSET", "72157600001").put("dataURL", stub + "/files/stubs/screens/flickr.json"));
        Screens.waitFor("the photos", () -> list.getAdapter().getCount() == 4);
        assertTrue(BT_fileManager.readTextFileFromCache("photos_screenData.txt").contains("Cr_flickr"));
        waitForThumbnails(PHOTOSET);
        // Every dialog shown while loading must be closed again.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        // A new itemId keeps this screen apart from the photos_screenData.txt cached above.
        // missing.json gets a 404, so the download fails.
        controller = Screens.open(screen("PHOTOSET", "72157600001").put("itemId", "other").put("dataURL", stub + "/files/stubs/missing.json"));
        Screens.waitForErrorAlert(controller.get());
        assertEquals(0, ((ListView) controller.get().findViewById(R.id.flickrView)).getAdapter().getCount());
    }

    @Test
    public void aWrongApiKeyLeavesTheListEmptyAndTheScreenUp() throws Exception {
        ListView list = open(screen("PHOTOSET", "72157600001").put("flickrApiKey", "wrong-key"));
        Activity activity = controller.get();
        assertEquals(0, list.getAdapter().getCount());
        // A wrong key must not close the screen: the activity is not finishing and the fragment
        // stays resumed.
        assertFalse(activity.isFinishing());
        assertTrue(Screens.fragment(activity).isResumed());
    }
}
