package com.sourcepoint.gdpr_cmplibrary;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Sourcepoint's consent library (a consent-management service that can't be had
 * here): run() and showPm() hand the app a consent message view with Accept and Reject buttons;
 * the choice is stored under the IABTCF_ preference keys and handed back as a GDPRUserConsent.
 * GDPR applies when the app sets the targeting parameter "GDPR" to "True".
 */
public class GDPRConsentLib {
    public interface OnConsentUIReadyCallback {
        void run(View view);
    }

    public interface OnConsentUIFinishedCallback {
        void run(View view);
    }

    public interface OnConsentReadyCallback {
        void run(GDPRUserConsent consent);
    }

    public interface OnErrorCallback {
        void run(ConsentLibException error);
    }

    private final Builder config;

    private GDPRConsentLib(Builder config) {
        this.config = config;
    }

    /**
     * All four ids are dropped here, while the real library uses them to fetch the property's
     * consent message from Sourcepoint.
     */
    public static Builder newBuilder(Integer accountId, String property, Integer propertyId, String pmId, Activity activity) {
        return new Builder(activity);
    }

    public void run() {
        showMessage();
    }

    /**
     * Shows the same view as run(), while the real library opens the privacy manager that pmId
     * names.
     */
    public void showPm() {
        showMessage();
    }

    private void showMessage() {
        Activity activity = config.activity;
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText("We and our partners use your data to personalise content and ads.");
        view.addView(text);
        Button accept = new Button(activity);
        accept.setText("Accept");
        accept.setOnClickListener(v -> decide(view, true));
        view.addView(accept);
        Button reject = new Button(activity);
        reject.setText("Reject");
        reject.setOnClickListener(v -> decide(view, false));
        view.addView(reject);
        if (config.onConsentUIReady != null) {
            config.onConsentUIReady.run(view);
        }
    }

    private void decide(View view, boolean accepted) {
        if (config.onConsentUIFinished != null) {
            config.onConsentUIFinished.run(view);
        }
        boolean applies = "True".equals(config.targeting.get("GDPR"));
        GDPRUserConsent consent = new GDPRUserConsent();
        consent.consentString = (accepted ? "accepted" : "rejected") + "." + (config.authId != null ? config.authId : "anonymous");
        consent.TCData.put("IABTCF_gdprApplies", applies ? 1 : 0);
        PreferenceManager.getDefaultSharedPreferences(config.activity).edit()
                .putString("IABTCF_TCString", consent.consentString)
                .putInt("IABTCF_gdprApplies", applies ? 1 : 0)
                .apply();
        if (config.onConsentReady != null) {
            config.onConsentReady.run(consent);
        }
    }

    public static class Builder {
        final Activity activity;
        final Map<String, String> targeting = new HashMap<>();
        String authId;
        OnConsentUIReadyCallback onConsentUIReady;
        OnConsentUIFinishedCallback onConsentUIFinished;
        OnConsentReadyCallback onConsentReady;
        /**
         * Never called in this stub; the real library reports its failures through this callback.
         */
        OnErrorCallback onError;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTargetingParam(String key, String value) {
            targeting.put(key, value);
            return this;
        }

        /**
         * Ignored here; the real library then serves the staging campaign instead of the public
         * one.
         */
        public Builder setStagingCampaign(boolean staging) {
            return this;
        }

        public Builder setOnConsentUIReady(OnConsentUIReadyCallback callback) {
            onConsentUIReady = callback;
            return this;
        }

        public Builder setOnConsentUIFinished(OnConsentUIFinishedCallback callback) {
            onConsentUIFinished = callback;
            return this;
        }

        public Builder setOnConsentReady(OnConsentReadyCallback callback) {
            onConsentReady = callback;
            return this;
        }

        public Builder setOnError(OnErrorCallback callback) {
            onError = callback;
            return this;
        }

        public Builder setAuthId(String authId) {
            this.authId = authId;
            return this;
        }

        public GDPRConsentLib build() {
            return new GDPRConsentLib(this);
        }
    }
}
