/*
 * Records a handled exception with Firebase Crashlytics, and first sets an extraInfo key when a
 * string is given.
 */
package app.ui

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashLogger {
  @JvmStatic
  fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    val crashlytics = FirebaseCrashlytics.getInstance()
    extraInfo?.let { crashlytics.setCustomKey("extraInfo", it) }
    crashlytics.recordException(throwable)
  }
}
