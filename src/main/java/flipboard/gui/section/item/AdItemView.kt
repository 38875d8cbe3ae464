package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.AdFlipTracker
import flipboard.service.Section
import flipboard.util.ImageLoader
import listeners.ViewVisibilityListener

/**
 * A sponsored page among a storyboard's pages (and a native, Facebook or VAST ad's card): the
 * "sponsored" label, the ad's picture and title. A tap counts the click and opens the ad's page;
 * shown, it reports the ad's impression.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs),
        ItemView, ReleasableAdView, ViewVisibilityListener {
    private val sponsoredLabel = TextView(context)
    private val imageView = ImageView(context)
    private val titleView = TextView(context)
    private var adDisplayData: AdFlipTracker.AdDisplayData? = null
    private var section: Section? = null
    private var adItem: FeedItem? = null

    init {
        orientation = VERTICAL
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        setPadding(padding, padding, padding, padding)
        sponsoredLabel.setText(R.string.sponsored)
        sponsoredLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        addView(sponsoredLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = padding / 2 })
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = padding / 2 })
        setOnClickListener { onAdClick() }
    }

    /** The ad to show and track; this view becomes the ad's view. */
    fun bindAd(section: Section, adDisplayData: AdFlipTracker.AdDisplayData) {
        this.section = section
        this.adDisplayData = adDisplayData
        adDisplayData.view = this
    }

    /** The ad's item (a native ad's, the post it refers to): its title and picture. */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem?) {
        this.section = section
        @Suppress("NAME_SHADOWING") val item = item?.refersTo ?: item
        adItem = item
        titleView.text = item?.title
        titleView.visibility = if (item?.title.isNullOrEmpty()) GONE else VISIBLE
        // An image with sizes but no URL (a Facebook ad's) is no picture.
        val image = item?.availableImage?.takeIf { it.hasValidUrl() }
        if (image != null) {
            imageView.visibility = VISIBLE
            ImageLoader.with(context).load(image).into(imageView)
        } else {
            imageView.visibility = GONE
        }
    }

    private fun onAdClick() {
        val ad = adDisplayData?.ad ?: return
        AdFlipTracker.trackClick(ad.click_value, ad.click_tracking_urls, ad, false)
        val url = adItem?.sourceURL ?: return
        val activity = SectionNavigator.findActivity(context) ?: return
        AdFlipTracker.openAdUrl(activity, section, ad, url)
    }

    /** Shown: the ad's impression goes to the ad tracking, which reports it once an ad. */
    override fun handleVisibility(visible: Boolean): Boolean {
        val ad = adDisplayData?.ad
        if (visible && ad != null) {
            AdFlipTracker.trackEvent(ad.impressionValue, AdFlipTracker.TrackingEventType.IMPRESSION, ad.impression_tracking_urls, false, ad, this)
        }
        return visible
    }

    override fun getItem(): FeedItem? = adItem

    override fun getView(): View = this

    /** Drops the picture and the link to the ad. */
    override fun release() {
        imageView.setImageDrawable(null)
        adDisplayData?.view = null
        adDisplayData = null
    }
}
