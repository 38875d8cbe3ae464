package flipboard.app

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager

/**
 * The California (CCPA) privacy consent: the developer override of whether it applies, and the
 * clearing of the consent data kept on the device.
 */
object CcpaManager {

    /**
     * Clears the stored CCPA consent: the IAB US privacy string and the consent platform's
     * ("sp.ccpa.") values in the default shared preferences.
     */
    fun clearPreferences(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val keys = prefs.all.keys.filter { it == "IABUSPrivacy_String" || it.startsWith("sp.ccpa.") }
        prefs.edit {
            keys.forEach { remove(it) }
        }
    }

    /**
     * Saved preferences store these ordinals, so reordering the entries changes what existing
     * values mean.
     */
    enum class CcpaOverride(val displayName: String) {
        NO_OVERRIDE("(No override)"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }
}
