package flipboard.model;

/**
 * A topic (or board) offered in the topic picker: its section ids, and whether the user has it
 * selected. Two TopicInfos are equal when they name the same section.
 */
public class TopicInfo {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    /** The server suggests selecting this topic from the start. */
    public boolean preselect;
    /** Not a real topic: picking it opens the topic search. */
    public boolean quasiTopic;
    public String customizationType;
    private transient boolean selected;

    public TopicInfo() {
    }

    /** The topic of a section in the table of contents; empty for a null one. */
    public TopicInfo(TocSection tocSection) {
        if (tocSection != null) {
            this.remoteid = tocSection.remoteid;
            this.title = tocSection.title;
            this.feedType = tocSection.feedType;
            this.service = tocSection.service;
        }
    }

    public String getRemoteid() {
        return remoteid;
    }

    public void setRemoteid(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getPreselect() {
        return preselect;
    }

    public boolean isQuasiTopic() {
        return quasiTopic;
    }

    public boolean isTopic() {
        return "topic".equals(feedType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicInfo)) {
            return false;
        }
        String otherId = ((TopicInfo) o).remoteid;
        return remoteid == null ? otherId == null : remoteid.equals(otherId);
    }

    @Override
    public int hashCode() {
        return remoteid != null ? remoteid.hashCode() : 0;
    }
}
