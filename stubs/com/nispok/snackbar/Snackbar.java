package com.nispok.snackbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

/**
 * Stand-in for com.nispok:snackbar, whose served 2.11.0 build needs the pre-AndroidX support
 * library at run time: a bar with a message and an action label, shown by SnackbarManager at the
 * bottom of its activity, dismissed after its duration, by its action, or when another replaces it.
 */
public class Snackbar extends LinearLayout {
    public enum SnackbarDuration {
        LENGTH_SHORT(2000), LENGTH_LONG(3500), LENGTH_INDEFINITE(-1);

        final long millis;

        SnackbarDuration(long millis) {
            this.millis = millis;
        }
    }

    private final TextView message;
    private final TextView action;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SnackbarDuration duration = SnackbarDuration.LENGTH_LONG;
    private ActionClickListener actionClickListener;
    private EventListener eventListener;
    private boolean showing;

    private Snackbar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setBackgroundColor(0xFF323232);
        message = new TextView(context);
        message.setTextColor(0xFFFFFFFF);
        addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        action = new TextView(context);
        action.setTextColor(0xFFFFC107);
        action.setVisibility(GONE);
        action.setOnClickListener(v -> {
            if (actionClickListener != null) {
                actionClickListener.onActionClicked(this);
            }
            dismiss();
        });
        addView(action, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar duration(SnackbarDuration duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar colorResource(int colorRes) {
        setBackgroundColor(getContext().getColor(colorRes));
        return this;
    }

    public Snackbar text(int textRes) {
        message.setText(textRes);
        return this;
    }

    public Snackbar textColorResource(int colorRes) {
        message.setTextColor(getContext().getColor(colorRes));
        return this;
    }

    public Snackbar textTypeface(Typeface typeface) {
        message.setTypeface(typeface);
        return this;
    }

    public Snackbar actionLabel(int textRes) {
        action.setText(textRes);
        action.setVisibility(VISIBLE);
        return this;
    }

    public Snackbar actionColorResource(int colorRes) {
        action.setTextColor(getContext().getColor(colorRes));
        return this;
    }

    public Snackbar actionLabelTypeface(Typeface typeface) {
        action.setTypeface(typeface);
        return this;
    }

    public Snackbar actionListener(ActionClickListener listener) {
        actionClickListener = listener;
        return this;
    }

    public Snackbar eventListener(EventListener listener) {
        eventListener = listener;
        return this;
    }

    /** The bar goes away when the list is scrolled. */
    public Snackbar attachToAbsListView(AbsListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                dismiss();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        return this;
    }

    /**
     * The flag is ignored here, so the bar cannot be swiped away, unlike the library, where true
     * lets a swipe dismiss it.
     */
    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    public CharSequence getText() {
        return message.getText();
    }

    /**
     * The bar is added at once with no slide-in, so onShow and onShown follow back to back; the
     * library calls onShown only after its show animation ends.
     */
    void show(Activity activity) {
        if (eventListener != null) {
            eventListener.onShow(this);
        }
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(this, params);
        showing = true;
        if (eventListener != null) {
            eventListener.onShown(this);
        }
        if (duration.millis > 0) {
            handler.postDelayed(this::dismiss, duration.millis);
        }
    }

    public void dismiss() {
        finish(false);
    }

    void dismissByReplace() {
        finish(true);
    }

    /**
     * Removal here is also immediate, so onDismissed follows onDismiss or onDismissByReplace right
     * away, unlike the library, which waits for its slide-out animation.
     */
    private void finish(boolean replaced) {
        if (!showing) {
            return;
        }
        showing = false;
        handler.removeCallbacksAndMessages(null);
        if (eventListener != null) {
            if (replaced) {
                eventListener.onDismissByReplace(this);
            } else {
                eventListener.onDismiss(this);
            }
        }
        if (getParent() != null) {
            ((android.view.ViewGroup) getParent()).removeView(this);
        }
        if (eventListener != null) {
            eventListener.onDismissed(this);
        }
    }
}
