package flipboard.model;

import java.util.Map;

import flipboard.service.MagazineVisibility;

/**
 * A magazine the user can flip items into: its ids on the server, who owns it, how it looks and
 * who may see it. A dummy magazine is one the app proposes that does not exist on the server yet.
 */
public class Magazine {
    public String remoteid;
    public String title;
    public String description;
    public String service;
    /** The id compose calls name as the flip's target. */
    public String magazineTarget;
    public String magazineCategory;
    /** "magazine", or "community" for a group magazine. */
    public String feedType;
    public boolean isDummyMagazine;
    public boolean magazineIsDefault;
    public Map<String, Object> link;
    public MagazineVisibility magazineVisibility;
    public Image image;
    public Author author;

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public Image getImage() {
        return image;
    }

    public Author getAuthor() {
        return author;
    }

    public MagazineVisibility getMagazineVisibility() {
        return magazineVisibility;
    }

    /** Visible to everyone: public, which is also what a magazine without a setting is. */
    public boolean isMagazineVisible() {
        return magazineVisibility == null || magazineVisibility == MagazineVisibility.publicMagazine;
    }
}
