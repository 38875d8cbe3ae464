package flipboard.service;

import flipboard.model.FeedSectionLink;
import flipboard.model.Image;

/**
 * What the content server says about a section besides its items: its mastheads, the magazine it
 * flips into, its owner's profile link and how the home carousel treats it.
 */
public class SectionMeta {
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image mastHeadAvatarLight;
    /** The topic a board was made from. */
    public String rootTopic;
    /** A feed the server puts on the home carousel by itself; it can be hidden, not removed. */
    public boolean dynamicFeed;
    public String magazineTarget;
    public FeedSectionLink profileSectionLink;
    public boolean magazineContributorsCanInviteOthers;
    public boolean videoIcon;
    public String briefingSectionImageUrl;

    public boolean getDynamicFeed() {
        return dynamicFeed;
    }

    public String getMagazineTarget() {
        return magazineTarget;
    }

    public FeedSectionLink getProfileSectionLink() {
        return profileSectionLink;
    }
}
