package flipboard.model;

import java.util.List;

/**
 * A link from an item to a section (its author, a topic, a magazine...), as the content server
 * sends it inside an item. The referring text is the text in the item that the link is about.
 */
public class FeedSectionLink {
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_MAGAZINE = "magazine";

    public String remoteid;
    public String title;
    /** What the link is: "author", "topic", "magazine", "textLink", "section"... */
    public String type;
    /** The feed type of the linked section, e.g. "topic", "magazine", "storyboard". */
    public String feedType;
    public String service;
    public String description;
    public String username;
    public String userID;
    public Image image;
    public Image tileImage;
    public String referringText;
    public List<Integer> referringTextLoc;
    public Object verifiedType;

    public FeedSectionLink() {
    }

    public FeedSectionLink(String remoteid, String type, String title) {
        this.remoteid = remoteid;
        this.type = type;
        this.title = title;
    }

    /** True when the link is of this type, or links to a section of this feed type. */
    public boolean isType(String type) {
        return type != null && (type.equals(this.type) || type.equals(this.feedType));
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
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

    public String getDescription() {
        return description;
    }

    public Image getImage() {
        return image;
    }

    public Image getTileImage() {
        return tileImage;
    }
}
