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
    public void D2() {
        super.D2();
        Fragment parent = n1();
        // Reports only if the last F3 call left this visible and there is no parent or the
        // parent's G1() holds. y2 applies the same test, so resume and pause reports stay paired.
        if (visible && (parent == null || parent.G1())) {
            trackResume(true);
        }
    }

    @Override
    public void F3(boolean isVisibleToUser) {
        super.F3(isVisibleToUser);
        // The tracker is told only while Y1() holds. The flag is always stored, and only after the
        // report.
        if (Y1()) {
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
        // With no view from H1(), nothing is reported.
        View view = H1();
        if (view != null) {
            ViewTracker.setResumed(view, true);
        }
    }

    public void trackPause(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", className, isPausing);
        View view = H1();
        if (view != null) {
            ViewTracker.setResumed(view, false);
        }
    }

    @Override
    public void y2() {
        super.y2();
        Fragment parent = n1();
        if (visible && (parent == null || parent.G1())) {
            trackPause(true);
        }
    }
}
