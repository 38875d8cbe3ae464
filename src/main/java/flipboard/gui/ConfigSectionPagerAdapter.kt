/*
 * Builds each carousel page fresh in instantiateItem and only removes it in destroyItem, with no
 * reuse of views. The returned page view is itself the key object, which isViewFromObject matches
 * by identity. The sections list is read by position, and getCount reports its size.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.ImageLoader

/**
 * One page per section of a spotlight carousel: the section's brick image filling the page, with
 * the section's title over its bottom.
 */
class ConfigSectionPagerAdapter(private val context: Context, private val sections: List<ConfigSection>) : PagerAdapter() {

    override fun getCount(): Int = sections.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sections[position]
        // This is 16 dp in pixels, truncated, so at density 3.0 it is 48.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val page = FrameLayout(context).apply { setBackgroundColor(PAGE_COLOR) }

        val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        page.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The brick's image wins over the section's own; with neither, or with an empty URL, the
        // page shows only its background colour.
        val imageUrl = section.brick?.imageURL ?: section.imageURL
        if (!imageUrl.isNullOrEmpty()) {
            ImageLoader.with(context).load(imageUrl).into(imageView)
        }

        // A brick can ask for no title, when its image already carries one.
        if (section.brick?.showTitle != false) {
            // The check above is != false, so a section without a brick, or with a null flag,
            // still gets a title.
            val titleView = TextView(context).apply {
                text = section.title
                setTextColor(Color.WHITE)
                // The shadow keeps the white text legible over light parts of the image.
                setShadowLayer(4f, 0f, 1f, Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 2
                setPadding(padding, padding, padding, padding)
            }
            page.addView(titleView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START
            ))
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    private companion object {
        val PAGE_COLOR = Color.rgb(38, 50, 56)
    }
}
