package com.facebook.ads;

/** Stand-in (see Ad): a native ad's texts and cover image, filled in by a load. */
public abstract class NativeAdBase implements Ad {
    /** An image of the ad: its URL and size. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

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

    /** How to load: the listener to tell. */
    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Only an ad listener can be set on this builder; the SDK's builder also takes a media-cache
     * flag and a bid.
     */
    public class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }

    String id;
    String headline;
    String bodyText;
    String advertiserName;
    String callToAction;
    Image coverImage;

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public String getId() {
        return id;
    }

    public String getAdHeadline() {
        return headline;
    }

    public String getAdBodyText() {
        return bodyText;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Image getAdCoverImage() {
        return coverImage;
    }

    public boolean isAdLoaded() {
        return id != null;
    }
}
