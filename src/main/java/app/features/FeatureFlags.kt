package app.features

import android.content.Context
import android.content.SharedPreferences
import app.settings.NglSetting
import flipboard.service.FlipboardManager

/**
 * The app's feature switches, read from the settings stores so the debug screens can turn them.
 */
object FeatureFlags {
    /** The file the debug and experiment override screens write to. */
    private const val SETTINGS_FILE = "flipboard_settings"

    /** One switch stored under [key] in the settings file, [default] until someone sets it. */
    class Flag(private val key: String, private val default: Boolean) {
        fun isEnabled(context: Context): Boolean =
                context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE).getBoolean(key, default)
    }

    /** Linking the account with an outside sign-in after an email change. */
    val accountLink = Flag("pref_key_enable_account_link", false)

    /**
     * Sections show as a scrolling list of cards (topic space) rather than as flip pages; the same
     * switch as the display mode setting.
     */
    fun isQuaraVanEnabled(): Boolean = NglSetting.isEnabled()

    /**
     * The magazine carousel experiment (682): the new card design when its override says "3" (New
     * Design).
     */
    fun useMagazineCarouselAdapter(): Boolean =
            settings().getString("pref_key_magazine_carousel_override", "0") == "3"

    private fun settings(): SharedPreferences =
            FlipboardManager.instance.appContext.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
}
