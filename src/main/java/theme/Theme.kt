package theme

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * Reading the current theme's attributes, and tinting.
 */

/**
 * The colour a theme attribute resolves to, either a colour value or a colour resource; 0 when
 * the theme does not set it.
 */
fun Context.themeColor(attr: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return 0
    return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
        ContextCompat.getColor(this, value.resourceId)
    } else {
        value.data
    }
}

/** The boolean a theme attribute resolves to, or [default] when the theme does not set it. */
fun Context.themeBoolean(attr: Int, default: Boolean): Boolean {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true) || value.type != TypedValue.TYPE_INT_BOOLEAN) return default
    return value.data != 0
}

/** A filter that paints everything it draws in [color], keeping the alpha. */
fun tint(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
