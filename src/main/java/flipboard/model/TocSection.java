package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A section as the user's table of contents lists it; for a board, also its root topic, the
 * topics it gathers and the version the server has of it.
 */
public class TocSection {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public Image image;
    public TopicInfo rootTopic;
    public List<TopicInfo> subsections = new ArrayList<>();
    public String boardId;
    public int version;

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public Image getImage() {
        return image;
    }

    public TopicInfo getRootTopic() {
        return rootTopic;
    }

    public List<TopicInfo> getSubsections() {
        return subsections;
    }

    public String getBoardId() {
        return boardId;
    }

    public int getVersion() {
        return version;
    }
}
