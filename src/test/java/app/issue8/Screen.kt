package app.issue8

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.content.FileProvider
import androidx.core.content.edit
import app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.ItemCardView
import flipboard.json.JsonMapper
import flipboard.model.FeedItem
import flipboard.service.FlapServer
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

/** The main screen as a user reaches it, and the taps these tests share. */
object Screen {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Signs in (unless [email] is null) and opens the main screen once its first card shows. The
     * app's core and FileProvider's folders are set up afresh: they outlive a test's application.
     */
    fun home(server: ContentServerRule, email: String? = "ada@example.com", password: String = "secret1"): HomeCarouselActivity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(SharedPrefs.SETTINGS_NAME, 0).edit { putString(FlapServer.PREF_KEY, server.server.url()) }
        FlipboardManager(app)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        if (email != null) FlipboardManager.instance.login(email, password).blockingFirst()
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        server.idleUntil { firstCard(activity) != null && FlipboardManager.instance.user.isInitialized }
        return activity
    }

    fun firstCard(activity: HomeCarouselActivity) = find(activity.window.decorView, ItemCardView::class.java)

    /** Opens the first card's item menu and taps [title]. */
    fun itemMenu(activity: HomeCarouselActivity, title: String) {
        firstCard(activity)!!.findViewById<View>(R.id.Q7).performClick()
        popupMenu(title)
    }

    /** The entries of the popup menu (the newest window); taps [title] when given. */
    @Suppress("UNCHECKED_CAST")
    fun popupMenu(title: String?): List<String> {
        idle()
        val global = Class.forName("android.view.WindowManagerGlobal")
        val windows = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
        val list = find(windows.last(), ListView::class.java)!!
        val entries = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        if (title != null) list.performItemClick(null, entries.indexOf(title), 0)
        idle()
        return entries
    }

    fun <T : View> find(view: View, type: Class<T>): T? = all(view, type).firstOrNull()

    fun <T : View> all(view: View, type: Class<T>): List<T> =
            if (type.isInstance(view)) listOf(type.cast(view))
            else if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), type) }
            else emptyList()

    fun item(json: String): FeedItem = JsonMapper.fromJson(json, FeedItem::class.java)
}
