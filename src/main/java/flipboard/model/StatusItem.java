/*
 * Built by toValidItem for a status item: text is the item's plain text, and the author link is
 * null when the item has no author section link or that link lacks a remoteid.
 */
package flipboard.model;

/**
 * A status update: its text and the link to its author.
 */
public class StatusItem<T> extends ValidItem<T> {
    public final String text;
    public final ValidSectionLink authorSectionLink;

    public StatusItem(T legacyItem, String id, boolean hasPaywall, String text, ValidSectionLink authorSectionLink) {
        super(legacyItem, id, hasPaywall);
        this.text = text;
        this.authorSectionLink = authorSectionLink;
    }

    public String getText() {
        return text;
    }

    public ValidSectionLink getAuthorSectionLink() {
        return authorSectionLink;
    }
}
