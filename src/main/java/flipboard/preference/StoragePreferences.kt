package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.R
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs

/**
 * Where the content cache is kept ("cache_location" in the app's settings): the app's internal
 * storage (the default) or its folder on external storage. HttpCache moves there on its next
 * start.
 */
class StoragePreferences : PreferenceFragmentCompat() {

    enum class StorageLocation { INTERNAL_STORAGE, EXTERNAL_STORAGE }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = SharedPreferencesDataStore(SharedPrefs.getAppPrefs())
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(ListPreference(context).apply {
            key = KEY_LOCATION
            setTitle(R.string.settings_content_cache)
            setDialogTitle(R.string.settings_content_cache)
            entries = arrayOf(context.getString(R.string.settings_storage_internal), context.getString(R.string.settings_storage_external))
            entryValues = arrayOf(StorageLocation.INTERNAL_STORAGE.name, StorageLocation.EXTERNAL_STORAGE.name)
            setDefaultValue(StorageLocation.INTERNAL_STORAGE.name)
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }

    companion object {
        const val KEY_LOCATION = "cache_location"

        /** The chosen location; an unknown stored value counts as internal storage. */
        @JvmStatic
        val storageLocation: StorageLocation
            get() {
                val stored = SharedPrefs.getAppPrefs().getString(KEY_LOCATION, null)
                return StorageLocation.values().firstOrNull { it.name == stored } ?: StorageLocation.INTERNAL_STORAGE
            }

        /** The settings row's summary: where the cache is. */
        @JvmStatic
        fun cacheSummary(): CharSequence = FlipboardManager.instance.appContext.getString(
                if (storageLocation == StorageLocation.EXTERNAL_STORAGE) R.string.settings_storage_external else R.string.settings_storage_internal)
    }
}
