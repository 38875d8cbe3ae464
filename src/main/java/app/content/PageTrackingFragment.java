package app.content;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.util.AppLogger;

import zh.ViewTracker;

/**
 * A {@link BaseFragment} that reports its view as resumed or paused to {@link ViewTracker}
 * while it is visible and its parent, if any, is too.
 */
public abstract class PageTrackingFragment extends BaseFragment {
    private static final AppLogger log = AppLogger.create("pages");
    private final String className = getClass().getSimpleName();
    private boolean visible = true;

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        // Reports only if the last setUserVisibleHint call left this visible and there is no parent or the
        // parent's getUserVisibleHint() holds. onPause applies the same test, so resume and pause reports stay paired.
        if (visible && (parent == null || parent.getUserVisibleHint())) {
            trackResume(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The tracker is told only while isResumed() holds. The flag is always stored, and only after the
        // report.
        if (isResumed()) {
            // Notify tracker of lifecycle
            if (isVisibleToUser) {
                trackResume(false);
            } else {
                trackPause(false);
            }
        }
        this.visible = isVisibleToUser;
    }

    public void trackResume(boolean isResuming) {
        log.debug("> %s , isResuming: %s", className, isResuming);
        // With no view from getView(), nothing is reported.
        View view = getView();
        if (view != null) {
            ViewTracker.setResumed(view, true);
        }
    }

    public void trackPause(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", className, isPausing);
        View view = getView();
        if (view != null) {
            ViewTracker.setResumed(view, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        if (visible && (parent == null || parent.getUserVisibleHint())) {
            trackPause(true);
        }
    }
}
