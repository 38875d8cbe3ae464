/*
 * A load here is one HTTP request on its own thread, whose JSON reply fills the ad's fields. Only
 * onError or onAdLoaded is ever called back, unlike the SDK, which also reports media downloads,
 * impressions and clicks.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import flipboard.service.FlapServer;

/** Stand-in (see Ad): a native ad of one placement, loaded from the content-server replacement. */
public class NativeAd extends NativeAdBase {
    private final String placementId;
    private volatile boolean destroyed;

    /**
     * The Context is ignored here, unlike in the SDK.
     */
    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /** Starts the load; the listener hears the result on the main thread. */
    public void loadAd(NativeLoadAdConfig config) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            AdError error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(FlapServer.baseUrl()
                        + "/ads/facebook?placement=" + URLEncoder.encode(placementId, "UTF-8")).openConnection();
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                if (code >= 400) {
                    error = new AdError(code == 404 ? AdError.NO_FILL_ERROR_CODE : code, json.optString("errormessage", "No fill"));
                } else {
                    headline = json.optString("headline", null);
                    bodyText = json.optString("body", null);
                    advertiserName = json.optString("advertiser", null);
                    callToAction = json.optString("callToAction", null);
                    JSONObject cover = json.optJSONObject("coverImage");
                    if (cover != null) {
                        coverImage = new Image(cover.optString("url", null), cover.optInt("width"), cover.optInt("height"));
                    }
                    id = json.getString("id");
                }
            } catch (Exception e) {
                error = new AdError(AdError.NETWORK_ERROR_CODE, String.valueOf(e));
            }
            AdError result = error;
            main.post(() -> {
                if (destroyed || config.listener == null) {
                    return;
                }
                if (result != null) {
                    config.listener.onError(this, result);
                } else {
                    config.listener.onAdLoaded(this);
                }
            });
        }, "fan-load").start();
    }

    @Override
    public void destroy() {
        destroyed = true;
    }
}
