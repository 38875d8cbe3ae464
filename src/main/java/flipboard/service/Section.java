package flipboard.service;

/**
 * A feed the user can open: a topic, a magazine, a profile or a service's feed, as the content
 * server describes it.
 */
public class Section {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String imageURL;

    public Section() {
    }

    public Section(String remoteid, String type, String title, String service, Object image, boolean unused) {
        this.remoteid = remoteid;
        this.feedType = type;
        this.title = title;
        this.service = service;
    }

    public String getRemoteId() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String title() {
        return title;
    }
}
