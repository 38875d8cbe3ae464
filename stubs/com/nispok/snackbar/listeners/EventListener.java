package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/** Stand-in (see Snackbar): a snackbar's show and dismiss steps. */
public interface EventListener {
    void onShow(Snackbar snackbar);

    void onShowByReplace(Snackbar snackbar);

    void onShown(Snackbar snackbar);

    void onDismiss(Snackbar snackbar);

    void onDismissByReplace(Snackbar snackbar);

    void onDismissed(Snackbar snackbar);
}
