package hj

/**
 * Small numeric helpers.
 */
object MiscUtil {

    /** [value] held inside [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)
}
