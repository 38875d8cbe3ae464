/*
 * Each public tracking method builds a data map with adData, adds its own fields, and hands it to
 * send. send posts the event to FlapClient.trackAd under the lowercased type name, then requests
 * each tracking URL on the io scheduler. Two pieces of state are shared: impressionBus, and each
 * Ad's impressionLogged flag, which trackEvent sets so that an ad's impression goes out once.
 * Failures are only logged and never reach the caller.
 */
package flipboard.service;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import events.EventEmitter;
import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.Asset;
import flipboard.util.AppLogger;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;

/**
 * Reports what happens to ads (impressions, clicks, flips, metrics, viewing time) to the ad
 * tracking endpoint of the content server, and requests the tracking URLs the ad names.
 */
public class AdFlipTracker {
    /**
     * Gets a debug line for each event sent and a warning for each failed call or URL.
     */
    public static final AppLogger log = AppLogger.create("ads");
    /** Each ad whose impression was tracked. */
    public static final EventEmitter<Ad> impressionBus = new EventEmitter<>();

    /**
     * send lowercases the name to form the event type, so IMPRESSION is sent as "impression".
     */
    public enum TrackingEventType { IMPRESSION, CLICK, VIEWED, FLIP, METRIC }

    /** An ad as it is shown: the ad, the asset chosen for the space, and the view showing it. */
    public static class AdDisplayData {
        public Ad ad;
        public Asset asset;
        /**
         * Stays null until setView is called; the constructor does not set it.
         */
        public View view;

