package flipboard.model;

import java.util.List;

/**
 * A section the explore guide recommends, as the app's configuration lists it; with a brick it
 * is drawn as an image tile, grouped under its subhead.
 */
public class ConfigSection implements ContentDrawerListItem {
    public String remoteid;
    public String title;
    public String description;
    public String feedType;
    public String service;
    public String imageURL;
    /** The group heading the section is listed under ("" for the top bricks). */
    public String subhead;
    public Brick brick;

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getSubhead() {
        return subhead;
    }

    public void setSubhead(String subhead) {
        this.subhead = subhead;
    }

    public Brick getBrick() {
        return brick;
    }

    public void setBrick(Brick brick) {
        this.brick = brick;
    }

    @Override
    public int getItemType() {
        return TYPE_SECTION;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }
}
