/*
 * Hosts a manual start of the app. It stores the content server's URL, read from a system
 * property, as the app's server preference, then launches the start activity and the activity that
 * one asked to start. After letting the main looper run for a while, it prints the visible texts
 * of that screen. Finally it lays the window out at 1080x1920 and tries to save a PNG of it,
 * printing the error instead when drawing fails.
 */
package app

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import flipboard.activities.LaunchActivity
import flipboard.service.FlapServer
import flipboard.service.SharedPrefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part of a start (run by Start.kt, not by the test suite): points the app at the
 * running content server, launches LaunchActivity, follows it to the screen it opens, prints that
 * screen's texts and, where native graphics load, saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        // The preference is written before the start activity is built, so the app's first
        // requests already go to the content server.
        SharedPrefs.getAppPrefs().edit { putString(FlapServer.PREF_KEY, System.getProperty(SERVER_PROPERTY)) }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<android.app.Activity>
        // Robolectric only records the next intent, so the activity it names is built from that
        // intent, keeping its extras.
        val activity = Robolectric.buildActivity(type, next).setup().get()
        // Fifty rounds of a 40 ms sleep followed by a main-looper idle give background work about
        // two seconds to post its results before the texts are read.
        repeat(50) {
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("screen: ${activity.javaClass.name}")
        val root = activity.window.decorView
        printTexts(root)
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/screen.png")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
    }

    private fun printTexts(view: View) {
        // A hidden view ends the walk for its whole subtree, so nothing under a GONE or INVISIBLE
        // parent is printed; blank texts are left out as well.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        const val SERVER_PROPERTY = "flap.server"
    }
}
