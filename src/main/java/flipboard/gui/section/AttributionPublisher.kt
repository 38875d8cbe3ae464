/*
 * Shows a publisher's avatar and name side by side, and the whole row is the tap target. The
 * constructor builds both children once. bind fills them from a FeedItem and replaces the click
 * listener, so the same view can be bound again.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The publisher under a video: its avatar and name in white (videos sit on black). A tap opens
 * the publisher.
 */
class AttributionPublisher @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val avatarView = ImageView(context)
    private val nameView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val avatarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        addView(avatarView, LayoutParams(avatarSize, avatarSize).apply { marginEnd = avatarSize / 3 })
        nameView.maxLines = 1
        nameView.setTextColor(Color.WHITE)
        addView(nameView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(section: Section, item: FeedItem) {
        // The section title wins over the author's display name; with neither, the name is left
        // empty.
        nameView.text = item.section?.title ?: item.authorDisplayName
        val avatar = item.authorImage
        // Visibility is set both ways because an earlier bind may have hidden the avatar; GONE
        // lets the name take its place at the start.
        if (avatar != null) {
            avatarView.visibility = VISIBLE
            ImageLoader.with(context).avatarStyle().load(avatar).into(avatarView)
        } else {
            avatarView.visibility = GONE
        }
        // The tap does nothing when no activity is found from the view's context.
        setOnClickListener { view ->
            val activity = SectionNavigator.findActivity(view.context) ?: return@setOnClickListener
            SectionNavigator.openAttribution(item, section, activity, "layout", false)
        }
    }
}
