package flipboard.service

import android.view.View
import flipboard.model.Ad
import measurement.MeasurementSession

/**
 * Logs the events of the ads an ad container shows: the tracking call, and the impression on the
 * ad's viewability session.
 */
class AdManager {
    fun logAdEvent(ad: Ad, trackingUrls: List<String>?, type: AdFlipTracker.TrackingEventType, session: MeasurementSession?, view: View) {
        if (type == AdFlipTracker.TrackingEventType.IMPRESSION) {
            session?.trackImpression()
        }
        AdFlipTracker.trackEvent(ad.impressionValue, type, trackingUrls, false, ad, view)
    }
}
