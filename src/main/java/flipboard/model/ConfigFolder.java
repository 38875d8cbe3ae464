package flipboard.model;

import java.util.List;

/**
 * A page of the explore guide, as the app's configuration lists it: its group id, title and the
 * sections on it.
 */
public class ConfigFolder {
    public String groupid;
    public String title;
    public List<ConfigSection> sections;

    /** True when this is the page of that group, e.g. "exploreSpotlight" or "new". */
    public boolean isGroup(String group) {
        return group != null && group.equals(groupid);
    }

    public String getGroupid() {
        return groupid;
    }

    public String getTitle() {
        return title;
    }

    public List<ConfigSection> getSections() {
        return sections;
    }
}
