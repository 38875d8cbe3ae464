/*
 * Holds a section link's fields once a remoteid is known; the toValidSectionLink extensions fill
 * it, with a Section giving its feedType as both type and feedType and no description or referring
 * text.
 */
package flipboard.model;

import java.util.Collections;
import java.util.List;

/**
 * A section link that can be opened: it always has a remoteid. Made from a FeedSectionLink, a
 * Section or a section item by the toValidSectionLink() extensions.
 */
public class ValidSectionLink {
    /**
     * The FeedSectionLink and FeedItem conversions return null rather than build a link without
     * one.
     */
    public final String remoteId;
    public final String title;
    public final String description;
    /** What the link is: "author", "topic", "magazine", "textLink"... */
    public final String type;
    public final String feedType;
    public final String service;
    public final Image image;
    public final String referringText;
    /**
     * Copied from a FeedSectionLink; the other conversions pass none, which the constructor turns
     * into an empty list.
     */
    public final List<Integer> referringTextLoc;

    public ValidSectionLink(String remoteId, String title, String description, String type,
                            String feedType, String service, Image image, String referringText,
                            List<Integer> referringTextLoc) {
        this.remoteId = remoteId;
        this.title = title;
        this.description = description;
        this.type = type;
        this.feedType = feedType;
        this.service = service;
        this.image = image;
        this.referringText = referringText;
        // Null becomes an immutable empty list, so callers can iterate without a null check but
        // must not add to it.
        this.referringTextLoc = referringTextLoc != null ? referringTextLoc : Collections.<Integer>emptyList();
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getService() {
        return service;
    }

    public Image getImage() {
        return image;
    }

    public String getReferringText() {
        return referringText;
    }

    public List<Integer> getReferringTextLoc() {
        return referringTextLoc;
    }
}
