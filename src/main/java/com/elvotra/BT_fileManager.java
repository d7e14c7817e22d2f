/*
 * Helpers for named files in the app's cache directory and for drawables bundled as resources. All
 * of them reach the Context through the static rootApp, so they need the Application to have been
 * created first. Reads give "" or null on failure, and writes log and swallow their errors.
 * Callers therefore see a missing or broken file only as empty text or a null drawable.
 */
package com.elvotra;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * Files in the app's cache folder, and the drawables bundled with the app.
 */
public class BT_fileManager {

    /**
     * The name is resolved relative to getCacheDir, and every method below goes through here.
     */
    static File getCachedFile(String fileName) {
        return new File(community2go_appDelegate.rootApp.getCacheDir(), fileName);
    }

    // the whole stream as UTF-8 text; closes the stream
    static String readText(InputStream in) {
        // \A matches only at the start of input, so the single token is the whole stream; an empty
        // stream has no token, hence the hasNext check.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        // Closing the scanner also closes the wrapped stream.
        scanner.close();
        return text;
    }

    public static boolean doesCachedFileExist(String fileName) {
        return getCachedFile(fileName).exists();
    }

    public static String readTextFileFromCache(String fileName) {
        try {
            return readText(new FileInputStream(getCachedFile(fileName)));
        } catch (IOException e) {
            BT_debugger.showIt("BT_fileManager:readTextFileFromCache EXCEPTION " + e.toString());
            return "";
        }
    }

    public static void deleteFile(String fileName) {
        // The boolean result is ignored, so deleting a missing file is silent.
        getCachedFile(fileName).delete();
    }

    public static void saveImageToCache(Bitmap image, String fileName) {
        if (image == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getCachedFile(fileName))) {
            // Always JPEG at quality 100, whatever the file name's extension; any alpha channel is
            // lost.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            BT_debugger.showIt("BT_fileManager:saveImageToCache EXCEPTION " + e.toString());
        }
    }

    public static Drawable getDrawableFromCache(String fileName) {
        // Gives null when the file is absent or cannot be decoded.
        return Drawable.createFromPath(getCachedFile(fileName).getPath());
    }

    // "noIcon.png" gives the bundled drawable noicon; null where there is none
    public static Drawable getDrawableByName(String fileName) {
        Resources resources = community2go_appDelegate.rootApp.getResources();
        // Only the last extension is stripped, and the rest is lower-cased to match resource
        // naming.
        String name = fileName.replaceFirst("\\.[^.]*$", "").toLowerCase(Locale.US);
        int id = resources.getIdentifier(name, "drawable", community2go_appDelegate.rootApp.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists.
        return (id == 0) ? null : resources.getDrawable(id, null);
    }
}
