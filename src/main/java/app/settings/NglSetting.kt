package app.settings

import flipboard.service.SharedPrefs

/**
 * The display mode setting: sections as a scrolling list of cards ("NGL") when on, as flip pages
 * when off. Kept in the app store beside the other display settings.
 */
object NglSetting {
    const val KEY = "pref_key_ngl_toggle"

    fun isEnabled(): Boolean = SharedPrefs.getAppPrefs().getBoolean(KEY, true)
}
