package flipboard.model;

/**
 * The image tile of a section in the explore guide: its image and size, and how many tiles share
 * a row (1, 2 or 3). The section it opens is set by the app.
 */
public class Brick {
    public String imageURL;
    public int width;
    public int height;
    public int perRow = 1;
    public boolean showTitle = true;
    public transient ConfigSection section;

    public int getPerRow() {
        return perRow;
    }

    public ConfigSection getSection() {
        return section;
    }

    public void setSection(ConfigSection section) {
        this.section = section;
    }

    /** Takes on the look and section of another brick. */
    public void setBrick(Brick brick) {
        if (brick != null) {
            imageURL = brick.imageURL;
            width = brick.width;
            height = brick.height;
            perRow = brick.perRow;
            showTitle = brick.showTitle;
            section = brick.section;
        }
    }
}
