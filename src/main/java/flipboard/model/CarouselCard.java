package flipboard.model;

import java.util.List;

/**
 * The spotlight carousel row of the explore guide: the brick sections it pages through.
 */
public class CarouselCard implements ContentDrawerListItem {
    public List<ConfigSection> sections;

    public List<ConfigSection> getSections() {
        return sections;
    }

    public void setSections(List<ConfigSection> sections) {
        this.sections = sections;
    }

    @Override
    public int getItemType() {
        return TYPE_CAROUSEL;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }
}
