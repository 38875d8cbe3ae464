/*
 * Hosts one MRAID ad inside a padded feed row. setAd binds a FeedItem once: it sizes the MraidView
 * from the item's dp size, wires the ad's native features and lifecycle callbacks to click and
 * metric tracking, and then loads the ad script. onMeasure scales the ad down evenly to fit the
 * width and the optional maxHeight, and onLayout centers the scaled content. Visibility changes go
 * to a ViewabilityTracker, which calls back reportImpression and reportViewed. Those two share
 * measurementSession, which is created after load for pre-embedded ads and finished on the viewed
 * report.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdFlipTracker
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.util.MagazineUtil
import flipboard.util.ProfileNavigator
import util.DisplayUtil
import listeners.ViewVisibilityListener
import measurement.MeasurementSession
import app.R
import app.ui.ContextUtils
import ui.ViewabilityTracker

class AdContainerView(context: Context, private val maxHeight: Int?) : MarginViewGroup(context), ViewVisibilityListener,
        ViewabilityTracker.Callback {

    /**
     * Invoked from the MraidView loaded callback, after the measurement session task (if any) has
     * been posted.
     */
    var onMraidViewLoaded: (() -> Unit)? = null
    /**
     * Must be assigned before an impression is reported for an ad with a flint ad, because
     * reportImpression logs through it.
     */
    lateinit var adManager: AdManager
    private val mraidView by bindView<MraidView>(R.id.mraid_view)
    /**
     * Set only by setAd; the tracking methods and MraidView callbacks read it, so they must not
     * run before a non-null ad is bound.
     */
    private lateinit var contentItem: FeedItem
    // Size of the visible (scaled) content.
    // The width is given; the height wraps the content up to maxHeight.
    private var contentWidth: Int = 0
    private var contentHeight: Int = 0
    /**
     * Makes setAd bind at most once per view; it is set only after the script load call.
     */
    private var adBound = false
    private var measurementSession: MeasurementSession? = null
    /**
     * True when the ad's size is 1x1, which makes the ad fill the whole measured area with no
     * padding or scaling.
     */
    private var fixedSize = false

    private val viewabilityTracker = ViewabilityTracker(this)

    init {
        // Inflates the layout that holds the MraidView into this view; the row fills the parent
        // width, wraps its height and uses row spacing as padding.
        inflate(context, R.layout.layout_ad_container, this)
        layoutParams = MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val topAndBottomMargin = resources.getDimensionPixelSize(R.dimen.row_spacing_three)
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.row_spacing_two)
        setPadding(horizontalMargin, topAndBottomMargin, horizontalMargin, topAndBottomMargin)
    }

    // Reports a click on the ad with its click value and tracking urls.
    private fun reportClick() {
        AdFlipTracker.trackAdClick(contentItem.getClickValue(), contentItem.getClickTrackingUrls(),
                contentItem.getFlintAd(), contentItem.getDfpNativeCustomTemplateAd(), "celtraTag", true)
    }

    /**
     * Passes the visibility flag to the viewability tracker, which decides when reportImpression
     * and reportViewed run; the flag is returned unchanged.
     */
    override fun handleVisibility(visible: Boolean): Boolean {
        viewabilityTracker.onVisibilityChanged(visible)
        return visible
    }

    /**
     * Sends the ad's viewed urls with the timestamp, then finishes and drops the measurement
     * session, so later impressions are logged without one.
     */
    override fun reportViewed(timestamp: Long) {
        contentItem.getAdMetricValues()?.let {
            it.getViewed()?.let { flintUrls ->
                AdFlipTracker.trackViewed(flintUrls, timestamp, null, null, true)
            }
        }
        measurementSession?.finish()
        measurementSession = null
    }

    override fun reportImpression() {
        measurementSession?.trackImpression()
        // measurementSession is created by a posted task once the ad loads, so it can still be null
        // at the time of an impression.
        contentItem.getFlintAd()?.let { ad ->
            adManager.logAdEvent(ad, ad.impression_tracking_urls,
                    AdFlipTracker.TrackingEventType.IMPRESSION, measurementSession, this)
        }
    }

    /**
     * Centers the content box in the padded area; with a 400 px width, 20 px side padding and 300
     * px content, startX = 20 + (380 - 20 - 300) / 2 = 50.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val totalLeft = paddingLeft
        val totalTop = paddingTop
        val totalBottom = bottom - top - paddingBottom
        val totalRight = right - left - paddingRight
        val startX: Int
        val startY: Int
        startX = totalLeft + (totalRight - totalLeft - contentWidth) / 2
        startY = totalTop + (totalBottom - totalTop - contentHeight) / 2
        layoutTop(mraidView, startY, startX, totalRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A 1x1 ad takes the parent's height spec as given; otherwise a non-null maxHeight caps
        // the height.
        val heightSpec = if (maxHeight != null && !fixedSize) {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeightSize = MeasureSpec.getSize(heightSpec)
        val totalWidth: Int
        val totalHeight: Int

        // The whole measured size goes to the ad, with no scaling or centering offset.
        if (fixedSize) {
            totalWidth = maxWidth
            totalHeight = maxHeightSize
            contentWidth = totalWidth
            contentHeight = totalHeight
            mraidView.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY))
        } else {
            // Example: 340 px width, 20 px side padding, a 320x50 px ad and 252 px available
            // height give a width scale of 0.9375; the ad is wider than tall and 252 > 46.875, so
            // the width scale stands.
            val availableWidth = maxWidth - paddingLeft - paddingRight
            val availableHeight = maxHeightSize - paddingTop - paddingBottom
            val actualWidth = mraidView.layoutParams.width
            val actualHeight = mraidView.layoutParams.height
            var scaleFactor: Float
            scaleFactor = availableWidth / actualWidth.toFloat()
            // First scale down based on width.
            // Unless the height is unspecified, scale by height instead when the ad is
            // not wider than tall or would not fit the available height.
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED &&
                    (actualWidth <= actualHeight || availableHeight <= actualHeight * scaleFactor)) {
                scaleFactor = availableHeight / actualHeight.toFloat()
            }

            // Never scale up.
            scaleFactor = Math.min(scaleFactor, 1f)
            mraidView.scaleX = scaleFactor
            mraidView.scaleY = scaleFactor

            // Center the content.
            contentWidth = (scaleFactor * actualWidth).toInt()
            contentHeight = (scaleFactor * actualHeight).toInt()
            // Scaling pivots on the view's center by default, so this shift moves the scaled ad
            // back to the top-left; at 0.9375 a 320x50 ad gives 300x46 content, translationX -10
            // and translationY -2.
            mraidView.translationX = (contentWidth - actualWidth) / 2f
            mraidView.translationY = (contentHeight - actualHeight) / 2f

            // Add padding.
            totalWidth = maxWidth
            // The width stays the full parent width, while the height wraps the scaled content
            // plus padding.
            totalHeight = paddingTop + contentHeight + paddingBottom

            // The MraidView is measured at its unscaled size; scale and translation change only
            // how it is drawn.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY)
            )
        }
        setMeasuredDimension(totalWidth, totalHeight)
    }

    /**
     * Does nothing when an ad is already bound or ad is null; the item's size is in dp and is
     * converted to pixels, and when the item has no size the existing layout size is kept.
     */
    fun setAd(ad: FeedItem?) {
        if (adBound) {
            return
        }
        ad ?: return
        contentItem = ad

        // Set width x height ratio.
        ad.getSize()?.let { size ->
            fixedSize = size.width == 1 && size.height == 1
            mraidView.layoutParams.apply {
                this.width = DisplayUtil.dpToPx(size.width, ContextUtils.findActivity(this@AdContainerView))
                this.height = DisplayUtil.dpToPx(size.height, ContextUtils.findActivity(this@AdContainerView))
            }
        }

        // Reset padding (used for Fixed_1x1 ads).
        if (fixedSize) {
            setPadding(0, 0, 0, 0)
        }
        mraidView.setUserAgentFormatter { MagazineUtil.formatFlipboardAndroidUserAgent(it) }
        mraidView.setSupportedFeatures(setOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
        // Every native feature counts as a click, so each handler reports the click before it acts
        // on the url.
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            reportClick()
            AdFlipTracker.openAdUrl(ContextUtils.findActivity(this), null, contentItem.getFlintAd(), url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            reportClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            ContextUtils.findActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            reportClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            ContextUtils.findActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            reportClick()
            // Video urls open as a new video FeedItem whose id and source are the url.
            val feedItem = FeedItem()
            feedItem.setId(url)
            feedItem.setSourceURL(url)
            feedItem.setType("video")
            feedItem.setDateCreated(System.currentTimeMillis())
            ProfileNavigator.openItem(ContextUtils.findActivity(this), feedItem, "layout")
        }
        // Registered on expand and removed on close, so while the ad is expanded the back press
        // closes it and is consumed.
        val onBackPressed = FlipboardActivity.OnBackPressedListener {
            mraidView.close()
            true
        }
        mraidView.setMraidViewLoaded {
            val ad = contentItem.getFlintAd()
            // Only pre-embedded ads get a measurement session, and it is created in a task posted
            // through FlipboardManager rather than inside the load callback.
            if (ad?.opensdk_preembedded == true) {
                FlipboardManager.instance.post {
                    measurementSession = MeasurementSession.create(mraidView.webView)
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdFlipTracker.trackMetric(contentItem.getMetricValues()?.getTap_to_expand(), contentItem.getFlintAd(), true, true)
            ContextUtils.findActivity(this).addOnBackPressedListener(onBackPressed)
        }
        mraidView.setMraidViewClosed {
            AdFlipTracker.trackMetric(contentItem.getMetricValues()?.getCollapse(), contentItem.getFlintAd(), true, true)
            ContextUtils.findActivity(this).removeOnBackPressedListener(onBackPressed)
        }
        val isPreEmbedded = contentItem.getFlintAd()?.opensdk_preembedded ?: false
        mraidView.loadScript(contentItem.getScript().orEmpty(), isPreEmbedded)
        // Set only after the script load call, so a return before this point leaves the view free
        // to bind again.
        adBound = true
    }

    /**
     * Releases the MraidView; adBound is not reset here, so setAd stays a no-op afterwards.
     */
    fun release() {
        mraidView.release()
    }
}
