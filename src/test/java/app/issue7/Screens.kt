package app.issue7

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the app as a user does and returns the home screen, once the user is loaded. */
fun ContentServerRule.launchHome(): HomeCarouselActivity {
    val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    val user = FlipboardManager.instance.user
    idleUntil { user.isInitialized }
    return Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
}

fun ContentServerRule.signIn(email: String, password: String) {
    FlipboardManager.instance.login(email, password).blockingFirst()
    idleUntil { FlipboardManager.instance.user.isInitialized }
}

/** Back to the guest (the app's core outlives a test), once the guest is loaded. */
fun ContentServerRule.signOut() {
    if (!FlipboardManager.instance.user.isLoggedIn) return
    FlipboardManager.instance.logout()
    idleUntil { FlipboardManager.instance.user.isInitialized }
}

/** The texts shown in this view and the views in it, in layout order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The first shown view in this one that holds [text], or null. */
fun View.find(text: String): View? = when {
    this is ViewGroup && visibility == View.VISIBLE -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    text in texts() -> this
    else -> null
}

/** Lays the view out on a tall screen, so every row of a list is made. */
fun View.layoutTall(): View = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 6000)
}

/** The row of this list that shows [text]. */
fun ViewGroup.row(text: String): View = (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }
