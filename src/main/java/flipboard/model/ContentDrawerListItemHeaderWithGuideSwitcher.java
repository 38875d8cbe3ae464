package flipboard.model;

import java.util.List;

/**
 * The header row of the explore guide's first page, with the edition switcher in it.
 */
public class ContentDrawerListItemHeaderWithGuideSwitcher implements ContentDrawerListItem {
    public final GuideSwitch guideSwitch;

    public ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch guideSwitch) {
        this.guideSwitch = guideSwitch;
    }

    public GuideSwitch getGuideSwitch() {
        return guideSwitch;
    }

    @Override
    public int getItemType() {
        return TYPE_HEADER_WITH_GUIDE_SWITCHER;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }
}
