/*
 * Lays out a centred column, built in code, of a round avatar, a bold title of up to two lines and
 * a follower line. setSection fills the avatar and title from a section and hides the avatar when
 * the section has no image URL. setFollowersCount fills the follower line separately; that line
 * starts hidden and stays hidden while its text is empty. Sizes are given in dp and converted to
 * pixels through the display density.
 */
package flipboard.gui.board

import android.content.Context
import android.graphics.Outline
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The top of a profile: the profile's picture, its name, and its follower count, which can be
 * tapped.
 */
class ProfileHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val density = resources.displayMetrics.density
    private val avatarView = ImageView(context)
    private val titleView = TextView(context)
    private val followersView = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = dp(16)
        setPadding(padding, padding, padding, padding)

        avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarView.clipToOutline = true
        // The oval is computed from the view's current size, so the clip stays a circle for the
        // 72dp square after any resize.
        avatarView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        addView(avatarView, LayoutParams(dp(72), dp(72)))

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleView.gravity = Gravity.CENTER
        titleView.maxLines = 2
        titleView.ellipsize = TextUtils.TruncateAt.END
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        followersView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        followersView.gravity = Gravity.CENTER
        followersView.visibility = GONE
        addView(followersView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
    }

    /**
     * Shows the profile's picture and name. The follower count is set apart, once it is known.
     */
    fun setSection(section: Section) {
        titleView.text = section.title
        val imageUrl: String? = section.imageUrl
        if (imageUrl.isNullOrEmpty()) {
            // Clearing the drawable keeps an earlier section's picture from showing when
            // setSection is called again.
            avatarView.setImageDrawable(null)
            avatarView.visibility = GONE
        } else {
            avatarView.visibility = VISIBLE
            ImageLoader.with(context).load(imageUrl).into(avatarView)
        }
    }

    fun setFollowersCount(text: String) {
        followersView.text = text
        followersView.visibility = if (text.isEmpty()) GONE else VISIBLE
    }

    fun setOnFollowersClickListener(listener: () -> Unit) {
        // Each call replaces the previous listener, and taps reach it only while the follower line
        // is visible.
        followersView.setOnClickListener { listener() }
    }

    /**
     * The result is truncated toward zero: 16dp at density 1.5 is 24 px, and 72dp at density 2.625
     * is 189 px.
     */
    private fun dp(value: Int) = (value * density).toInt()
}
