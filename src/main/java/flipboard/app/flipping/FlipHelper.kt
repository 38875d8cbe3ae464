package flipboard.app.flipping

import android.graphics.drawable.Drawable

/**
 * The flip-into-a-magazine gesture; [FlipSettings] is how its UI is drawn and whether flipping is
 * offered.
 */
class FlipHelper {

    /** The look and state of the flip UI. */
    class FlipSettings {
        var backgroundColor: Int = 0
        var title: String = ""
        var subtitle: String = ""
        var icon: Drawable? = null
        var iconHighlight: Drawable? = null
        var cancelText: String = ""
        var confirmText: String = ""
        var shadowHeight: Int = 0
        /** Flipping is available to this user. */
        var flipAvailable: Boolean = false
        /** Flipping is on for the current page. */
        var enabled: Boolean = false
        /** Where the user is in the app when the flip starts. */
        var position: Any? = null
    }
}
