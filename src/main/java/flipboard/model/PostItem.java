/*
 * Typed post item that toValidItem builds when the primary item is a post, carrying its stripped
 * title.
 */
package flipboard.model;

/**
 * An article.
 */
public class PostItem<T> extends ValidItem<T> {
    public final String title;

    public PostItem(T legacyItem, String id, boolean hasPaywall, String title) {
        super(legacyItem, id, hasPaywall);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
