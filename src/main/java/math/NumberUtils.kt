package math

import kotlin.math.roundToInt

/**
 * Number rounding for drawing code.
 */
object NumberUtils {

    /** The nearest whole number (halves round up). */
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()
}
