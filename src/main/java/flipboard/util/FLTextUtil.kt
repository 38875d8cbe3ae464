package flipboard.util

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * Text helpers for the app's own link styling.
 */
class FLTextUtil {

    /**
     * A web link drawn in the given colour without an underline; a tap opens the URL like any
     * URLSpan.
     */
    class FLURLSpan(url: String, private val color: Int) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}
