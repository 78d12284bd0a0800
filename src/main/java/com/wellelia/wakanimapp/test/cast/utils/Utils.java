package com.wellelia.wakanimapp.test.cast.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import wakanimapp.wakanimapp.R;

/**
 * Small UI helpers for the cast and purchase flows.
 */
public class Utils {

    /**
     * Shows the message in a dialog with an OK button. Without a live activity to hold the dialog,
     * it falls back to a long toast.
     */
    public static void showMessage(Context context, String message) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
