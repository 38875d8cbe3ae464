package com.inmobi.sdk;

import org.json.JSONObject;

/**
 * Stand-in for InMobi's ad SDK (an ad service): the served jar (com.inmobi.monetization:inmobi-ads
 * 7.2.7) can't be loaded on a JVM, its InMobiSdk class fails verification ("Expecting a stackmap
 * frame"). It keeps the GDPR consent the app hands on, which the SDK sends with its ad requests.
 */
public final class InMobiSdk {
    private static volatile JSONObject gdprConsent;

    private InMobiSdk() {
    }

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
    }
}