        public AdDisplayData(Ad ad, Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        public Ad getAd() {
            return ad;
        }

        public Asset getAsset() {
            return asset;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

    // Clicks

    public static void trackClick(String clickValue, List<String> clickTrackingUrls, Ad ad, boolean prefetch) {
        // The map holds ad_type and placement_id when the ad is non-null, plus the prefetch flag.
        Map<String, Object> data = adData(ad);
        data.put("prefetch", prefetch);
        send(TrackingEventType.CLICK, clickValue, clickTrackingUrls, data);
    }

    public static void trackAdClick(String clickValue, List<String> clickTrackingUrls, Ad ad, NativeCustomTemplateAd templateAd, String assetName, boolean inline) {
        Map<String, Object> data = adData(ad);
        data.put("asset", assetName);
        // Records only whether a template ad was given, true or false; the ad itself is not sent.
        data.put("template", templateAd != null);
        data.put("inline", inline);
        send(TrackingEventType.CLICK, clickValue, clickTrackingUrls, data);
    }

    /** Opens the ad's landing page (the callers track the click before). */
    public static void openAdUrl(FlipboardActivity activity, Section section, Ad ad, String url) {
        // A missing url or activity opens nothing and reports nothing.
        if (url == null || activity == null) {
            return;
        }
        try {
            // The url is resolved against the server's address before it is parsed.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FlapClient.resolveOrNull(url))));
        } catch (ActivityNotFoundException e) {
            // When no installed app can open the link, it is only logged.
            log.warning("no browser for ad url " + url);
        }
    }

    public static void trackFlip(String flipValue, Ad ad, boolean immediate, boolean fromCarousel) {
        Map<String, Object> data = adData(ad);
        data.put("carousel", fromCarousel);
        // Flips send no tracking URLs, so send requests nothing extra for them.
        send(TrackingEventType.FLIP, flipValue, null, data);
    }

    // Metrics

    public static void trackMetric(String metricValue, Ad ad, boolean immediate, boolean interaction) {
        // A null value sends nothing at all, not even the ad data.
        if (metricValue == null) {
            return;
        }
        Map<String, Object> data = adData(ad);
        data.put("interaction", interaction);
        send(TrackingEventType.METRIC, metricValue, null, data);
    }

    /**
     * Passes its arguments unchanged to trackMetric; logMetric below does the same.
     */
    public static void trackAdMetric(String metricValue, Ad ad, boolean immediate, boolean interaction) {
        trackMetric(metricValue, ad, immediate, interaction);
    }

    public static void logMetric(String metricValue, Ad ad, boolean immediate, boolean interaction) {
        trackMetric(metricValue, ad, immediate, interaction);
    }

    // Events

    /** Tracks an event of the ad; an impression is tracked once per ad and announced on impressionBus. */
    public static void trackEvent(String value, TrackingEventType type, List<String> trackingUrls, boolean immediate, Ad ad, View view) {
        // Check and set happen before sending. A null flag counts as not logged, so the first call
        // sets it true and sends, and any later impression call for the same ad returns here.
        if (type == TrackingEventType.IMPRESSION && ad != null) {
            if (Boolean.TRUE.equals(ad.impressionLogged)) {
                return;
            }
            ad.impressionLogged = true;
        }
        Map<String, Object> data = adData(ad);
        if (view != null) {
            // Sizes are read at call time; a view that has not been laid out yet reports 0.
            data.put("view_width", view.getWidth());
            data.put("view_height", view.getHeight());
        }
        send(type, value, trackingUrls, data);
        // This runs right after send returns, and send is asynchronous, so the bus event does not
        // mean the server has received the impression.
        if (type == TrackingEventType.IMPRESSION && ad != null) {
            impressionBus.post(ad);
        }
    }

    public static void trackAdEvent(String value, TrackingEventType type, List<String> trackingUrls, boolean immediate, Ad ad, View view) {
        trackEvent(value, type, trackingUrls, immediate, ad, view);
    }

    /** Tracks how long an ad (or a carousel of them) was in view. */
    public static void trackViewed(String viewedValue, long timeSpentMillis, Integer itemsViewed, Integer impressions, boolean immediate) {
        // Without a value nothing is sent; itemsViewed and impressions may be null and then go
        // into the map as null.
        if (viewedValue == null) {
            return;
        }
        // No ad data here, so the event carries only time_spent, items_viewed and impressions.
        Map<String, Object> data = new HashMap<>();
        data.put("time_spent", timeSpentMillis);
        data.put("items_viewed", itemsViewed);
        data.put("impressions", impressions);
        send(TrackingEventType.VIEWED, viewedValue, null, data);
    }

    private static Map<String, Object> adData(Ad ad) {
        // A new mutable map on each call, so callers can add their own keys; a null ad gives an
        // empty map.
        Map<String, Object> data = new HashMap<>();
        if (ad != null) {
            data.put("ad_type", ad.ad_type);
            data.put("placement_id", ad.placement_id);
        }
        return data;
    }

    /** Posts the event to the server's ad tracking, then requests each tracking URL. */
    private static void send(TrackingEventType type, String value, List<String> trackingUrls, Map<String, Object> data) {
        FlipboardManager manager = FlipboardManager.instance;
        // Until the manager exists and the server address is known, the event is dropped rather
        // than queued, and its tracking URLs are not requested either.
        if (manager == null || FlapServer.baseUrl() == null) {
            return;
        }
        log.debug("%s %s", type, value);
        // Subscribes with an empty success handler, so the result is ignored and only errors are
        // logged.
        manager.getFlapClient().trackAd(type.name().toLowerCase(), value, trackingUrls, data).subscribe(
                result -> { },
                error -> log.warning("ad tracking failed: " + error));
        if (trackingUrls != null) {
            for (String url : trackingUrls) {
                // One task per URL, so a failing URL is logged on its own and does not stop the
                // rest.
                Schedulers.io().scheduleDirect(() -> {
                    try {
                        Request request = new Request.Builder().url(FlapClient.resolve(url)).build();
                        // The response is closed at once, since only the request matters and its
                        // body is never read.
                        manager.getFlapClient().getHttp().newCall(request).execute().close();
                    } catch (Exception e) {
                        log.warning("tracking url " + url + " failed: " + e);
                    }
                });
            }
        }
    }
}
