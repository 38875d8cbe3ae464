package com.nispok.snackbar;

import android.app.Activity;

/** Stand-in (see Snackbar): shows one snackbar at a time; a new one replaces the shown one. */
public class SnackbarManager {
    private static Snackbar current;

    public static void show(Snackbar snackbar) {
        if (current != null && current.isShowing()) {
            current.dismissByReplace();
        }
        current = snackbar;
        snackbar.show((Activity) snackbar.getContext());
    }
}
