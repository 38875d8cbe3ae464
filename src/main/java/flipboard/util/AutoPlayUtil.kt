package flipboard.util

/**
 * The name the video views ask AutoPlay under.
 */
object AutoPlayUtil {
    @JvmStatic
    fun isAutoPlayAllowed(): Boolean = AutoPlay.isAllowed()
}
