package flipboard.toolbox.usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import flipboard.service.FlipboardManager;
import flipboard.util.AppLogger;

/**
 * One event of the app's own usage analytics: an action in a category with its data. submit()
 * sends it to the content server (POST /usage) and keeps it among the last events in memory.
 */
public class UsageEvent {

    public enum EventAction {
        click, display_item, edit, edit_home, enter, exit, flip, reload, save_image, share_image_data,
        swipe, tap_action, tap_create, tap_edit, tap_fast_section_switcher, use_preloaded_data
    }

    public enum EventCategory {
        alert, firstlaunch, general, item, magazine, section, user_comm
    }

    public enum CommonEventData {
        accept, display_style, filter, item_id, item_type, magazine_category, magazine_id,
        magazine_name, magazine_type, method, nav_from, number_items, page_num, partner_id,
        promoted, refer_url, section_id, success, tap_count, target_id, time_spent, type, url,
        view_count
    }

    public enum EventDataType {
        add_another_magazine, add_to_home, category_selector, connect, create_account,
        direct_response, dynamic_home_feed_hidden_section_viewed, dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm, dynamic_home_feed_sheet, dynamic_home_feed_unhide,
        home_tab, personalize, private_mag, public_mag, remove_from_home, reset_data_and_settings
    }

    public enum MethodEventData {
        anonymous_user, cover, existing_user, favorites_full, home_carousel, new_user,
        overflow_menu, personalize, unknown
    }

    public enum DisplayStyle {
        snackbar
    }

    public enum TargetId {
        pull_down
    }

    public enum PlaybackStartMethodData {
        item
    }

    public enum EventDataMethod {
        with_caption, without_caption
    }

    /**
     * The filter a feed was shown through (e.g. one tab of a section); events from it carry its
     * name under {@link CommonEventData#filter}.
     */
    public static class Filter {
        public final String name;

        public Filter(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** How many submitted events are kept in memory. */
    public static final int MAX_RECENT_EVENTS = 100;

    private static final AppLogger log = AppLogger.create("usage");
    private static final List<UsageEvent> recentEvents = new ArrayList<>();
    /** Events whose sending failed; they go out again with the next submit(true). */
    private static final List<UsageEvent> unsent = new ArrayList<>();

    public final EventAction eventAction;
    public final EventCategory eventCategory;
    public final long time;
    private final Map<String, Object> data = new LinkedHashMap<>();

    private UsageEvent(EventAction eventAction, EventCategory eventCategory) {
        this.eventAction = eventAction;
        this.eventCategory = eventCategory;
        this.time = System.currentTimeMillis();
    }

    public static UsageEvent create(EventAction action, EventCategory category) {
        return new UsageEvent(action, category);
    }

    /**
     * Sets one value of the event's data; a null value removes it. Enums and filters are kept by
     * name, so the data is plain JSON.
     */
    public UsageEvent set(CommonEventData key, Object value) {
        synchronized (data) {
            if (value == null) {
                data.remove(key.name());
            } else if (value instanceof Enum) {
                data.put(key.name(), ((Enum<?>) value).name());
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                data.put(key.name(), value);
            } else {
                data.put(key.name(), value.toString());
            }
        }
        return this;
    }

    /** The value set under key, as it will be sent. */
    public Object get(CommonEventData key) {
        synchronized (data) {
            return data.get(key.name());
        }
    }

    /** A copy of the event's data, keyed by the names of {@link CommonEventData}. */
    public Map<String, Object> getData() {
        synchronized (data) {
            return new LinkedHashMap<>(data);
        }
    }

    public void submit() {
        submit(false);
    }

    /**
     * Records the event and sends it. With flush, the events that could not be sent earlier are
     * sent again too.
     */
    public void submit(boolean flush) {
        List<UsageEvent> toSend = new ArrayList<>();
        synchronized (recentEvents) {
            recentEvents.add(this);
            while (recentEvents.size() > MAX_RECENT_EVENTS) {
                recentEvents.remove(0);
            }
            if (flush) {
                toSend.addAll(unsent);
                unsent.clear();
            }
        }
        toSend.add(this);
        log.debug("submit %s.%s %s", eventCategory, eventAction, getData());
        for (UsageEvent event : toSend) {
            event.send();
        }
    }

    private void send() {
        FlipboardManager manager = FlipboardManager.instance;
        if (manager == null) {
            keepUnsent(this);
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uid", manager.getUser().uid);
        body.put("event", eventAction.name());
        body.put("category", eventCategory.name());
        body.put("time", time);
        body.put("data", getData());
        manager.getFlapClient().post("/usage", body, Map.class).subscribe(
                result -> { },
                error -> {
                    log.debug("usage event not sent: %s", error);
                    keepUnsent(this);
                });
    }

    private static void keepUnsent(UsageEvent event) {
        synchronized (recentEvents) {
            unsent.add(event);
            while (unsent.size() > MAX_RECENT_EVENTS) {
                unsent.remove(0);
            }
        }
    }

    /** The last submitted events, oldest first. */
    public static List<UsageEvent> recentEvents() {
        synchronized (recentEvents) {
            return Collections.unmodifiableList(new ArrayList<>(recentEvents));
        }
    }

    @Override
    public String toString() {
        return eventCategory + "." + eventAction + " " + getData();
    }
}
