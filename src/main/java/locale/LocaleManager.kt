package locale

import android.content.Context
import android.content.res.Resources
import androidx.appcompat.app.AlertDialog
import androidx.core.os.ConfigurationCompat
import androidx.core.content.edit
import flipboard.service.SharedPrefs
import java.util.Locale

/**
 * The developer override of the app's locale: none (follow the system) or a chosen language tag,
 * kept in the app's settings and applied to the process's default locale.
 */
object LocaleManager {
    private const val KEY = "locale_override"

    /** The locales offered besides following the system. */
    private val choices = listOf("en-US", "en-GB", "de-DE", "es-ES", "fr-FR", "it-IT", "ja-JP", "ko-KR", "pt-BR", "zh-CN")

    /** The locale the app uses now: the override, else the system's. */
    @JvmStatic
    fun currentLocale(): Any? = localeOverride()?.let { Locale.forLanguageTag(it) } ?: systemLocale()

    /** The overriding language tag (e.g. "de-DE"), or null when the system locale is followed. */
    @JvmStatic
    fun localeOverride(): String? = SharedPrefs.getAppPrefs().getString(KEY, null)

    /** The system's locale, as its language tag. */
    @JvmStatic
    fun systemLocaleName(): String = systemLocale().toLanguageTag()

    /**
     * Lets the user pick an override (or following the system), stores and applies it, then
     * calls [onChanged]. Nothing is called when the picker is cancelled.
     */
    @JvmStatic
    fun changeLocale(context: Context, onChanged: () -> Unit) {
        val labels = listOf("Follow system (${systemLocaleName()})") + choices.map { "${Locale.forLanguageTag(it).displayName} ($it)" }
        val selected = localeOverride()?.let { choices.indexOf(it) + 1 } ?: 0
        AlertDialog.Builder(context)
                .setTitle("Locale")
                .setSingleChoiceItems(labels.toTypedArray(), selected) { dialog, which ->
                    setOverride(if (which == 0) null else choices[which - 1])
                    dialog.dismiss()
                    onChanged()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    private fun setOverride(tag: String?) {
        SharedPrefs.getAppPrefs().edit {
            if (tag == null) remove(KEY) else putString(KEY, tag)
        }
        Locale.setDefault(tag?.let { Locale.forLanguageTag(it) } ?: systemLocale())
    }

    private fun systemLocale(): Locale {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        return (if (locales.isEmpty) null else locales[0]) ?: Locale.getDefault()
    }
}
