/*
 * Decides once, at construction, whether the screen counts as large. It reads the size bits of the
 * context's configuration, so later configuration changes are not seen.
 */
package com.elvotra;

import android.content.Context;
import android.content.res.Configuration;

public class BT_device {

    private final boolean isLargeDevice;

    public BT_device(Context context) {
        // The mask isolates the size class from the other screenLayout flags.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // large and extra-large screens
        isLargeDevice = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean getIsLargeDevice() {
        return isLargeDevice;
    }
}
