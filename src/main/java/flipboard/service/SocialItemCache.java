package flipboard.service;

import java.util.LinkedHashMap;
import java.util.Map;

import flipboard.model.FeedItem;

/**
 * Items by their social id, so that a later activity update (likes, comments) can find the item
 * it belongs to. Keeps the most recent entries.
 */
public class SocialItemCache {
    private static final int MAX_ITEMS = 500;

    private final Map<String, FeedItem> items = new LinkedHashMap<String, FeedItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, FeedItem> eldest) {
            return size() > MAX_ITEMS;
        }
    };

    public synchronized void addItems(Map<String, FeedItem> newItems) {
        items.putAll(newItems);
    }

    public synchronized FeedItem getItem(String socialId) {
        return items.get(socialId);
    }

    public synchronized int size() {
        return items.size();
    }
}
