package flipboard.model;

import android.text.TextUtils;

/**
 * An image as the content server describes it: up to four renditions (small to xlarge), the
 * original size, and hints on how it may be shown.
 */
public class Image {
    public String smallURL;
    public String mediumURL;
    public String largeURL;
    public String xlargeURL;
    public int original_width;
    public int original_height;
    public String attribution;
    /** Comma-separated hints, e.g. "nocrop,animated". */
    public String hints;
    /** The image's main colours as 0xRRGGBB, most dominant first. */
    public int[] dominantColors;
    /** A background colour the image wants behind it, as 0xAARRGGBB. */
    public Integer backgroundColorHint;
    public boolean canSaveImage = true;
    /** The point of interest, each coordinate a fraction of the image size. */
    public Focus focus;

    /** A point of an image, as fractions of its width and height. */
    public static class Focus {
        public float x;
        public float y;

        public Focus() {
        }

        public Focus(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    public Image() {
    }

    /** An image known only by one URL and, if given, its size. */
    public Image(String url, int width, int height) {
        this.largeURL = url;
        this.original_width = width;
        this.original_height = height;
    }

    public int getOriginal_width() {
        return original_width;
    }

    public int getOriginal_height() {
        return original_height;
    }

    public String getAttribution() {
        return attribution;
    }

    public int[] getDominantColors() {
        return dominantColors;
    }

    public Integer getBackgroundColorHint() {
        return backgroundColorHint;
    }

    public boolean getCanSaveImage() {
        return canSaveImage;
    }

    public Focus getFocus() {
        return focus;
    }

    /** Width over height; 1 when the original size is not known. */
    public float aspectRatio() {
        if (original_width <= 0 || original_height <= 0) {
            return 1f;
        }
        return original_width / (float) original_height;
    }

    public boolean hasValidUrl() {
        return getLargestAvailableUrl() != null;
    }

    /** The smallest rendition there is, or null when the image has no URL. */
    public String getSmallestUrl() {
        return firstOf(smallURL, mediumURL, largeURL, xlargeURL);
    }

    /** The largest rendition there is, or null when the image has no URL. */
    public String getLargestAvailableUrl() {
        return firstOf(xlargeURL, largeURL, mediumURL, smallURL);
    }

    /**
     * The smallest rendition that still covers width x height pixels, going by the nominal sizes
     * of the renditions (small 240, medium 500, large 1000 px on the long side), or the largest
     * there is.
     */
    public String getBestFitUrl(int width, int height) {
        int longSide = Math.max(width, height);
        if (longSide <= 240 && !TextUtils.isEmpty(smallURL)) {
            return smallURL;
        }
        if (longSide <= 500 && !TextUtils.isEmpty(mediumURL)) {
            return mediumURL;
        }
        if (longSide <= 1000 && !TextUtils.isEmpty(largeURL)) {
            return largeURL;
        }
        return getLargestAvailableUrl();
    }

    public boolean hasHint(String hint) {
        if (hints == null || hint == null) {
            return false;
        }
        for (String h : hints.split(",")) {
            if (h.trim().equalsIgnoreCase(hint)) {
                return true;
            }
        }
        return false;
    }

    /** False for animated images (a GIF, or the "animated" hint). */
    public boolean isStill() {
        if (hasHint("animated")) {
            return false;
        }
        String url = getLargestAvailableUrl();
        return url == null || !url.toLowerCase(java.util.Locale.ROOT).split("\\?")[0].endsWith(".gif");
    }

    private static String firstOf(String... urls) {
        for (String url : urls) {
            if (url != null && !url.isEmpty()) {
                return url;
            }
        }
        return null;
    }
}
