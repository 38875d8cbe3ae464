package flipboard.model;

/**
 * An ad that rides along with a storyboard: index is the story it goes before (0 and up), or -3
 * for "after the last story"; other negative indexes are not placed.
 */
public class CompanionAd {
    public int index;
    public Ad companion_ad;

    public int getIndex() {
        return index;
    }

    public Ad getCompanion_ad() {
        return companion_ad;
    }
}
