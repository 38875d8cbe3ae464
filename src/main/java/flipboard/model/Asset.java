package flipboard.model;

/**
 * One rendition of an ad creative: an image (or page) URL at a given pixel size, and where a tap
 * on it leads.
 */
public class Asset {
    public String url;
    public int width;
    public int height;
    public String click_url;

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
