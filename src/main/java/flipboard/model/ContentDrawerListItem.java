package flipboard.model;

import java.util.List;

/**
 * A row of the explore (content guide) lists: a header, a section, a carousel card... The item
 * type tells which, so the list can pick the row layout.
 */
public interface ContentDrawerListItem {
    int TYPE_HEADER = 0;
    int TYPE_HEADER_WITH_GUIDE_SWITCHER = 1;
    int TYPE_CAROUSEL = 2;
    int TYPE_FOLDER = 3;
    int TYPE_SECTION = 4;

    int getItemType();

    /** The rows nested under this one (a folder's), or null when it has none. */
    List<ContentDrawerListItem> getChildren();
}
