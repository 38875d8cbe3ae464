package flipboard.model;

/**
 * A video that plays in its publisher's page (an embed, e.g. YouTube).
 */
public class VideoItem<T> extends ValidItem<T> {
    public final String title;

    public VideoItem(T legacyItem, String id, boolean hasPaywall, String title) {
        super(legacyItem, id, hasPaywall);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
