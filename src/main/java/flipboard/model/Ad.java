package flipboard.model;

import java.util.List;

/**
 * An ad from the app's ad server ("flint"): what kind it is, the item it shows, its creatives and
 * the URLs to hit on impression, click and the other tracked events.
 */
public class Ad {
    public static final String TYPE_NO_AD = "no-ad";
    public static final String TYPE_DFP = "dfp";
    /** A native ad of an Audience Network placement, loaded on the device (FacebookAdHelper). */
    public static final String TYPE_FACEBOOK = "facebook";

    /** e.g. "native", "mraid", "dfp" (a mediated Google ad), "facebook", "no-ad". */
    public String ad_type;
    /** The placement the ad network knows this slot by (Facebook, DFP). */
    public String placement_id;
    public String click_value;
    public List<String> click_tracking_urls;
    public String impressionValue;
    public List<String> impression_tracking_urls;
    /** The creative carries its own measurement script (Open Measurement). */
    public boolean opensdk_preembedded;
    /** Set once the impression was reported; reported only while it is false. */
    public Boolean impressionLogged = Boolean.FALSE;
    /** Milliseconds spent loading the ad from its network, for reporting. */
    public long loadingTime;
    public AdMetricValues metric_values;
    public List<Asset> assets;
    public List<CompanionAd> companion_ads;
    /** Verification resources handed to the measurement session. */
    public List<Object> vendor_verification_scripts;
    /** Words, tags or topics next to which this ad must not show (brand safety). */
    public List<String> brand_safety_exclusions;
    /** The item that shows this ad. */
    private FeedItem item;

    public FeedItem getItem() {
        return item;
    }

    public void setItem(FeedItem item) {
        this.item = item;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    /** A Google (DFP) ad the app only mediates: its content comes from the Google SDK. */
    public boolean isDfpMediationAd() {
        return TYPE_DFP.equals(ad_type);
    }

    /**
     * The creative that fits a slot of width x height pixels best: the largest that fits inside,
     * or, when none fits, the smallest one (the view scales it down). With onlyFitting, a creative
     * that does not fit is never chosen and null comes back instead.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean onlyFitting) {
        if (assets == null || assets.isEmpty()) {
            return null;
        }
        Asset bestFitting = null;
        Asset smallest = null;
        for (Asset asset : assets) {
            if (asset == null) {
                continue;
            }
            long area = (long) asset.width * asset.height;
            if (asset.width <= width && asset.height <= height
                    && (bestFitting == null || area > (long) bestFitting.width * bestFitting.height)) {
                bestFitting = asset;
            }
            if (smallest == null || area < (long) smallest.width * smallest.height) {
                smallest = asset;
            }
        }
        if (bestFitting != null || onlyFitting) {
            return bestFitting;
        }
        return smallest;
    }
}
