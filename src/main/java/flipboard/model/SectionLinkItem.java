/*
 * Built by toValidItem for a section item whose section link has a remoteid; the link's own fields
 * win, and the item's fields fill the gaps.
 */
package flipboard.model;

/**
 * An item that opens a section (a magazine, topic or storyboard), with the section's title and
 * image and who made it.
 */
public class SectionLinkItem<T> extends ValidItem<T> {
    public final ValidSectionLink sectionLink;
    /**
     * The link's image, else the item's available image; null when neither has one.
     */
    public final Image image;
    public final String feedType;
    /**
     * The link's title, else the item's title; toValidItem drops the item when both are missing,
     * so it is set there.
     */
    public final String title;
    public final String authorDisplayName;
    public final Image authorImage;

    public SectionLinkItem(T legacyItem, String id, boolean hasPaywall, ValidSectionLink sectionLink,
                           Image image, String feedType, String title, String authorDisplayName,
                           Image authorImage) {
        super(legacyItem, id, hasPaywall);
        this.sectionLink = sectionLink;
        this.image = image;
        this.feedType = feedType;
        this.title = title;
        this.authorDisplayName = authorDisplayName;
        this.authorImage = authorImage;
    }

    public ValidSectionLink getSectionLink() {
        return sectionLink;
    }

    public Image getImage() {
        return image;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }
}
