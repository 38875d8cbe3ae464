package flipboard.model;

import java.util.List;

/**
 * A header row of the explore lists: a title and an optional line under it.
 */
public class ContentDrawerListItemHeader implements ContentDrawerListItem {
    public final String title;
    public final String subtitle;

    public ContentDrawerListItemHeader(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }
}
