package flipboard.model;

/**
 * The tracking URLs the ad server wants hit for each thing that happens to an ad or a sponsored
 * item (flipped, viewed, displayed, expanded...). Each value is a URL, or null when that event is
 * not tracked.
 */
public class AdMetricValues {
    public String flip;
    public String viewed;
    public String display;
    public String tap_to_expand;
    public String collapse;
    public String follow;
    public String unfollow;

    public String getFlip() {
        return flip;
    }

    public String getViewed() {
        return viewed;
    }

    public String getDisplay() {
        return display;
    }

    public String getTap_to_expand() {
        return tap_to_expand;
    }

    public String getCollapse() {
        return collapse;
    }

    public String getFollow() {
        return follow;
    }

    public String getUnfollow() {
        return unfollow;
    }
}
