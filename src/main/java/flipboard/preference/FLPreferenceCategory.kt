package flipboard.preference

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A settings category whose header can be hidden, so its rows follow the previous category's
 * without a title between them.
 */
open class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {
    private var hideTitle = false

    fun setHideTitle(hide: Boolean) {
        if (hideTitle != hide) {
            hideTitle = hide
            notifyChanged()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val header = holder.itemView
        header.visibility = if (hideTitle) View.GONE else View.VISIBLE
        header.layoutParams = header.layoutParams?.apply {
            height = if (hideTitle) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
