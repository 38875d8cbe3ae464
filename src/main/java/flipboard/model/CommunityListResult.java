package flipboard.model;

import java.util.List;

/**
 * The group magazines (communities) the user belongs to, as the content server lists them.
 */
public class CommunityListResult {
    public boolean success;
    public List<Magazine> communities;

    public List<Magazine> getCommunities() {
        return communities;
    }
}
