package app.util

/**
 * [value] held inside [min]..[max].
 */
fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
