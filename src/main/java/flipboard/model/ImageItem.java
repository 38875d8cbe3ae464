/*
 * Wraps one Image as a ValidItem, passing the legacy item, id and paywall flag to the base
 * constructor.
 */
package flipboard.model;

/**
 * A single photo.
 */
public class ImageItem<T> extends ValidItem<T> {
    public final Image image;

    public ImageItem(T legacyItem, String id, boolean hasPaywall, Image image) {
        super(legacyItem, id, hasPaywall);
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
