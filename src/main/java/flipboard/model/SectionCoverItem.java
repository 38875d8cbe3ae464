package flipboard.model;

/**
 * The cover of a section (magazine, package...), shown as its header.
 */
public class SectionCoverItem<T> extends ValidItem<T> {
    public SectionCoverItem(T legacyItem, String id, boolean hasPaywall) {
        super(legacyItem, id, hasPaywall);
    }
}
