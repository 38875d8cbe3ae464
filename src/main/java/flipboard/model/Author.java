package flipboard.model;

/**
 * The owner of a magazine as the content server names them.
 */
public class Author {
    public String userid;
    public String authorDisplayName;

    public String getUserid() {
        return userid;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }
}
