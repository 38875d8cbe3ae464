package zh;

import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import flipboard.util.AppLogger;

/**
 * The app's own view-impression tracker: pages report when their view is resumed (shown) and
 * paused (hidden), and it records which views were shown and for how long.
 */
public class ViewTracker {

    /** One time a view was shown: what it was and how long it stayed. */
    public static class Impression {
        public final String viewName;
        public final long durationMillis;

        Impression(String viewName, long durationMillis) {
            this.viewName = viewName;
            this.durationMillis = durationMillis;
        }

        @Override
        public String toString() {
            return viewName + " " + durationMillis + "ms";
        }
    }

    /** How many finished impressions are kept. */
    public static final int MAX_IMPRESSIONS = 100;

    private static final AppLogger log = AppLogger.create("view_tracker");
    private static final Map<View, Long> shownSince = new WeakHashMap<>();
    private static final List<Impression> impressions = new ArrayList<>();

    /**
     * A view was shown (resumed) or hidden (paused). Showing a view that is shown already, or
     * hiding one that is not, changes nothing.
     */
    public static synchronized void setResumed(View view, boolean resumed) {
        long now = SystemClock.elapsedRealtime();
        if (resumed) {
            if (!shownSince.containsKey(view)) {
                shownSince.put(view, now);
            }
            return;
        }
        Long since = shownSince.remove(view);
        if (since == null) {
            return;
        }
        Impression impression = new Impression(nameOf(view), now - since);
        impressions.add(impression);
        while (impressions.size() > MAX_IMPRESSIONS) {
            impressions.remove(0);
        }
        log.debug("shown %s", impression);
    }

    /** The finished impressions, oldest first. */
    public static synchronized List<Impression> impressions() {
        return Collections.unmodifiableList(new ArrayList<>(impressions));
    }

    private static String nameOf(View view) {
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                name += "/" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name += "/" + view.getId();
            }
        }
        return name;
    }
}
