package flipboard.util

import app.R
import flipboard.service.SharedPrefs

/**
 * The day/night theme the user picked in the display settings ("pref_key_day_night_mode":
 * "light", "dark" or "system", the default), and the name the settings show for it.
 */
object ThemeManager {
    const val PREF_KEY = "pref_key_day_night_mode"

    @JvmStatic
    fun currentTheme(): Theme {
        val key = SharedPrefs.getAppPrefs().getString(PREF_KEY, Theme.SYSTEM.key)
        return Theme.values().firstOrNull { it.key == key } ?: Theme.SYSTEM
    }
}

/**
 * One of the themes the user can pick: its stored value and its display name.
 */
enum class Theme(val key: String, val displayNameResId: Int) {
    LIGHT("light", R.string.theme_light),
    DARK("dark", R.string.theme_dark),
    SYSTEM("system", R.string.theme_system)
}
