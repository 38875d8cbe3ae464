/*
 * Restarts the app from settings screens. showCloseAppDialog asks the user first, and only its
 * positive button calls restartApp. restartApp hands the relaunch of LaunchActivity to
 * AlarmManager and then kills its own process, so the alarm still fires after the process is gone.
 */
package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import app.R.string as StringRes
import app.ui.setTitleUpperCase
import flipboard.activities.LaunchActivity

/**
 * Utility singleton to restart the app
 */
object AppRestarter {
    /**
     * Restarts the app: schedules the launch activity shortly in the future and kills the current process.
     */
    fun restartApp(context: Context) {
        val intent = Intent(context, LaunchActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // FLAG_CANCEL_CURRENT cancels any existing matching pending intent with request code 0
        // before this one is created.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // The alarm fires 100 ms after the current wall-clock time. If the service lookup returns
        // null, no alarm is set but the process is still killed below.
        alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        val activity = context as? Activity
        activity?.moveTaskToBack(true)
        Process.killProcess(Process.myPid())
    }

    /**
     * Cancel passes a null listener, so it only dismisses the dialog.
     */
    fun showCloseAppDialog(context: Context, title: String) {
        AlertDialogBuilder(context).setTitleUpperCase(title)
            .setMessage(StringRes.close_app_message)
            .setPositiveButton("Close App") { _, _ -> restartApp(context) }
            .setNegativeButton(StringRes.cancel_button, null)
            .show()
    }
}
