package flipboard.service

import android.content.Context
import androidx.core.content.edit
import app.rx.ResultWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import events.EventEmitter
import io.reactivex.Observable

/**
 * The user's content edition: chosen from the editions of the remote configuration, kept in the
 * app settings, and announced on every change.
 */
object EditionManager {
    private const val PREF_KEY = "content_guide_edition"
    private val changes = EventEmitter<ResultWrapper<Edition?>>()

    /** The current edition, then each change of it (its new value, or none). */
    fun editionChanges(): Observable<ResultWrapper<*>> = changes.events().startWith(ResultWrapper(currentEdition())).map { it }

    fun currentEdition(): Edition? {
        val id = SharedPrefs.getAppPrefs().getString(PREF_KEY, null) ?: return null
        return AppSettings.editions().firstOrNull { it.id == id }
    }

    fun setCurrentEdition(edition: Edition?) {
        SharedPrefs.getAppPrefs().edit { putString(PREF_KEY, edition?.id) }
        changes.emit(ResultWrapper(edition))
    }

    /** Lets the user pick an edition; [onPicked] runs after a choice. */
    fun showEditionPicker(context: Context, onPicked: () -> Unit) {
        val editions = AppSettings.editions()
        val current = currentEdition()
        MaterialAlertDialogBuilder(context)
                .setSingleChoiceItems(editions.map { it.displayName ?: it.id }.toTypedArray(), editions.indexOfFirst { it.id == current?.id }) { dialog, which ->
                    setCurrentEdition(editions[which])
                    dialog.dismiss()
                    onPicked()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /** The configuration was loaded again: the current edition may have a new name. */
    fun configChanged() {
        if (SharedPrefs.getAppPrefs().getString(PREF_KEY, null) != null) {
            changes.emit(ResultWrapper(currentEdition()))
        }
    }
}
