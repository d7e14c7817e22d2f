/*
 * Builds its view in code from screenData and then starts a DownloadImageTask. The task fetches
 * the photo on a worker thread and hands the bitmap to the ImageView on the main thread. It both
 * writes and reads the cache file named by backgroundImageName, so a later visit can fall back to
 * the last saved copy.
 */
package com.elvotra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One Flickr photo, opened from a Cr_flickr row: its title, and the photo at imageURL scaled to
 * fit with its aspect kept, over backgroundColor. The photo is downloaded off the main thread and
 * saved in the cache as backgroundImageName; the cached copy is shown if the download fails.
 */
public class Cr_flickr_image extends BT_fragment {

    /**
     * Assigned in onCreateView before the task starts, so onPostExecute always finds it set.
     */
    private ImageView imageView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentName = "Cr_flickr_image";
        LinearLayout thisScreensView = new LinearLayout(getActivity());
        thisScreensView.setOrientation(LinearLayout.VERTICAL);
        // An empty value keeps the default background, while a malformed colour makes parseColor
        // throw.
        String backgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "backgroundColor", "");
        if (backgroundColor.length() > 0) {
            thisScreensView.setBackgroundColor(BT_color.getColorFromHexString(backgroundColor));
        }

        TextView titleView = new TextView(getActivity());
        titleView.setPadding(10, 10, 10, 10);
        titleView.setText(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "titleText", ""));
        thisScreensView.addView(titleView);

        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // MATCH_PARENT gives the image the space below the title, and FIT_CENTER scales it inside
        // that space.
        thisScreensView.addView(imageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The order matters: doInBackground reads params[0] as the URL and params[1] as the cache
        // file name.
        new DownloadImageTask().execute(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "imageURL", ""),
                BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "backgroundImageName", ""));
        return thisScreensView;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        // params: the photo's URL, its file name in the cache
        @Override
        protected Bitmap doInBackground(String... params) {
            // A null result from Cr_flickr.loadBitmap is taken as a failed download.
            Bitmap photo = Cr_flickr.loadBitmap(params[0], new BitmapFactory.Options());
            if (photo != null) {
                // Replaces any earlier copy under that name, stored as JPEG.
                BT_fileManager.saveImageToCache(photo, params[1]);
                return photo;
            }
            Drawable cached = BT_fileManager.getDrawableFromCache(params[1]);
            // With no file or an undecodable one, the drawable is null, the instanceof test fails,
            // and null is returned.
            return (cached instanceof BitmapDrawable) ? ((BitmapDrawable) cached).getBitmap() : null;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            // Runs on the main thread; a null photo leaves the ImageView empty.
            imageView.setImageBitmap(photo);
        }
    }
}
