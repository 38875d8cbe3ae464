package flipboard.model;

/**
 * A video with a URL the app can play itself, and the domain it comes from (e.g. "youtube.com",
 * without "www.").
 */
public class VideoUrlItem<T> extends VideoItem<T> {
    public final String videoUrl;
    public final String sourceDomain;

    public VideoUrlItem(T legacyItem, String id, boolean hasPaywall, String title, String videoUrl, String sourceDomain) {
        super(legacyItem, id, hasPaywall, title);
        this.videoUrl = videoUrl;
        this.sourceDomain = sourceDomain;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }
}
