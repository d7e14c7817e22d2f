/*
 * Sends debug text to the Android log at info level, tagged BT_debugger.
 */
package com.elvotra;

import android.util.Log;

public class BT_debugger {

    public static void showIt(String text) {
        Log.i("BT_debugger", text);
    }
}
