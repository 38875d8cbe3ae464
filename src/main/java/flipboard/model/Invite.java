package flipboard.model;

/**
 * An invitation to contribute to a magazine: the magazine's title and who sent it.
 */
public class Invite {
    public String title;
    public String authorDisplayName;
    public Image authorImage;

    public String getTitle() {
        return title;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public Image getAuthorImage() {
        return authorImage;
    }
}
