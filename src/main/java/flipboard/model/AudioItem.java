/*
 * Holds an audio entry's title beside the legacy item, id and paywall flag, which go to
 * ValidItem's constructor.
 */
package flipboard.model;

/**
 * A podcast episode or other audio.
 */
public class AudioItem<T> extends ValidItem<T> {
    public final String title;

    public AudioItem(T legacyItem, String id, boolean hasPaywall, String title) {
        super(legacyItem, id, hasPaywall);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
