package com.google.android.gms.ads.formats;

/** Stand-in (see UnifiedNativeAd): a custom-template native ad the app holds and destroys. */
public class NativeCustomTemplateAd {
    private boolean destroyed;

    public void destroy() {
        destroyed = true;
    }
}
