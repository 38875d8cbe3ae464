package flipboard.model;

import java.util.List;

/**
 * Social activity around an item or a magazine: for a contributor entry, who they are and the
 * links to their profile; for an item, the metrics of its author's profile.
 */
public class Commentary {
    /** e.g. "contributor", "owner", "header" (list rows built by the app). */
    public String type;
    public String userid;
    public String service;
    public List<FeedSectionLink> sectionLinks;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public List<Metric> profileMetrics;

    public Commentary() {
    }

    /** Same kind of entry about the same person. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Commentary)) {
            return false;
        }
        Commentary other = (Commentary) o;
        return eq(type, other.type) && eq(userid, other.userid) && eq(service, other.service)
                && eq(authorUsername, other.authorUsername) && eq(authorDisplayName, other.authorDisplayName);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (userid != null ? userid.hashCode() : 0);
        result = 31 * result + (authorUsername != null ? authorUsername.hashCode() : 0);
        return 31 * result + (authorDisplayName != null ? authorDisplayName.hashCode() : 0);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
