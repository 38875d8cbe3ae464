package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of extra content the content server sends with a section (metrics, recommended
 * magazines, sub-section tabs...): what it is used for, how it wants to be drawn, and its items.
 */
public class SidebarGroup {
    public static final String USAGE_MAGAZINE = "magazine";

    public String groupId;
    public String title;
    /** What the group is for, e.g. "magazine", "recommended_topic_magazines". */
    public String usageType;
    public List<RenderHint> renderHints = new ArrayList<>();
    public List<Metric> metrics;
    public List<FeedItem> items;
    public PageboxHints pageboxHints;

    /** Paging of a pagebox group: the page to ask for next. */
    public static class PageboxHints {
        public Integer pageIndex;

        public Integer getPageIndex() {
            return pageIndex;
        }
    }

    public boolean isMagazineUsageType() {
        return USAGE_MAGAZINE.equals(usageType);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUsageType() {
        return usageType;
    }

    public List<RenderHint> getRenderHints() {
        return renderHints;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public PageboxHints getPageboxHints() {
        return pageboxHints;
    }
}
