package hj

import flipboard.util.AppLogger
import java.util.IllegalFormatException
import java.util.Locale

/**
 * Fills the placeholders of a (translated) format string. A format that does not fit its
 * arguments is logged and shown unfilled rather than crashing the screen.
 */
object StringFormatter {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = try {
        String.format(Locale.getDefault(), format, *args)
    } catch (e: IllegalFormatException) {
        AppLogger.ROOT.debug("bad format '%s': %s", format, e)
        format
    }
}
