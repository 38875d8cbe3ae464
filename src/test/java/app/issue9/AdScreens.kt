package app.issue9

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.carousel.HomeCarouselAdapter
import com.google.gson.JsonObject
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import androidx.core.content.edit
import flipboard.app.CoreInitializer
import flipboard.io.TopicRegistry
import flipboard.service.FlapServer
import flipboard.service.SharedPrefs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.ContentServerRule

/** Opens the home screen on one of its section pages and finds views in it, as the ad tests need. */
object AdScreens {
    /** Starts the app, opens the home page of the section titled [title] and waits for its items. */
    fun openHomeSection(server: ContentServerRule, title: String): Pair<ActivityController<HomeCarouselActivity>, Section> {
        // A new user in a new process: the app's core and its known sections outlive a test in
        // this JVM, so they start anew.
        FlipboardManager.instance = null
        TopicRegistry.reset()
        CoreInitializer.initialize(RuntimeEnvironment.getApplication())
        SharedPrefs.getAppPrefs().edit { putString(FlapServer.PREF_KEY, server.server.url()) }
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        server.idleUntil { FlipboardManager.instance.user.sections.isNotEmpty() }
        val controller = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup()
        val pager = find(controller.get().window.decorView, ViewPager::class.java).first()
        val adapter = pager.adapter as HomeCarouselAdapter
        server.idleUntil { (0 until adapter.count).any { adapter.getSectionAt(it)?.title == title } }
        pager.currentItem = (0 until adapter.count).first { adapter.getSectionAt(it)?.title == title }
        // The section the page shows: with sub-section tabs, that of the first tab.
        server.idleUntil { adapter.getPageContent(pager.currentItem)?.getSection()?.items?.isNotEmpty() == true }
        val section = adapter.getPageContent(pager.currentItem)?.getSection() ?: adapter.getSectionAt(pager.currentItem)!!
        server.idleUntil { section.items.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        return controller to section
    }

    /** The home page (the view in the carousel) that shows the section. */
    fun sectionPage(activity: HomeCarouselActivity, section: Section): View {
        val pager = find(activity.window.decorView, ViewPager::class.java).first()
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.tag?.toString()?.startsWith("${section.title} :") == true }
    }

    fun <T : View> find(view: View, type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(view)) found += type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) found += find(view.getChildAt(i), type)
        return found
    }

    /** The ad events the server got: tracking posts and pixel hits, as "type value" / "pixel ad event". */
    fun adEvents(server: ContentServerRule): List<String> = server.server.adEvents().map { it as JsonObject }.map {
        if (it.has("ad")) "pixel ${it["ad"].asString} ${it["event"].asString}"
        else "${it["type"]?.asString} ${it["value"]?.asString}"
    }
}
