package flipboard.service

import android.content.Context
import android.widget.EditText
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Developer overrides of the ad server (Flint): its address, a forced ad and a forced ad order,
 * kept in the app settings. An empty entry removes the override.
 */
object FlintSettings {
    private const val BASE_URL = "flint_base_url"
    private const val AD_OVERRIDE = "flint_ad_override"
    private const val ORDER_OVERRIDE = "flint_order_override"

    fun getBaseUrl(): String? = SharedPrefs.getAppPrefs().getString(BASE_URL, null)

    fun editBaseUrl(context: Context, onChanged: () -> Unit) = editSetting(context, "Ad server URL", BASE_URL, onChanged)

    fun getAdOverride(): String? = SharedPrefs.getAppPrefs().getString(AD_OVERRIDE, null)

    fun editAdOverride(context: Context, onChanged: () -> Unit) = editSetting(context, "Ad override", AD_OVERRIDE, onChanged)

    fun getOrderOverride(): String? = SharedPrefs.getAppPrefs().getString(ORDER_OVERRIDE, null)

    fun editOrderOverride(context: Context, onChanged: () -> Unit) = editSetting(context, "Order override", ORDER_OVERRIDE, onChanged)
}

/** Asks for a new value of the text setting [key] (empty removes it), then calls [onChanged]. */
internal fun editSetting(context: Context, title: String, key: String, onChanged: () -> Unit) {
    val input = EditText(context).apply { setText(SharedPrefs.getAppPrefs().getString(key, null)) }
    MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = input.text.toString().trim()
                SharedPrefs.getAppPrefs().edit { if (value.isEmpty()) remove(key) else putString(key, value) }
                onChanged()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
}
