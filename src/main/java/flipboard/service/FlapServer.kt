package flipboard.service

import android.content.Context
import android.widget.EditText
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The content server's address: a setting in the app store, changed from the developer settings
 * (or by whoever starts the app) and read by the app's client for every call.
 */
object FlapServer {
    const val PREF_KEY = "flap_base_url"

    @JvmStatic
    fun baseUrl(): String? = SharedPrefs.getAppPrefs().getString(PREF_KEY, null)

    @JvmStatic
    fun changeBaseUrl(context: Context, onChanged: () -> Unit) {
        val input = EditText(context).apply { setText(baseUrl()) }
        MaterialAlertDialogBuilder(context)
                .setTitle("Server URL")
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    SharedPrefs.getAppPrefs().edit { putString(PREF_KEY, input.text.toString().trim().ifEmpty { null }) }
                    AppSettings.refresh()
                    onChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
