/*
 * String helpers for screens: a JSON property lookup that tolerates null, the default shared
 * preference, and substitution of [key] placeholders from the current screen's JSON.
 */
package com.elvotra;

import android.preference.PreferenceManager;

import java.util.Iterator;

import org.json.JSONObject;

public class BT_strings {

    /**
     * The property's text, or defaultValue where the property is missing or empty.
     */
    public static String getJsonPropertyValue(JSONObject json, String name, String defaultValue) {
        // optString turns non-string values into text, so a numeric 5 gives "5"; a null JSON
        // counts as missing.
        String value = (json == null) ? "" : json.optString(name, "");
        return (value.length() > 0) ? value : defaultValue;
    }

    // the app's default shared preference, "" where it is not set
    public static String getPrefString(String key) {
        return PreferenceManager.getDefaultSharedPreferences(community2go_appDelegate.rootApp).getString(key, "");
    }

    // replaces each [name] that names a property of the current screen's JSON with its value
    public static String mergeBTVariablesInString(String text) {
        BT_item screen = community2go_appDelegate.rootApp.getCurrentScreenData();
        // With no current screen, or a screen without JSON, the text comes back unchanged.
        if (screen == null || screen.getJsonObject() == null) {
            return text;
        }
        JSONObject json = screen.getJsonObject();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // With itemId "cal", "/[itemId]-c7" becomes "/cal-c7"; placeholders with no matching
            // key stay as they are.
            text = text.replace("[" + key + "]", json.optString(key));
        }
        return text;
    }
}
