package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat

/**
 * Colour, drawable and theme-attribute lookups on a Context.
 */

/** The colour of a colour resource. */
fun Context.getColorCompat(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/** The colour of a colour resource (same as [getColorCompat]). */
fun Context.compatColor(colorRes: Int): Int = getColorCompat(colorRes)

/** The drawable of a resource, or null for the id 0. */
fun Context.getDrawableCompat(drawableRes: Int): Drawable? =
        if (drawableRes == 0) null else ContextCompat.getDrawable(this, drawableRes)

/** The colour a theme attribute resolves to (a colour value or a colour resource). */
fun Context.getAttrColor(attr: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return 0
    return if (value.resourceId != 0) getColorCompat(value.resourceId) else value.data
}

/** The boolean a theme attribute resolves to, or [default] when the theme does not set it. */
fun Context.getBooleanAttr(attr: Int, default: Boolean): Boolean {
    val array = obtainStyledAttributes(intArrayOf(attr))
    try {
        return array.getBoolean(0, default)
    } finally {
        array.recycle()
    }
}
