package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads' unified native ad (an ad service, and these formats are not in
 * the served play-services-ads build): an ad object the app holds and destroys.
 */
public class UnifiedNativeAd {
    private boolean destroyed;

    public void destroy() {
        destroyed = true;
    }
}
