/*
 * Holds configuration values with working defaults in public fields, which take the server's
 * values once they arrive; each getter returns its field as is, lists included, with no copy.
 * resolveUrls rewrites the four server-relative URL fields in place to absolute ones, so the URL
 * getters return paths starting with "/" until it has run.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The app's remote configuration, as the content server's /config gives it; each value has a
 * working default until the server's copy arrives.
 */
public class AppConfig {
    public int undoScrollToTopThreshold = 10;
    public boolean disableUserCommsApi;
    public int maxFavoritesCount = 10;
    /**
     * This and the next three are server-relative paths that resolveUrls turns into absolute URLs.
     */
    public String defaultMagazineImageURLString = "/images/9e9e9e.png";
    public String termsOfUseURLString = "/legal/terms";
    public String privacyPolicyURLString = "/legal/privacy";
    public String accountHelpURLString = "/help/account";
    /**
     * Entries keep their leading dot, as in ".mp4".
     */
    public List<String> allowedVideoFileExtensions = new ArrayList<>(Arrays.asList(".mp4", ".m3u8", ".webm"));
    /**
     * adPrep and adInsertionRange each have an NGL counterpart with its own default: 2 and 3 here,
     * 3 and 4 for NGL.
     */
    public int adPrep = 2;
    public int adPrepNGL = 3;
    public int adInsertionRange = 3;
    public int adInsertionRangeNGL = 4;
    /**
     * In seconds; 300 is five minutes.
     */
    public int showPersistentVideoTimeoutSeconds = 300;
    /**
     * Has no default, so it stays null until the server sends it.
     */
    public Map<String, Object> pushNotificationSettingsGrouped;
    public float imageMaxFullBleedRatioDifference = 0.2f;
    /**
     * This list and the next start empty, so nothing is listed until the server's copy fills them.
     */
    public List<String> photoSaveDomainBlacklist = new ArrayList<>();
    public List<String> imageAttributionDomainBlacklist = new ArrayList<>();
    public boolean showThanks;
    public boolean showThanksForNonSamsungDevices;
    /**
     * In seconds; 1800 is thirty minutes.
     */
    public long maxStateRestoreAgeSeconds = 1800;
    /** Services whose sections need the user signed in to them. */
    public List<String> signInRequiredServices = new ArrayList<>();

    public int getUndoScrollToTopThreshold() {
        return undoScrollToTopThreshold;
    }

    public boolean getDisableUserCommsApi() {
        return disableUserCommsApi;
    }

    public int getMaxFavoritesCount() {
        return maxFavoritesCount;
    }

    public String getDefaultMagazineImageURLString() {
        return defaultMagazineImageURLString;
    }

    public String getTermsOfUseURLString() {
        return termsOfUseURLString;
    }

    public String getPrivacyPolicyURLString() {
        return privacyPolicyURLString;
    }

    public String getAccountHelpURLString() {
        return accountHelpURLString;
    }

    public List<String> getAllowedVideoFileExtensions() {
        return allowedVideoFileExtensions;
    }

    public int getAdPrep() {
        return adPrep;
    }

    public int getAdPrepNGL() {
        return adPrepNGL;
    }

    public int getAdInsertionRange() {
        return adInsertionRange;
    }

    public int getAdInsertionRangeNGL() {
        return adInsertionRangeNGL;
    }

    public int getShowPersistentVideoTimeoutSeconds() {
        return showPersistentVideoTimeoutSeconds;
    }

    public Map<String, Object> getPushNotificationSettingsGrouped() {
        // May be null, since the field has no default.
        return pushNotificationSettingsGrouped;
    }

    public float getImageMaxFullBleedRatioDifference() {
        return imageMaxFullBleedRatioDifference;
    }

    public List<String> getPhotoSaveDomainBlacklist() {
        return photoSaveDomainBlacklist;
    }

    public List<String> getImageAttributionDomainBlacklist() {
        return imageAttributionDomainBlacklist;
    }

    public boolean getShowThanks() {
        return showThanks;
    }

    public boolean getShowThanksForNonSamsungDevices() {
        return showThanksForNonSamsungDevices;
    }

    public long getMaxStateRestoreAgeSeconds() {
        return maxStateRestoreAgeSeconds;
    }

    /** Makes the server-relative URLs absolute against the server's address. */
    void resolveUrls() {
        // Each field is overwritten with its resolved form, so the relative path is no longer kept
        // after this runs.
        defaultMagazineImageURLString = FlapClient.resolveOrNull(defaultMagazineImageURLString);
        termsOfUseURLString = FlapClient.resolveOrNull(termsOfUseURLString);
        privacyPolicyURLString = FlapClient.resolveOrNull(privacyPolicyURLString);
        accountHelpURLString = FlapClient.resolveOrNull(accountHelpURLString);
    }
}
