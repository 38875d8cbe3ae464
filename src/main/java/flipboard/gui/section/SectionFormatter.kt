package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import app.R
import app.ui.formatTimestamp
import app.ui.joinNames
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import hj.StringFormatter
import social.Contributor

/**
 * The texts and decorations shown for sections and items: titles, subtitles, timestamps,
 * follower counts, contributor names and the gradients behind text on images.
 */
object SectionFormatter {

    /** The item's title without markup, else its plain text. */
    @JvmStatic
    fun getItemTitle(item: FeedItem): String? =
            (item.strippedTitle ?: item.title ?: item.plainText)?.trim()?.takeIf { it.isNotEmpty() }

    /** Who the item comes from: its author, else the section it was published in. */
    @JvmStatic
    fun getItemSubtitle(item: FeedItem): String? = item.authorDisplayName ?: item.section?.title

    /** The item's title, or the fallback when it has none. */
    @JvmStatic
    fun formatTitle(item: FeedItem, fallback: String): String = getItemTitle(item) ?: fallback

    /** "N followers" from a follower metric. */
    @JvmStatic
    fun formatFollowers(context: Context, metric: Metric): String =
            StringFormatter.format(context.getString(R.string.profile_followers_count_format), metric.value)

    /**
     * A gradient of the colour at the gravity edge (bottom, top, left or right) that fades to
     * transparent over the given number of steps, easing out so text on images stays readable.
     */
    @JvmStatic
    fun createGradientDrawable(color: Int, steps: Int, gravity: Int): Drawable {
        val count = steps.coerceAtLeast(2)
        val colors = IntArray(count) { i ->
            val fade = 1f - i / (count - 1f)
            Color.argb((Color.alpha(color) * fade * fade).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }
        val orientation = when {
            gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM -> GradientDrawable.Orientation.BOTTOM_TOP
            gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.TOP -> GradientDrawable.Orientation.TOP_BOTTOM
            gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT -> GradientDrawable.Orientation.RIGHT_LEFT
            else -> GradientDrawable.Orientation.LEFT_RIGHT
        }
        return GradientDrawable(orientation, colors)
    }

    /** The first of the first maxCount items that has an image. */
    @JvmStatic
    fun findItemWithImage(items: List<FeedItem>?, maxCount: Int): FeedItem? =
            items?.take(maxCount)?.firstOrNull { it.availableImage != null }

    /** What a cover says about its background picture: the story's title, else the image credit. */
    @JvmStatic
    fun getInfoText(item: FeedItem): CharSequence? = getItemTitle(item) ?: item.imageAttribution

    /** How long ago the item was published ("5 minutes ago"; its date after a week), or null without a date. */
    @JvmStatic
    fun getExcerptPrefix(section: Section, item: FeedItem): CharSequence? {
        if (item.dateCreated <= 0) return null
        return item.dateCreated.formatTimestamp(FlipboardManager.instance.appContext, false)
    }

    /**
     * The people behind a section: its contributors (the owner first); without any, the cover
     * item's author, else the section's author.
     */
    @JvmStatic
    fun getContributors(section: Section, item: FeedItem?): List<Contributor> {
        val contributors = section.contributors.orEmpty()
                .sortedBy { if (it.type == "owner") 0 else 1 }
                .filter { it.authorDisplayName != null }
                .map { Contributor(it.authorDisplayName, it.authorImage) }
        if (contributors.isNotEmpty()) return contributors
        item?.authorDisplayName?.let { return listOf(Contributor(it, item.authorImage)) }
        return section.authorDisplayName()?.let { listOf(Contributor(it, null)) } ?: emptyList()
    }

    /**
     * The contributors' names on one line: "Ann", "Ann and Bob", "Ann and 3 others". It never
     * names more than two, so it fits whatever maxNames the caller tries.
     */
    @JvmStatic
    fun formatContributorNames(contributors: List<Contributor>, maxNames: Int): CharSequence? =
            contributors.filter { it.name != null }.joinNames(FlipboardManager.instance.appContext)
}
