/*
 * Hosts an MRAID ad creative inside a feed item. bind sizes the MraidView from the item's size,
 * registers callbacks for native actions, expand, close and load, then loads the item's script; it
 * runs once per view instance, guarded by bound. onMeasure scales the creative down to fit the
 * padded space, while 1x1 ads fill the whole view instead, and stores the visible size for
 * onLayout to center it. Impressions arrive through ImpressionTracker via setVisibilityState and
 * logImpression, which also start, stop and finish the verification session created once the
 * creative has loaded.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import carousel.CarouselSettings
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdFlipTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.MagazineUtil
import flipboard.util.ProfileNavigator
import app.R
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.ui.ContextUtils
import ui.ImpressionTracker
import app.ui.ActivityUtil
import util.ColorCompat
import verification.VerificationSessionFactory
import listeners.ViewVisibilityListener

class MraidAdItemView(context: Context) : MarginViewGroup(context), ItemView, ViewVisibilityListener,
    ImpressionTracker.Listener {
    private val itemSpaceOverflow: Int by bindDimen(DimenRes.item_space_overflow)
    private val mraidView: MraidView by bindView(IdRes.mraid_view)

    private lateinit var contentItem: FeedItem
    /**
     * Visible size of the scaled creative, written by onMeasure and read by onLayout.
     */
    private var contentWidth = 0
    private var contentHeight = 0
    private var lightBackground = false
    private var bound = false
    private var mraidViewLoaded: (() -> Unit)? = null
    private var verificationSession: VerificationSessionFactory? = null
    /**
     * True when the item's size is 1 by 1; this switches measuring to fill-the-view mode and
     * removes the padding.
     */
    private var isOneByOne = false
    private val impressionTracker = ImpressionTracker(this)
    private val infoIcon: ImageView = ImageView(context)
    /**
     * Read once at construction; the info icon is added as a child only when this is true, but
     * later code still tints it and wires its click.
     */
    private val showInfoIcon = CarouselSettings.isEnabled()

    override fun setVisibilityState(visible: Boolean): Boolean {
        impressionTracker.setVisibilityState(visible)
        // The verification session measures only while the ad is shown; the next impression
        // starts it again.
        if (!visible) verificationSession?.stop()
        return visible
    }

    init {
        View.inflate(context, LayoutRes.mraid_ad_item, this)
        // Top and bottom padding surround the creative; bind clears it for 1x1 creatives.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
        if (showInfoIcon) {
            infoIcon.setImageResource(DrawableRes.item_info_icon)
            infoIcon.layoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val iconPadding = resources.getDimensionPixelSize(DimenRes.item_info_icon_padding)
            infoIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            addView(infoIcon)
        }
        infoIcon.visibility = if (showInfoIcon) VISIBLE else GONE
    }

    /**
     * Every native action callback in bind calls this before acting, so each tap that leaves the
     * ad is reported as a click.
     */
    private fun trackClick() {
        contentItem.run {
            AdFlipTracker.trackAdClick(clickValue, clickTrackingUrls, flintAd, dfpNativeCustomTemplateAd, "celtraTag", false)
        }
    }

    fun resetMraidView() {
        mraidView.reset()
    }

    override fun isCollapsible() = false

    override fun setActionClickListener(actionIndex: Int, onClickListener: OnClickListener) { }

    override fun hasActionAt(actionIndex: Int) = false

    override fun setItemId(itemId: Long) { }

    override fun getItem() = contentItem

    override fun getView() = this

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
            // Once a script has been loaded the view ignores further binds, including binds for a
            // different item; bound is never cleared in this class.
            if (bound) {
                return
            }
            if (item == null) {
                return
            }
            this.contentItem = item
            if (lightBackground) {
                setBackgroundColor(ColorCompat.getColor(context, ColorRes.background_light))
            }
            // Without a size, the layout params keep their inflated values and isOneByOne stays
            // false.
            contentItem.size?.run {
                isOneByOne = width == 1 && height == 1
                val mraidLayoutParams = mraidView.layoutParams
                mraidLayoutParams.width = ActivityUtil.nonSplitScreenScaledDpToPx(width, ContextUtils.activityOf(this@MraidAdItemView))
                mraidLayoutParams.height = ActivityUtil.nonSplitScreenScaledDpToPx(height, ContextUtils.activityOf(this@MraidAdItemView))
            }

            // No padding for 1x1
            if (isOneByOne) {
                setPadding(0, 0, 0, 0)
            }
            mraidView.setUserAgentFormatter(MagazineUtil::formatFlipboardAndroidUserAgent)

            mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))

            mraidView.setMraidNativeFeatureOpenBrowser { url ->
                trackClick()
                AdFlipTracker.openAdUrl(ContextUtils.activityOf(this), section, contentItem.flintAd, url)
            }

            mraidView.setMraidNativeFeatureCallTel { url ->
                trackClick()
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                ContextUtils.activityOf(this).startActivity(intent)
            }
            mraidView.setMraidNativeFeatureSendSms { url ->
                trackClick()
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                ContextUtils.activityOf(this).startActivity(intent)
            }

            mraidView.setMraidNativeFeaturePlayVideo { url ->
                trackClick()
                // Playing a video builds a minimal FeedItem whose id and source are the creative's
                // URL, so the regular item viewer can open it.
                val videoItem = FeedItem().apply {
                    id = url
                    sourceURL = url
                    type = "video"
                    dateCreated = System.currentTimeMillis()
                }
                ProfileNavigator.openFeedItem(ContextUtils.activityOf(this), videoItem, "layout")
            }

            // Closes the expanded creative when back is pressed
            val backHandler = FlipboardActivity.OnBackPressedListener {
                mraidView.close()
                true
            }
            // On load, a verification session is created through the UI thread only for
            // pre-embedded ads, then the caller's onMraidViewLoaded hook runs.
            mraidView.setMraidViewLoaded {
                contentItem.flintAd?.let {
                    if (it.opensdk_preembedded) {
                        FlipboardManager.instance.runOnUiThread {
                            verificationSession = VerificationSessionFactory.create(mraidView.webView)
                        }
                    }
                }
                mraidViewLoaded?.invoke()
            }
            // The same backHandler instance is added on expand and removed on close, so back
            // presses reach the creative only while it is expanded.
            mraidView.setMraidViewExpanded {
                AdFlipTracker.trackAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
                ContextUtils.activityOf(this).addOnBackPressedListener(backHandler)
            }
            mraidView.setMraidViewClosed {
                AdFlipTracker.trackAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
                ContextUtils.activityOf(this).removeOnBackPressedListener(backHandler)
            }
            mraidView.loadScript(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
            bound = true

            infoIcon.imageTintList = ColorStateList.valueOf(ColorCompat.getThemedColor(context, if (lightBackground) R.attr.info_icon_tint_on_light else R.attr.info_icon_tint_on_dark))
            infoIcon.setOnClickListener { CarouselSettings.showItemInfo(ContextUtils.activityOf(this), section, item, this) }
        }

    /**
     * Alias of mraidViewLoaded; it must be assigned before the creative finishes loading for the
     * hook to fire.
     */
    var onMraidViewLoaded: (() -> Unit)?
        get() = mraidViewLoaded
        set(value) { mraidViewLoaded = value }

    /**
     * The tint changes at once, but the light background color is applied only in bind, so this
     * must be called before bind to affect it.
     */
    fun setLightBackground(lightBackground: Boolean) {
        infoIcon.imageTintList = ColorStateList.valueOf(ColorCompat.getThemedColor(context, if (lightBackground) R.attr.info_icon_tint_on_light else R.attr.info_icon_tint_on_dark))
        this.lightBackground = lightBackground
    }

    override fun logImpression() {
        // The session is started on every logged impression, while the tracking event is sent only
        // while the ad's impressionLogged flag is still false.
        contentItem.flintAd?.run {
            verificationSession?.start()
            if (!impressionLogged) {
                AdFlipTracker.trackAdEvent(impressionValue, AdFlipTracker.TrackingEventType.IMPRESSION, impression_tracking_urls, false, this, this@MraidAdItemView)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // The session is finished and dropped on detach only once an impression has been logged;
        // otherwise it is kept.
        contentItem.flintAd?.run {
            if (impressionLogged) {
                verificationSession?.finish()
                verificationSession = null
            }
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val verticalMaxSize = bottom - top - paddingBottom
        val horizontalMaxSize = right - left - paddingRight

        // Centers the visible content in the padded area: for a width of 1080 with no horizontal
        // padding and contentWidth 900, the offset is 90.
        val horizontalOffset = (horizontalMaxSize - paddingLeft - contentWidth) / 2 + paddingLeft
        val verticalOffset = (verticalMaxSize - paddingTop - contentHeight) / 2 + paddingTop
        layoutTop(mraidView, verticalOffset, horizontalOffset, horizontalMaxSize, Gravity.START)

        layoutBottom(infoIcon, verticalMaxSize, paddingLeft, horizontalMaxSize, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalMaxSize = MeasureSpec.getSize(widthMeasureSpec)
        val verticalMaxSize = MeasureSpec.getSize(heightMeasureSpec)
        // A 1x1 creative takes the full measured size, with no scaling.
        if (isOneByOne) {
            contentWidth = horizontalMaxSize
            contentHeight = verticalMaxSize
            mraidView.measure(MeasureSpec.makeMeasureSpec(horizontalMaxSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(verticalMaxSize, MeasureSpec.EXACTLY))
        } else {
            val verticalMinSize = verticalMaxSize - paddingTop - paddingBottom
            val horizontalMinSize = horizontalMaxSize - paddingLeft - paddingRight
            val desiredWidth = mraidView.layoutParams.width
            val desiredHeight = mraidView.layoutParams.height
            // Example: with 1080x1840 available and a 1200x1000 px creative, widthScale is 0.9 and
            // heightScale 1.84; the width is larger and 1840 > 900, so scale is 0.9 and the
            // content becomes 1080x900. Taking the min with 1 means small creatives are never
            // enlarged.
            val widthScale = horizontalMinSize / desiredWidth.toFloat()
            val heightScale = verticalMinSize / desiredHeight.toFloat()
            val scale = Math.min(when {
                // Constrain the width first
                desiredWidth > desiredHeight && verticalMinSize > desiredHeight * widthScale -> widthScale
                else -> heightScale
            }, 1f)
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            contentWidth = scale.times(desiredWidth).toInt()
            contentHeight = scale.times(desiredHeight).toInt()
            // Scaling happens about the view's pivot, which defaults to its center, so the scaled
            // image is inset by half the lost size; these translations move it back to the layout
            // position, e.g. (1080 - 1200) / 2 = -60 px.
            mraidView.translationX = (contentWidth - desiredWidth) / 2f
            mraidView.translationY = (contentHeight - desiredHeight) / 2f
            // The child is measured at its unscaled size; scaleX and scaleY only change how it is
            // drawn.
            mraidView.measure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY))
        }
        measureChildView(infoIcon, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(horizontalMaxSize, verticalMaxSize)
    }

}
