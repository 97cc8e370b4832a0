/*
 * Dialog fragment that builds a one-button alert. The title comes from a resource, and the message
 * is the app name joined by a space to the version name that ARLabsApp reports.
 */
package com.selrovio.barometer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.selrovio.utils.ARLabsApp;

/**
 * The old main screen's About box: the app's name and version.
 */
public class AboutDialog extends DialogFragment {
    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(com.selrovio.barometerfree.R.string.about_title)
                .setMessage(getString(com.selrovio.barometerfree.R.string.app_name) + " " + ARLabsApp.getVersionName())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
