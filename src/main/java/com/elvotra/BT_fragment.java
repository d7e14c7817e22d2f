/*
 * Base class of every screen created by the host activity. It carries the screen's BT_item and
 * offers alert and progress dialogs. It opens another screen by storing it as the app's current
 * screen and starting a new BT_activity_host, which reads that value back in its onCreate. At most
 * one progress dialog is held at a time.
 */
package com.elvotra;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A screen of the app, configured by its screenData. Screens that call setHasOptionsMenu(true)
 * get a "Refresh" menu item that calls refreshScreenData().
 */
public class BT_fragment extends Fragment {

    public static final int MENU_REFRESH = Menu.FIRST;

    /**
     * Set by the host activity before the fragment is added; null until then.
     */
    public BT_item screenData = null;
    /**
     * Set by subclasses and used only as a log prefix.
     */
    public String fragmentName = "";
    private ProgressDialog progressDialog = null;

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    public void showProgress(String title, String message) {
        // Dismisses any dialog still showing, so its reference is never lost and left open.
        hideProgress();
        progressDialog = ProgressDialog.show(getActivity(), title, message, true);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // shows screenObject in a new host activity over this one, so back returns here
    public void loadScreenObject(BT_item tappedItem, BT_item screenObject) {
        BT_debugger.showIt(fragmentName + ":loadScreenObject " + screenObject.getItemType());
        // Must come before startActivity, because the new host reads the current screen in its
        // onCreate.
        community2go_appDelegate.rootApp.setCurrentScreenData(screenObject);
        startActivity(new Intent(getActivity(), BT_activity_host.class));
    }

    // screens with data to download override this
    public void refreshScreenData() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            refreshScreenData();
            return true;
        }
        // Other items fall through to Fragment's default handling.
        return super.onOptionsItemSelected(item);
    }
}
