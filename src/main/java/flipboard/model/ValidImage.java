package flipboard.model;

/**
 * An image that is known to be showable: it has at least one URL. Made from an {@link Image}
 * with {@link #from(Image)}.
 */
public class ValidImage {
    private final Image image;
    private final String largestAvailableUrl;

    private ValidImage(Image image, String largestAvailableUrl) {
        this.image = image;
        this.largestAvailableUrl = largestAvailableUrl;
    }

    /** The valid form of the image, or null when it is null or has no URL. */
    public static ValidImage from(Image image) {
        if (image == null) {
            return null;
        }
        String url = image.getLargestAvailableUrl();
        return url == null ? null : new ValidImage(image, url);
    }

    public Image getImage() {
        return image;
    }

    public String getLargestAvailableUrl() {
        return largestAvailableUrl;
    }

    public int getOriginalWidth() {
        return image.original_width;
    }

    public int getOriginalHeight() {
        return image.original_height;
    }

    public int[] getDominantColors() {
        return image.dominantColors;
    }

    public Image.Focus getFocus() {
        return image.focus;
    }

    public boolean isStill() {
        return image.isStill();
    }

    /**
     * True when the image may fill a whole page: its size is known and it does not ask to be
     * shown uncropped.
     */
    public boolean isSuitableForFullPage() {
        return image.original_width > 0 && image.original_height > 0
                && !image.hasHint("nocrop") && !image.hasHint("nofullbleed");
    }

    public float aspectRatio() {
        return image.aspectRatio();
    }

    /**
     * The rendition that covers a view of width x height pixels. Above 320 dpi single pixels can
     * no longer be told apart, so on such screens the size asked for is scaled down to what 320
     * dpi would need, which saves data without a visible loss.
     */
    public String getBestFitUrl(int width, int height, float xdpi, float ydpi) {
        float scaleX = xdpi > 320f ? 320f / xdpi : 1f;
        float scaleY = ydpi > 320f ? 320f / ydpi : 1f;
        return image.getBestFitUrl(Math.round(width * scaleX), Math.round(height * scaleY));
    }
}
