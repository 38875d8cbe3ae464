package utils

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.core.content.ContextCompat

/**
 * Tints for icons.
 */
object ColorFilters {

    /** A filter that paints an icon in the colour of [colorRes], keeping its alpha. */
    @JvmStatic
    fun create(context: Context, colorRes: Int): ColorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}
