/*
 * Checks ProfileActivity and ServiceListActivity, each built by Robolectric after the home screen
 * is up, so the user and their sections are loaded by then. Each screen is compared by the visible
 * texts of its content frame, in layout order, which fixes both which rows show and their order.
 */
package app.issue7

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import app.R
import app.content.ContentGuideFragment
import flipboard.activities.ProfileActivity
import flipboard.activities.ServiceListActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class ProfileAndServiceListTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun profileShowsAWhiteToolbarWithDividerAboveTheContentGuideAndKeepsOneGuideOnRecreate() {
        // Home is started first, so the user is initialized before the profile is built.
        server.launchHome()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        idle()

        val toolbar = profile.get().findViewById<FLToolbar>(R.id.toolbar)
        assertEquals(Color.WHITE, (toolbar.background as ColorDrawable).color)
        assertTrue(toolbar.isDividerEnabled)
        assertEquals("Profile", toolbar.title)
        // Profile and Settings lead the content frame, followed by the user's name and then their
        // sections.
        assertEquals(listOf("Profile", "Settings", "Guest", "Cover Stories", "Technology", "Travel", "Food"),
                profile.get().findViewById<View>(R.id.content_frame).texts())

        // Recreating the activity must restore the guide, not add a second ContentGuideFragment.
        profile.recreate()
        idle()
        assertEquals(1, profile.get().supportFragmentManager.fragments.count { it is ContentGuideFragment })
    }

    @Test
    fun serviceListShowsThatServicesSectionsFromTheServer() {
        val home = server.launchHome()
        // The account, page key, title and a section id all go in as plain string extras.
        val intent = Intent(home, ServiceListActivity::class.java)
                .putExtra("key_account_id", "flipboard")
                .putExtra("key_pagekey", "flipboard")
                .putExtra("key_title", "Flipboard")
                .putExtra("key_section_list_item", "topic/travel")
        val list = Robolectric.buildActivity(ServiceListActivity::class.java, intent).setup().get()
        idle()

        // The title extra is shown as the first text, above the sections.
        assertEquals(listOf("Flipboard", "Cover Stories", "Technology", "Travel", "Food"),
                list.findViewById<View>(R.id.content_frame).texts())
    }

    @Test
    fun serviceListFollowsTheUsersSectionsAsTheyLoadAndSkipsOtherServices() {
        val home = server.launchHome()
        // Two lists are built for two page keys. Only the second gets a title, so the first list
        // is headed by its page key, as the assertion below expects.
        val flipboard = Robolectric.buildActivity(ServiceListActivity::class.java,
                Intent(home, ServiceListActivity::class.java).putExtra("key_pagekey", "flipboard")).setup().get()
        val twitter = Robolectric.buildActivity(ServiceListActivity::class.java,
                Intent(home, ServiceListActivity::class.java).putExtra("key_pagekey", "twitter").putExtra("key_title", "Twitter")).setup().get()

        val user = FlipboardManager.instance.user
        // The section is followed after both lists are already showing, which checks that an open
        // list picks up the change without being rebuilt.
        user.followSection(user.getSectionById("topic/science"), true, true, "test", null, null, false)
        val shown = flipboard.findViewById<View>(R.id.content_frame)
        server.idleUntil { "Science" in shown.texts() }

        assertEquals(listOf("flipboard", "Cover Stories", "Technology", "Travel", "Food", "Science"), shown.texts())
        // The list for the other page key does not change and shows its empty text.
        assertEquals(listOf("Twitter", "No sections"), twitter.findViewById<View>(R.id.content_frame).texts())
    }
}
