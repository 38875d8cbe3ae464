package app.ui

import android.content.Context
import android.net.Uri
import app.settings.EduHintsSettingsFragment
import flipboard.model.EduItem
import flipboard.service.FlipboardManager
import io.reactivex.Observable

/**
 * Fetches the education message (hint, snackbar, dialog...) with this id from the content server
 * (GET /edu/{id}). Emits nothing when edu messages are switched off in the settings or the server
 * has none.
 */
fun fetchEduItem(id: String): Observable<EduItem?> {
    val manager = FlipboardManager.instance
    val enabled = manager.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
            .getBoolean(EduHintsSettingsFragment.KEY_EDU_HINTS_ENABLED, true)
    if (!enabled) return Observable.empty()
    return manager.flapClient.get("/edu/" + Uri.encode(id), EduItem::class.java)
            .map<EduItem?> { it }
            .onErrorResumeNext(Observable.empty())
}
