/*
 * The Application subclass, created before any activity. It publishes itself as the static
 * rootApp, which the helpers use as their Context. It also holds the single current screen that
 * BT_fragment.loadScreenObject sets and BT_activity_host reads. onCreate builds the first BT_item
 * from the config asset's top-level itemId, itemType and itemNickname.
 */
package com.elvotra;

import android.app.Application;

import org.json.JSONObject;

/**
 * The app: knows the device and the screen that is shown now. At launch that is the home
 * screen, the screen JSON in assets/BT_config.txt.
 */
public class community2go_appDelegate extends Application {

    public static community2go_appDelegate rootApp = null;

    private BT_device rootDevice = null;
    private BT_item currentScreenData = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so code reached from here on can already use it.
        rootApp = this;
        rootDevice = new BT_device(this);
        try {
            JSONObject homeScreen = new JSONObject(BT_fileManager.readText(getAssets().open("BT_config.txt")));
            BT_item screen = new BT_item();
            // optString gives "" for an absent key.
            screen.setItemId(homeScreen.optString("itemId"));
            screen.setItemType(homeScreen.optString("itemType"));
            screen.setItemNickname(homeScreen.optString("itemNickname"));
            screen.setJsonObject(homeScreen);
            currentScreenData = screen;
        } catch (Exception e) {
            BT_debugger.showIt("community2go_appDelegate:onCreate EXCEPTION reading BT_config.txt " + e.toString());
        }
    }

    public BT_device getRootDevice() {
        return rootDevice;
    }

    public BT_item getCurrentScreenData() {
        return currentScreenData;
    }

    public void setCurrentScreenData(BT_item currentScreenData) {
        this.currentScreenData = currentScreenData;
    }
}
