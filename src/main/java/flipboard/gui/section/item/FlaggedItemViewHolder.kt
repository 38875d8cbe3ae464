package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Holds the placeholder page shown instead of a story the user's rules hide; the layout is
 * inflated with the parent's layout parameters but not attached.
 */
class FlaggedItemViewHolder(context: Context, parent: ViewGroup, layoutRes: Int) {
    val view: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
}
