package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network 5.8.0, whose served AAR can't run here: its ad code is a
 * DEX (assets/audience_network.dex) that it loads at run time, which the JVM under Robolectric
 * cannot do (loadAd returns and never calls back), and its ads come from Facebook's servers. This
 * stand-in keeps the SDK's API that the app calls and loads a placement's ad from the
 * content-server replacement (GET /ads/facebook?placement=...), at the app's server URL.
 */
public interface Ad {
    String getPlacementId();

    void destroy();
}
