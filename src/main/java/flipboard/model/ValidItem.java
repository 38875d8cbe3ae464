package flipboard.model;

/**
 * A feed item checked to be showable, in the typed form the cards use: the subclass says what
 * it is (post, video, album...), and legacyItem is the item it was made from.
 */
public class ValidItem<T> {
    public final T legacyItem;
    public final String id;
    /** The item sits behind the publisher's paywall. */
    public final boolean hasPaywall;

    public ValidItem(T legacyItem, String id, boolean hasPaywall) {
        this.legacyItem = legacyItem;
        this.id = id;
        this.hasPaywall = hasPaywall;
    }

    public T getLegacyItem() {
        return legacyItem;
    }

    public String getId() {
        return id;
    }

    public boolean getHasPaywall() {
        return hasPaywall;
    }
}
