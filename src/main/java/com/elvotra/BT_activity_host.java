/*
 * Hosts one screen of the app. It reads the app's shared current screen, titles the activity with
 * that screen's nickname, and creates the BT_fragment subclass whose simple class name equals the
 * screen's item type. It then attaches that fragment to the content view.
 */
package com.elvotra;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the app's current screen: the fragment class com.elvotra.[itemType].
 */
public class BT_activity_host extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BT_item screen = community2go_appDelegate.rootApp.getCurrentScreenData();
        setTitle(screen.getItemNickname());
        // Runs only on a fresh start, because on re-creation the fragment manager restores the
        // earlier fragment itself; adding again would stack a second copy.
        if (savedInstanceState == null) {
            try {
                BT_fragment fragment = (BT_fragment) Class.forName("com.elvotra." + screen.getItemType())
                        .getDeclaredConstructor().newInstance();
                fragment.screenData = screen;
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            } catch (ReflectiveOperationException e) {
                // An unknown type leaves the activity empty; the failure is only logged.
                BT_debugger.showIt("BT_activity_host: no screen of type " + screen.getItemType() + " " + e.toString());
            }
        }
    }
}
