package app.issue4

import android.app.Dialog
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.carousel.HomeCarouselAdapter
import app.content.BrowserFragment
import app.quaravan.TopicSectionContainer
import flipboard.activities.LaunchActivity
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.ContentServerRule

/** The app as a user sees it: the main screen started from LaunchActivity, and its section pages. */
class Screen(private val server: ContentServerRule) {
    val activity: HomeCarouselActivity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().let {
        Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(it).nextStartedActivity).setup().get()
    }

    private val adapter get() = views<HomeCarouselViewPager>(activity.window.decorView).first().adapter as HomeCarouselAdapter

    private fun index(sectionId: String): Int {
        fun find() = (0 until adapter.count).firstOrNull { adapter.getSectionAt(it)?.remoteId == sectionId }
        server.idleUntil { find() != null }
        return find()!!
    }

    /** Shows the home carousel's page of the section and returns it. */
    fun page(sectionId: String): View {
        views<HomeCarouselViewPager>(activity.window.decorView).first().setCurrentItem(index(sectionId), false)
        val page = (adapter.getPageContent(index(sectionId)) as TopicSectionContainer).getContentContainer()
        layout(page)
        return page
    }

    /** The page's list of cards, scrolled through to its end so every page of its section is in. */
    fun list(sectionId: String): RecyclerView {
        val root = page(sectionId)
        val section = adapter.getSectionAt(index(sectionId))!!
        fun find() = views<RecyclerView>(root).firstOrNull { it.adapter?.javaClass?.name?.startsWith("app.feed.card.ListSectionView") == true }
        server.idleUntil { (find()?.adapter?.itemCount ?: 0) > 1 }
        val list = find()!!
        do {
            layout(list)
            list.scrollBy(0, 100000)
            val loadingMore = section.isLoading
            server.idleUntil { !section.isLoading }
        } while (loadingMore)
        // A page whose items reached the list after the last scroll loads as that scroll would.
        while (section.fetch(true)) server.idleUntil { !section.isLoading }
        Thread.sleep(50)
        server.idleUntil { true }
        list.scrollToPosition(0)
        return list
    }

    /** The cards of the list, each as it shows when scrolled to. */
    fun cards(list: RecyclerView): Sequence<View> = (0 until list.adapter!!.itemCount).asSequence().mapNotNull { position ->
        list.scrollToPosition(position)
        layout(list)
        list.findViewHolderForAdapterPosition(position)?.itemView
    }

    /** The card of the list showing the text. */
    fun card(list: RecyclerView, text: String): View = cards(list).first { texts(it).contains(text) }

    /** The section page a tap opened over the screen (the last one showing). */
    fun openedDialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing }

    /** The view of that page, once it shows the text. */
    fun openedPage(text: String): View {
        val root = openedDialog().window!!.decorView
        server.idleUntil { layout(root); texts(root).contains(text) }
        return root
    }

    /** Whether the app opened a screen or page for this value (a section id, a URL...). */
    fun opened(value: String): Boolean = activity.supportFragmentManager.fragments.any { it.arguments?.let { args -> args.keySet().any { key -> args.get(key) == value } } == true }
            || shadowOf(activity).nextStartedActivity?.extras?.let { extras -> extras.keySet().any { extras.get(it) == value } } == true

    /** The web page the app opened: in its browser over this screen, or on a screen of its own. */
    fun openedUrl(): String? = activity.supportFragmentManager.fragments.filterIsInstance<BrowserFragment>().lastOrNull()?.arguments?.getString("extra_url")
            ?: shadowOf(activity).nextStartedActivity?.extras?.let { extras -> extras.keySet().map { extras.get(it) }.firstOrNull { "$it".startsWith("http") } }?.toString()

    fun layout(view: View) {
        // A window shown just now is attached on its first traversal.
        shadowOf(Looper.getMainLooper()).idle()
        val root = view.rootView
        val width = view.resources.displayMetrics.widthPixels
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.resources.displayMetrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        /** Signs in through the app's client, before the screen starts. */
        fun signIn(server: ContentServerRule, email: String, password: String) {
            FlipboardManager.instance.login(email, password).subscribe()
            server.idleUntil { !FlipboardManager.instance.user.isAnonymous() && FlipboardManager.instance.user.sections.isNotEmpty() }
        }

        fun all(root: View): List<View> =
                listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

        inline fun <reified T> views(root: View): List<T> = all(root).filterIsInstance<T>()

        /** The texts shown (visible) under the view. */
        fun texts(root: View): List<String> = views<TextView>(root).filter { it.isShown }.map { it.text.toString() }

        fun textView(root: View, text: String): TextView = views<TextView>(root).first { it.isShown && it.text.contains(text) }

        /** Taps the link of the text view that covers the text. */
        fun tapLink(view: TextView, text: String) {
            val spanned = view.text as Spanned
            val start = spanned.indexOf(text)
            spanned.getSpans(start, start + text.length, ClickableSpan::class.java).first().onClick(view)
        }
    }
}
