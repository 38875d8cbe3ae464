/*
 * Holds an album's photo list beside the legacy item, id and paywall flag, which pass to
 * ValidItem's constructor.
 */
package flipboard.model;

import java.util.List;

/**
 * A set of photos.
 */
public class AlbumItem<T> extends ValidItem<T> {
    public final List<Image> images;

    public AlbumItem(T legacyItem, String id, boolean hasPaywall, List<Image> images) {
        super(legacyItem, id, hasPaywall);
        this.images = images;
    }

    public List<Image> getImages() {
        return images;
    }
}
