/*
 * Makes a titled group of items that is itself a ValidItem, so a franchise can sit among the items
 * it holds, with its own id and paywall flag.
 */
package flipboard.model;

import java.util.List;

/**
 * A franchise: a named group of items shown together.
 */
public class FranchiseItem<T> extends ValidItem<T> {
    public final String title;
    /**
     * Holds the list it was given, so later changes to it show here.
     */
    public final List<ValidItem<T>> items;

    public FranchiseItem(T legacyItem, String id, boolean hasPaywall, String title, List<ValidItem<T>> items) {
        super(legacyItem, id, hasPaywall);
        this.title = title;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public List<ValidItem<T>> getItems() {
        return items;
    }
}
