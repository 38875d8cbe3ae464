package helpers

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Small helpers on files, strings, resources and preferences.
 */

/** Deletes the directory with everything in it; a null or missing directory is left alone. */
fun deleteDirectory(directory: File?) {
    if (directory == null || !directory.exists()) return
    directory.deleteRecursively()
}

/** This string, or null when it is empty or only whitespace. */
fun String.nullIfBlank(): String? = if (isBlank()) null else this

/** The string resource, or null for the id 0. */
fun Context.getStringOrNull(resId: Int): String? = if (resId == 0) null else getString(resId)

/** The value stored under [key] as text, or null when none is stored. */
fun SharedPreferences.getStringOrNull(key: String): String? = try {
    getString(key, null)
} catch (e: ClassCastException) {
    // Stored as another type (a number or a flag): its text form.
    all[key]?.toString()
}
