package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/** Stand-in (see Snackbar): the action label was tapped. */
public interface ActionClickListener {
    void onActionClicked(Snackbar snackbar);
}
