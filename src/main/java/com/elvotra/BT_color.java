/*
 * Turns colour strings from screen JSON into Android colour ints, throwing on malformed text.
 */
package com.elvotra;

import android.graphics.Color;

public class BT_color {

    // "#RRGGBB" (or "#AARRGGBB") to a colour int
    public static int getColorFromHexString(String hexString) {
        return Color.parseColor(hexString);
    }
}
