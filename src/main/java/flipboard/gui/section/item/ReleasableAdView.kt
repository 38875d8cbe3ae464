package flipboard.gui.section.item

/**
 * An ad view that holds resources (images, web views) to free once the ad is gone.
 */
interface ReleasableAdView {
    fun release()
}
