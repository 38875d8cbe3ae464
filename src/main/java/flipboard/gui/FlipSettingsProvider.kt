/*
 * Builds a fresh FlipSettings for the flip action from the shared FlipboardManager. Colors,
 * strings, drawables and the shadow height come from app resources, while flip availability and
 * position are read from the manager's state at call time.
 */
package flipboard.gui

import flipboard.app.flipping.FlipHelper.FlipSettings
import flipboard.service.FlipboardManager
import app.R
import util.ColorCompat

object FlipSettingsProvider {
    fun createFlipSettings(): FlipSettings {
        val flipboard = FlipboardManager.instance
        val settings = FlipSettings()

        settings.backgroundColor = ColorCompat.getColor(flipboard.context, R.color.flip_background)
        settings.title = flipboard.context.getString(R.string.flip_action)
        settings.subtitle = flipboard.context.getString(R.string.flip_select_magazine_hint)
        settings.icon = flipboard.getDrawable(R.drawable.flip_24)
        settings.iconHighlight = flipboard.getDrawable(R.drawable.flip_active)
        settings.cancelText = flipboard.context.getString(R.string.cancel)
        settings.confirmText = flipboard.context.getString(R.string.flip_select_magazine_submit)
        settings.shadowHeight = flipboard.resources.getDimensionPixelSize(R.dimen.elevation_composerdrawerthreshold)
        settings.flipAvailable = flipboard.isFlipEnabled
        // Each new instance starts disabled regardless of flipAvailable; nothing in this method
        // switches it on.
        settings.enabled = false
        settings.position = flipboard.currentPosition

        return settings
    }
}
