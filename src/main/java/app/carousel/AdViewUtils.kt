/*
 * Helpers for ad items. One frees whatever backs an ad's displayed view, choosing the cleanup by
 * the view's type. The other decides whether an ad counts as a brand-safety ad.
 */
package app.carousel

import flipboard.gui.AdContainerView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.ReleasableAdView
import flipboard.model.Ad
import flipboard.service.AdFlipTracker

fun AdFlipTracker.AdDisplayData.releaseAdView() {
    when (val view = view) {
        is AdContainerView -> view.release()
        is ReleasableAdView -> view.release()
        is MraidAdItemView -> {
            ad.item.dfpNativeCustomTemplateAd?.destroy()
            view.resetMraidView()
        }
        else -> {
            ad.item.dfpUnifiedNativeAd?.destroy()
            ad.item.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

fun Ad.isBrandSafetyAd(): Boolean {
    // Uses the item this ad's item refers to, if there is one, and otherwise the item itself. A
    // custom-template ad is judged only by its own check. Other ads pass on the native or MRAID
    // checks.
    val item = item?.refersTo ?: item
    return item != null &&
            !isDfpMediationAd() &&
            ad_type != "no-ad" && (
            if (item.dfpNativeCustomTemplateAd != null) item.isBrandSafetyAd()
            else (item.isNativeAdx() || item.isMraidFullBleed() || item.isMraidAdx())
            )
}
