/*
 * Loads Facebook native ads and turns them into feed items. requestNativeAd creates a NativeAd for
 * the holder's placement, attaches a FacebookAdListener and returns a serialized PublishSubject.
 * When the load succeeds, the listener adds the elapsed time to the holder's loadingTime, wraps
 * the ad with createFeedItem, emits the holder and completes. When it fails, the listener emits an
 * IOException instead. Clicks are passed on to AdFlipTracker. The AdDisplayData holder the caller
 * passes in is the object the listener mutates and emits.
 */
package app.ui

import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeAdListener
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdFlipTracker
import flipboard.service.AdFlipTracker.AdDisplayData
import flipboard.service.FlipboardManager
import flipboard.util.AppLogger
import hj.StringFormatter
import java.io.IOException
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.reactivex.Observable

object FacebookAdHelper {

    // We need the time for tracking purposes
    class FacebookAdListener(private val adHolder: AdDisplayData, private val startTime: Long, private val observer: Subject<AdDisplayData>, private val ad: NativeAd, private val prefetch: Boolean) : NativeAdListener {
        override fun onAdLoaded(ad: Ad) {
            val log = AdFlipTracker.log
            if (log.isEnabled()) {
                // The tag is the default tag alone for the root logger, and otherwise the default
                // tag plus ": " and the logger's name. The same rule repeats in every log call
                // below.
                Log.d(if (log === AppLogger.ROOT) AppLogger.DEFAULT.tag() else AppLogger.DEFAULT.tag() + ": " + log.name(), "native facebook ad loaded")
            }
            // Adding with += keeps time already stored on the holder. startTime was taken just
            // before loadAd was called.
            adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
            // Uses the NativeAd kept by the listener, not the Ad parameter, because createFeedItem
            // needs a NativeAd.
            adHolder.ad.item = createFeedItem(this.ad, adHolder)
            // Subscribers get exactly one holder followed by completion. A PublishSubject does not
            // replay, so a subscriber attaching after this point receives only the completion.
            observer.onNext(adHolder)
            observer.onComplete()
        }

        override fun onError(ad: Ad, adError: AdError?) {
            adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
            val errorMessage: String = if (adError != null) {
                StringFormatter.format("Facebook error %s (%s)", adError.errorMessage, adError.errorCode)
            } else {
                "Facebook error, error object is null"
            }

            val log = AdFlipTracker.log
            if (log.isEnabled()) {
                val prefix = if (log === AppLogger.ROOT) AppLogger.DEFAULT.tag() else AppLogger.DEFAULT.tag() + ": " + log.name()
                Log.d(prefix, errorMessage)
            }
            // The error is only pushed when someone is subscribed. Otherwise the failure leaves
            // just the log line and the loadingTime update.
            if (observer.hasObservers()) {
                observer.onError(IOException(errorMessage))
            }
        }

        override fun onAdClicked(ad: Ad) {
            // This shadows the callback's ad parameter, so the click values come from the holder's
            // ad model rather than the Facebook Ad.
            val ad = adHolder.ad
            AdFlipTracker.trackClick(ad.click_value, ad.click_tracking_urls, ad, prefetch)
            val log = AdFlipTracker.log
            if (log.isEnabled()) {
                val prefix = if (log === AppLogger.ROOT) AppLogger.DEFAULT.tag() else AppLogger.DEFAULT.tag() + ": " + log.name()
                Log.d(prefix, "native facebook ad clicked")
            }
        }

        /**
         * Impressions and media downloads need no handling here (the ad's card reports the
         * impression through the ad tracking when shown). The interface requires these methods.
         */
        override fun onLoggingImpression(ad: Ad) {}

        override fun onMediaDownloaded(ad: Ad) {}
    }

    /**
     * Creates a FeedItem from the NativeAd
     */
    fun createFeedItem(facebookAd: NativeAd, adHolder: AdDisplayData): FeedItem {
        // Builds two items that share the same adHolder: an inner post carrying the ad's text, and
        // an outer "native-ad" wrapper that refers to the post and keeps the NativeAd itself. For
        // example, ad id 123 gives the post id "synthetic-facebook-ad-post123" and the wrapper id
        // "ad-123".
        val item = FeedItem()
        item.id = "synthetic-facebook-ad-post" + facebookAd.id
        item.type = "post"

        var adCoverImage: NativeAdBase.Image? = facebookAd.adCoverImage

        item.title = facebookAd.adHeadline
        item.strippedExcerptText = facebookAd.adBodyText
        item.authorDisplayName = facebookAd.advertiserName
        item.callToActionText = facebookAd.adCallToAction

        val image = Image()
        // Only the cover image's size is copied, and it becomes 0 by 0 when the ad has no cover
        // image.
        image.original_width = if (null != adCoverImage) adCoverImage.width else 0
        image.original_height = if (null != adCoverImage) adCoverImage.height else 0
        // Sharing, liking, replying and the caret menu are all switched off for the ad post.
        item.canShareLink = false
        item.canShare = false
        item.canLike = false
        item.canReply = false
        item.hideCaretIcon = true
        item.image = image
        item.adHolder = adHolder

        val itemWrapper = FeedItem()
        itemWrapper.type = "native-ad"
        itemWrapper.refersTo = item
        itemWrapper.id = "ad-" + facebookAd.id
        itemWrapper.facebookNativeAd = facebookAd
        itemWrapper.adHolder = adHolder
        return itemWrapper
    }

    /**
     * Fetches a new facebook NativeAd and converts it into an Observable
     */
    fun requestNativeAd(adHolder: AdDisplayData, prefetch: Boolean): Observable<AdDisplayData> {
        val ad = NativeAd(FlipboardManager.instance.appContext(), adHolder.ad.placement_id)
        val startTime = System.currentTimeMillis()

        // The subject is serialized so that the listener's calls into it are delivered one at a
        // time.
        val observable = PublishSubject.create<AdDisplayData>().toSerialized()
        // The listener is attached in the load config before loading starts, and the subject is
        // returned only after loadAd has been called.
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(FacebookAdListener(adHolder, startTime, observable, ad, prefetch)).build())
        val log = AdFlipTracker.log
        if (log.isEnabled()) {
            Log.d(if (log === AppLogger.ROOT) AppLogger.DEFAULT.tag() else AppLogger.DEFAULT.tag() + ": " + log.name(), "requesting native facebook ad")
        }
        return observable
    }


}
