package app.ui

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.service.AppSettings
import kotlin.math.abs

/**
 * Checks whether an item is full bleed eligible based on the item, image, and screen dimensions.
 */
object FullBleedChecker {

    /**
     * Determines if the item, image, and screen width and height are full bleed eligible.
     * All of the following conditions must be met:
     *   - The [ValidItem.legacyItem] cannot be marked NSFW
     *   - The [image] must be suitable for full page
     *   - The [image] dimensions times a scale must be at least the [screenWidth] and [screenHeight]
     *   - The image's aspect ratio must be within the configured maximum difference of the screen's
     */
    fun isFullBleedEligible(item: ValidItem<FeedItem>, image: ValidImage?, screenWidth: Int, screenHeight: Int): Boolean {
        // Images may be upscaled by up to 2.5x. For example, a 1080 px wide screen needs an
        // original width of at least 432.
        val scale = 2.5f

        // Any positive nsfw value disqualifies the item.
        if (item.legacyItem.nsfw > 0) {
            return false
        }

        if (image == null) {
            return false
        }

        if (!image.isSuitableForFullPage) {
            return false
        }

        if (image.originalWidth * scale < screenWidth) {
            return false
        }

        if (image.originalHeight * scale < screenHeight) {
            return false
        }

        // For example, a 1080x1920 screen gives 0.5625. An image at 0.6 differs by 0.0375 and
        // passes only if the configured maximum is strictly greater.
        val aspectRatio = screenWidth / screenHeight.toFloat()
        val imageAspectRatio = image.aspectRatio()

        val difference = abs(imageAspectRatio - aspectRatio)
        return difference < AppSettings.config().imageMaxFullBleedRatioDifference
    }
}
